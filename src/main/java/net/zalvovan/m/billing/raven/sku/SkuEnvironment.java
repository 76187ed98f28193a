/*
 * Works out the HTTPS address of the product-list endpoint when constructed and exposes it
 * together with an error flag. The host comes from Utility.getMetaData under SKU_HOST_META_KEY, or
 * from the IAP zone when that returns null. The context, URL and flag are static, so every
 * instance sees the results of the latest construction.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPConsts;

public class SkuEnvironment {
  private static final String TAG = "SkuManager";
  private static final String SKU_HOST_META_KEY = "net.zalvovan.m.billing.raven.sku.host";
  private static final String SKU_HOST__DEV = "sku-dev.example";
  private static final String SKU_HOST__REL = "sku.example";
  private static final String SKU_URL = "/product/product_list_select";
  
  private static Context mContext = null;  
  private static String mSkuURL = null;
  private static boolean isError = false;
  
  public SkuEnvironment(Context context) {
    mContext = context;
    setHostInfo(mContext);
  }
  
  private void setHostInfo(Context context) {
    String host = Utility.getMetaData(context, SKU_HOST_META_KEY);
    // The zone is consulted only when no meta-data host exists; it is compared case-insensitively
    // with the dev and release zone constants, and any other zone sets the error flag and leaves
    // mSkuURL as it was.
    if(host == null) {
      String zoneStr = IAP.getZone();
      if(zoneStr.equalsIgnoreCase(IAPConsts.ZONE_TYPE__DEV)) {
        host = SKU_HOST__DEV;
      } else if(zoneStr.equalsIgnoreCase(IAPConsts.ZONE_TYPE__REL)) {
        host = SKU_HOST__REL;
      } else {
        isError = true;
        IAP.logIAP(TAG, "SKU Environment Unknown Error : " + zoneStr);
      }
    }
    
    if(!isError()) {
      mSkuURL = "https://" + host + SKU_URL;
      IAP.logIAP(TAG, "SKU Environment : " + host);
    }
  }
  
  public String getSkuListUrl() {
    return mSkuURL;
  }
  
  public boolean isError() {
    return isError;
  }
}
