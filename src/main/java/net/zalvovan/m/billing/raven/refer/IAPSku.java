/*
 * Holds one product entry: its ids, price, currency, display text, image address, discount rate
 * and list of reward items. It can be built three ways: from a server JSON object with uppercase
 * keys, by copying another entry, or empty and then filled through setters. It turns back into
 * JSON in two ways. The static getJSONObject writes every field plus the rewards, while the
 * instance getJSONObject writes a short set with the currency symbol and display amount
 * URL-encoded. dispAmount is built only by the JSON constructor, and the other setters never
 * change it.
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>{@value}</code>
 * IAPSku class.
 * N2O 정보를 관리하는 클래스
 */
public class IAPSku {

	private String itemId     = "";
	private String productId  = "";
	private String amount     = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String dispAmount = "";
	private String dispName   = "";
	private String dispNote   = "";
	private String dsntRate   = "";
	private String imgUrl     = "";
	/**
	 * Both serializers write this as "SOURCE"; only setSource and the copy constructor change it.
	 */
	private String source     = "zalvovan";

	/**
	 * Filled by getRewardData during JSON parsing, and returned as the same list object by
	 * getRewards.
	 */
	private List<Reward> rewards = new ArrayList<Reward>();

	/**
	 * An inner (non-static) class, so each Reward belongs to an IAPSku instance; getRewardData
	 * creates them.
	 */
	public class Reward {
		private String itemId = "";
		private String itemName = "";

		public Reward(String id, String name) {
			itemId = id;
			itemName = name;
		}

		public String getItemId() {
			return itemId;
		}

		public String getItemName() {
			return itemName;
		}

		/**
		 * Uses the same "ITEMID" and "ITEMNAME" keys that getRewardData reads, so a reward written
		 * here parses back unchanged. If put throws, the exception is printed and the object is
		 * returned with whatever was added so far.
		 */
		public JSONObject getJSONObject() {
			JSONObject ret = new JSONObject();
			try {
				ret.put("ITEMID", itemId);
				ret.put("ITEMNAME", itemName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * <code>{@value}</code>
	 * 생성자
	 */
	public IAPSku() {
	}

	/**
	 * <code>{@value}</code>
	 * 생성자, 인스턴스복사
	 */
	public IAPSku(IAPSku item) {
		// Copies field by field, but rewards takes the source's list object itself, so adding to
		// or removing from one entry's rewards changes the other's too.
		itemId = item.getItemId();
		productId = item.getProductId();
		amount = item.getAmount();
		currencyCd = item.getCurrencyCd();
		currencySymbol = item.getCurrencySymbol();
		dispAmount = item.getDispAmount();
		dispName = item.getDispName();
		dispNote = item.getDispNote();
		dsntRate = item.getDsntRate();
		imgUrl = item.getImgUrl();
		rewards = item.getRewards();
		source = item.getSource();
	}

	/**
	 * <code>{@value}</code>
	 * 생성자, JSONObject를 키값에 추출하여 초기화
	 */
	public IAPSku(JSONObject jobj) throws JSONException {
		// Keys that are missing leave the empty-string defaults; source is never read from JSON
		// and stays "zalvovan".
		if(true == jobj.has("PRODUCT_NO")) {
			itemId = jobj.optString("PRODUCT_NO");
		}

		if(true == jobj.has("STORE_PRODUCT_NO")) {
			productId = jobj.optString("STORE_PRODUCT_NO");
		}

		if(true == jobj.has("PRODUCT_NAME")) {
			dispName = jobj.optString("PRODUCT_NAME");
		}

		if(true == jobj.has("PRODUCT_NOTE")) {
			dispNote = jobj.optString("PRODUCT_NOTE");
		}

		if(true == jobj.has("AMOUNT")) {
			amount = jobj.optString("AMOUNT");
		}

		if(true == jobj.has("CURRENCY_CD")) {
			currencyCd = jobj.optString("CURRENCY_CD");
		}

		if(true == jobj.has("CURRENCY_SYMBOL")) {
			currencySymbol = jobj.optString("CURRENCY_SYMBOL");
		}

		if(true == jobj.has("DISCOUNT_RATE")) {
			dsntRate = jobj.optString("DISCOUNT_RATE");
		}

		if(true == jobj.has("IMG_URL")) {
			imgUrl = jobj.optString("IMG_URL");
		}

		// optJSONArray gives null when the value is not an array; getRewardData then adds nothing.
		if(true == jobj.has("REWARD_ITEM")) {
			getRewardData(jobj.optJSONArray("REWARD_ITEM"));
		}

		// Must run after symbol and amount are read: symbol "$" and amount "1.99" give "$1.99". If
		// neither key is present, this is the empty string.
		dispAmount = currencySymbol + amount;
	}

	/**
	 * <code>{@value}</code>
	 * 인스턴스에 해당하는 JSONObject를 생성하여 반환
	 */
	public static JSONObject getJSONObject(IAPSku item) throws JSONException {
		// Writes DISP_AMOUNT and SOURCE, but the JSON constructor reads neither. It rebuilds the
		// display amount from the symbol and amount and keeps the default source, so these two
		// values do not survive a round trip.
		JSONObject jobj = new JSONObject();
		jobj.put("PRODUCT_NO", item.getItemId());
		jobj.put("STORE_PRODUCT_NO", item.getProductId());
		jobj.put("AMOUNT", item.getAmount());
		jobj.put("CURRENCY_CD", item.getCurrencyCd());
		jobj.put("CURRENCY_SYMBOL", item.getCurrencySymbol());
		jobj.put("DISP_AMOUNT", item.getDispAmount());
		jobj.put("PRODUCT_NAME", item.getDispName());
		jobj.put("PRODUCT_NOTE", item.getDispNote());
		jobj.put("IMG_URL", item.getImgUrl());
		jobj.put("DISCOUNT_RATE", item.getDsntRate());
		jobj.put("SOURCE", item.getSource());
		
		// REWARD_ITEM is always written, and it is an empty array when there are no rewards.
		JSONArray jitems = new JSONArray();
		List<Reward> list = item.getRewards();
		for(Reward r : list) {
			jitems.put(r.getJSONObject());
		}
		jobj.put("REWARD_ITEM", jitems);
		return jobj;
	}

	/**
	 * <code>{@value}</code>
	 * 구매시 지급되는 아이템의 정보목록을 추출한다.
	 */
	private void getRewardData(JSONArray jarr) {
		// Appends to the current list. An element that is not a JSON object is printed and
		// skipped, and the loop goes on with the next index.
		if (jarr != null) {
			for (int i = 0; i < jarr.length(); ++i) {
				try {
					JSONObject jitem = jarr.getJSONObject(i);
					// Missing ITEMID or ITEMNAME become empty strings.
					Reward item = new Reward(jitem.optString("ITEMID"), jitem.optString("ITEMNAME")); 
					rewards.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <code>{@value}</code>
	 * 금액을 반환한다.
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * <code>{@value}</code>
	 * 통화코드를 반환한다.
	 */
	public String getCurrencyCd() {
		return currencyCd;
	}

	/**
	 * <code>{@value}</code>
	 * 통화표시를 반환한다.
	 */
	public String getCurrencySymbol() {
		return currencySymbol;
	}
	
	/**
	 * <code>{@value}</code>
	 * 통화표시를 포함한 금액정보를 반환한다.
	 */
	public String getDispAmount() {
		return dispAmount;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 표시명을 반환한다.
	 */
	public String getDispName() {
		return dispName;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 설명을 반환한다.
	 */
	public String getDispNote() {
		return dispNote;
	}
	
	/**
	 * <code>{@value}</code>
	 * 아이템의 할인율을 반환한다.
	 */
	public String getDsntRate() {
		return dsntRate;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 이미지주소를 반환한다.
	 */
	public String getImgUrl() {
		return imgUrl;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 식별번호를 반환한다.
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Writes only six keys, with no product name, note, image, discount or rewards. The symbol and
	 * display amount are URL-encoded as UTF-8, while the other values go in raw.
	 */
	public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
		JSONObject jobj = new JSONObject();
		
		jobj.put("PRODUCT_NO", itemId);
		jobj.put("CURRENCY_CD", currencyCd);
		jobj.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol,"UTF-8"));
		jobj.put("AMOUNT", amount);
		jobj.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
		jobj.put("SOURCE", source);
		
		return jobj;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 스토어식별번호를 반환한다.
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * <code>{@value}</code>
	 * 구매시 지급되는 아이템의 정보목록을 반환한다.
	 */
	public List<Reward> getRewards() {
		// Returns the list itself rather than a copy, so changes made through it show in this
		// entry and in both serializers.
		return rewards;
	}

	/**
	 * <code>{@value}</code>
	 * Source
	 */
	public String getSource() {
		return source;
	}
	
	/**
	 * <code>{@value}</code>
	 * 금액을 설정한다.
	 */
	public void setAmount(String amount) {
		// Does not rebuild dispAmount; call setDispAmount as well if the displayed price must
		// match.
		this.amount = amount;
	}

	/**
	 * <code>{@value}</code>
	 * 통화코드를 설정한다.
	 */
	public void setCurrencyCd(String currencyCd) {
		this.currencyCd = currencyCd;
	}

	/**
	 * <code>{@value}</code>
	 * 통화표시를 설정한다.
	 */
	public void setCurrencySymbol(String currencySymbol) {
		// Like setAmount, this does not update dispAmount.
		this.currencySymbol = currencySymbol;
	}

	/**
	 * <code>{@value}</code>
	 * 통화표시를 포함한 금액정보를 설정한다.
	 */
	public void setDispAmount(String dispAmount) {
		this.dispAmount = dispAmount;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 표시명을 설정한다.
	 */
	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 설명을 설정한다.
	 */
	public void setDispNote(String dispNote) {
		this.dispNote = dispNote;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 할인율을 설정한다.
	 */
	public void setDsntRate(String dsntRate) {
		this.dsntRate = dsntRate;
	}
	
	/**
	 * <code>{@value}</code>
	 * 아이템의 이미지주소를 설정한다.
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 식별번호를 설정한다.
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * <code>{@value}</code>
	 * 아이템의 스토어식별번호을 설정한다.
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * <code>{@value}</code>
	 * Source
	 */
	public void setSource(String source) {
		this.source = source;
	}
}
