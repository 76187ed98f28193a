/*
 * Turns a JSON object of request fields into a form POST to the SKU list URL, then parses the
 * product list from the reply and caches each good list under a name built from gameCode, storeCd
 * and kindType. When the call or its reply fails, a cached list for that name answers with
 * RESPONSE_OK. With no cached list the answer is BILL_SERVER_ERROR and an empty list. Every
 * answer, early failures included, goes through answer(), which posts logging, the optional alert
 * and the listener call to the main thread in that order.
 */
package net.zalvovan.m.billing.raven.sku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the SKU server for the product list ({"resCode":0,"list":[products]}) and keeps the last
 * good list per game, store and kind in CacheManager; when the server fails the cached list is the
 * answer. The listener is called on the main thread.
 */
public class SkuManager {
    private static final String TAG = "SkuManager";
    private static final String CACHE_PREFIX = "net.zalvovan.m.billing.raven.sku";

    /**
     * Shared by every SkuManager: one thread and an unbounded queue, so tasks handed to it run one
     * after another.
     */
    private static final ThreadPoolExecutor executor = createExecutor();
    /**
     * Static, so setUseAlert affects all instances, including requests whose answer has not run
     * yet.
     */
    private static boolean useAlert = false;

    private Context mContext;

    private static ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Because core timeout is allowed, the single thread ends after 30 idle seconds rather
        // than staying for the whole process; the next task starts a new one.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public SkuManager(Context context) {
        mContext = context;
    }

    /**
     * When on, a failed SKU server call shows an alert (only with an Activity context), also when
     * the cached list answers.
     */
    public static void setUseAlert(boolean used) {
        useAlert = used;
    }

    /**
     * Posts the fields of skuDataJson (SkuData.toJSONString) form-encoded to the SKU list URL.
     */
    public void querySkuList(String skuDataJson, final OnSkuListener listener) {
        // Made before any failure check because even the early errors are answered through it, so
        // the listener always runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Map<String, String> content = new HashMap<String, String>();
        try {
            JSONObject skuData = new JSONObject(skuDataJson);
            Iterator<String> keys = skuData.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into text, so a number 3 becomes "3" and a nested
                // object becomes its JSON text.
                content.put(key, skuData.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The request fields could not be read, so the log gets an empty source.
            answer(handler, new IAPResult(IAPResponse.PARAMETER_INVALIDATE), new ArrayList<IAPSku>(), "", false, listener);
            return;
        }

        final String source = content.get("source");
        String url = new SkuEnvironment(mContext).getSkuListUrl();
        // Without a URL no request is sent, no cache is consulted and the answer is
        // INITIALIZE_FAIL with an empty list.
        if(url == null) {
            answer(handler, new IAPResult(IAPResponse.INITIALIZE_FAIL), new ArrayList<IAPSku>(), source, false, listener);
            return;
        }

        // Example: gameCode g1, storeCd GOOGLE and kindType item give
        // net.zalvovan.m.billing.raven.sku_g1_GOOGLE_item, so each kind of product list is cached
        // on its own.
        final String cacheName = CACHE_PREFIX + "_" + content.get("gameCode") + "_" + content.get("storeCd") + "_" + content.get("kindType");
        IAP.logIAP(TAG, "sku list request : " + content);

        NetworkThread thread = new NetworkThread(new NetworkEnvironment(url, "POST"), executor, new NetworkCallback() {
            @Override
            public void onReceive(int code, String data) {
                List<IAPSku> skus = null;
                // Only a network code of 0 has a body to parse; any other code goes straight to
                // the cache fallback.
                if(code == 0) {
                    skus = readServerList(data, cacheName);
                } else {
                    IAP.logIAP(TAG, "sku server error : " + code);
                }

                // True both for a failed call and for an unreadable or non-zero-resCode reply, and
                // it stays true when the cache then answers, which lets the alert appear over a
                // cached success.
                boolean serverError = (skus == null);
                if(serverError && CacheManager.isSkuList(mContext, cacheName)) {
                    IAP.logIAP(TAG, "sku list from cache");
                    skus = CacheManager.loadSkuList(mContext, cacheName);
                }

                if(skus != null) {
                    answer(handler, new IAPResult(IAPResponse.RESPONSE_OK), skus, source, serverError, listener);
                } else {
                    // Neither the server nor the cache had a list.
                    answer(handler, new IAPResult(IAPResponse.BILL_SERVER_ERROR), new ArrayList<IAPSku>(), source, serverError, listener);
                }
            }
        });
        thread.start(content);
    }

    /**
     * The products of a reply with resCode 0, saved to the cache; null for any other reply.
     */
    private List<IAPSku> readServerList(String data, String cacheName) {
        try {
            IAP.logIAP(TAG, "sku server response : " + data);
            JSONObject reply = new JSONObject(data);
            // A reply without resCode reads as -1 and fails like any other non-zero code.
            if(reply.optInt("resCode", -1) != 0) {
                return null;
            }
            // A missing list, or an element that is not an object, throws before the cache write,
            // so the previously cached list is kept.
            JSONArray products = reply.getJSONArray(CacheManager.LIST);
            List<IAPSku> skus = new ArrayList<IAPSku>();
            for (int i = 0; i < products.length(); i++) {
                skus.add(new IAPSku(products.getJSONObject(i)));
            }
            // Replaces the earlier list for this name with the array text as received.
            CacheManager.saveSkuList(mContext, cacheName, products.toString());
            return skus;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void answer(Handler handler, final IAPResult result, final List<IAPSku> skus, final String source, final boolean serverError, final OnSkuListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Logged before the listener runs, with the same result and list the listener
                // receives.
                LogManager.sendSkuLog(mContext, source, result, skus);
                if(serverError && useAlert) {
                    showAlert();
                }
                listener.onSkuList(result, skus);
            }
        });
    }

    private void showAlert() {
        // With an application context, or an Activity that is finishing, no alert is shown and
        // only the listener is told.
        if(mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            new AlertDialog.Builder(mContext)
                    .setTitle("Store")
                    .setMessage(IAPResponse.BILL_SERVER_ERROR.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
