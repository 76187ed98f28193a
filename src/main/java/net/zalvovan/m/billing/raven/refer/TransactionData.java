/*
 * Holds one billing transaction and converts it to and from JSON: store type, game code, platform
 * ID and code, item, world, mode flag, plus a free-form map of string parameters. Constructors
 * fill any field they don't take with defaults. getObject rebuilds an instance from JSON text
 * using the same top-level keys that toJSONString writes. Setters, addParam and addParams fill in
 * the rest afterwards. Instances are mutable and not synchronized.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.NmsUtility;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionData {
  private String storeType = "";
  private String gameCode = "";
  private String platformId = "";
  private String platformCode = "";
  private String itemId = "";
  private String worldId = "";
  private String modeFlag = "";
  /**
   * Extra key/value pairs, written out as the "payload" array; since this is a plain HashMap, a
   * repeated key overwrites the earlier value.
   */
  private Map<String, String> params = new HashMap<String, String>();
  
  /**
   * Defaults to the Google Play store type and the current player ID, with platform code
   * "zalvovan" and mode flag "NM".
   */
  public TransactionData(String gameCode) {
    this.storeType = StoreType.GooglePlay.getType();
    this.gameCode = gameCode;
    this.platformId = NmsUtility.getPlayerID();
    this.platformCode = ProxyConstants.PAY_PLATFORM_CODE__NM;
    this.modeFlag = ProxyConstants.MODE_FLAG__NORMAL;
  }
  
  /**
   * Uses the same defaults as the one-argument constructor except for the store type, which the
   * caller supplies; the next two constructors likewise take over the platform ID and then the
   * platform code.
   */
  public TransactionData(String storeType, String gameCode) {
    this.storeType = storeType;
    this.gameCode = gameCode;
    this.platformId = NmsUtility.getPlayerID();
    this.platformCode = ProxyConstants.PAY_PLATFORM_CODE__NM;
    this.modeFlag = ProxyConstants.MODE_FLAG__NORMAL;
  }
  
  public TransactionData(String storeType, String gameCode, String platformId) {
    this.storeType = storeType;
    this.gameCode = gameCode;
    this.platformId = platformId;
    this.platformCode = ProxyConstants.PAY_PLATFORM_CODE__NM;
    this.modeFlag = ProxyConstants.MODE_FLAG__NORMAL;
  }
  
  public TransactionData(String storeType, String gameCode, String platformId, String platformCode) {
    this.storeType = storeType;
    this.gameCode = gameCode;
    this.platformId = platformId;
    this.platformCode = platformCode;
    this.modeFlag = ProxyConstants.MODE_FLAG__NORMAL;
  }
  
  /**
   * Missing keys read as empty strings through optString, and malformed text throws JSONException
   * to the caller. An empty platformId falls back to NmsUtility.getPlayerID(), while itemId and
   * worldId are applied only when non-empty and otherwise keep the field default of an empty
   * string.
   */
  public static TransactionData getObject(String transactionDataJSONString) throws JSONException {
    JSONObject json = new JSONObject(transactionDataJSONString);
    
    String storeType = json.optString("StoreCD");
    String gameCode = json.optString("gameCode");
    String platformId = json.optString("platformId");
    String platformCode = json.optString("platformCode");
    String itemId = json.optString("itemId");
    String worldId = json.optString("worldId");
    
    if(Utility.isEmpty(platformId)) {
      platformId = NmsUtility.getPlayerID();
    }
    TransactionData object = new TransactionData(storeType, gameCode, platformId, platformCode);
    object.setModeFlag(json.optString("modeFlag"));
    
    if(!Utility.isEmpty(itemId)) {
      object.setItemId(itemId);
    }
    
    if(!Utility.isEmpty(worldId)) {
      object.setWorldId(worldId);
    }
    
    // Every key of every payload element becomes a param, and later keys overwrite earlier ones:
    // [{"a":"1"},{"b":"2","a":"3"}] yields b=2 and a=3.
    if(json.has("payload")) {
      JSONArray payload = json.optJSONArray("payload");
      if(payload != null && payload.length() > 0) {
        for (int i = 0; i < payload.length(); i++) {
          JSONObject pJson = payload.optJSONObject(i);
          Iterator<String> keys = pJson.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            object.addParam(key, pJson.optString(key));
          }
        }
      }
    }
    
    return object;
  }
  
  public void addParam(String key, String value) {
    params.put(key, value);
  }
  
  public void addParams(Map<String, String> paramMap) {
    params.putAll(paramMap);
  }
  
  public String getGameCode() {
    return gameCode;
  }
  
  public String getItemId() {
    return itemId;
  }

  public String getModeFlag() {
    return modeFlag;
  }
  
  public String getParam(String key) {
    return params.get(key);
  }
  
  /**
   * Returns the live map rather than a copy, so changes the caller makes show up in later
   * toJSONString output.
   */
  public Map<String, String> getParams() {
    return params;
  }
  
  public String getPlatformCode() {
    return platformCode;
  }
  
  public String getPlatformId() {
    return platformId;
  }
  
  public String getStoreType() {
    return storeType;
  }
  
  public String getWorldId() {
    return worldId;
  }
  
  public void setItemId(String itemId) {
    this.itemId = itemId;
  }
  
  public void setModeFlag(String modeFlag) {
    this.modeFlag = modeFlag;
  }
  
  public void setPlatformId(String platformId) {
    this.platformId = platformId;
  }
  
  public void setWorldId(String worldId) {
    this.worldId = worldId;
  }
  
  /**
   * Writes every field, empty ones included, and adds "payload" only when params is non-empty;
   * each param becomes its own one-key object, in HashMap iteration order. Returns null if
   * org.json raises JSONException.
   */
  public String toJSONString() {
    JSONObject json = new JSONObject();
    try {
      json.put("StoreCD", this.storeType);
      json.put("gameCode", this.gameCode);
      json.put("platformId", this.platformId);
      json.put("platformCode", this.platformCode);
      json.put("itemId", this.itemId);
      json.put("worldId", this.worldId);
      json.put("modeFlag", this.modeFlag);
      if(this.params.size() > 0) {
        JSONArray payload = new JSONArray();
        for (Map.Entry<String, String> entry : params.entrySet()) {
          JSONObject paramsJSON = new JSONObject();
          paramsJSON.put(entry.getKey(), entry.getValue());
          payload.put(paramsJSON);
        }
        if(payload.length() > 0) {
          // The array is stored as its JSON text, so "payload" holds a string value rather than a
          // nested array.
          json.put("payload", payload.toString());
        }
      }
    } catch(JSONException e) {
      e.printStackTrace();
      return null;
    }
    
    return json.toString();
  }
}
