/*
 * Caches SkuManager instances by string key under a class-wide lock, so each key maps to one
 * shared manager until it is released. getInstance creates the manager on the first request for a
 * key. newInstance bypasses the cache entirely. release drops a key, so the next getInstance
 * builds a fresh manager.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAP;

public class SkuManagerFactory {
  private static final String TAG = "SkuManagerFactory";
  private static Map<String, SkuManager> factory = new HashMap<String, SkuManager>();
  
  public static boolean containKey(String key) {
    synchronized (SkuManagerFactory.class) {      
      return factory.containsKey(key);
    }
  }
  
  public static SkuManager getInstance(Context context, String key) {
    synchronized (SkuManagerFactory.class) {
      SkuManager skuManager = null;
      
      // For a key that is already cached, the context argument is ignored and the existing manager
      // is returned.
      if(factory.containsKey(key)) {        
        skuManager = factory.get(key);
      } else {
        skuManager = new SkuManager(context);
        factory.put(key, skuManager);
        IAP.logIAP(TAG, "skuFactory created > " + key);
      }
      
      return skuManager;
    }
  }
  
  public static SkuManager newInstance(Context context) {
    return new SkuManager(context);
  }
  
  public static void release(String key) {
    synchronized (SkuManagerFactory.class) {       
      factory.remove(key);  
      IAP.logIAP(TAG, "skuFactory removed > " + key);
    }
  }
}
