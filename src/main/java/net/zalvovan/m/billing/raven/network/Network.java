/*
 * Sends the billing proxy calls and the log post over HTTP. sendRegist hands the TransactionData
 * to RegistRequest with the shared executor. sendVerify builds a form map, posts it through
 * NetworkThread on that executor, and moves to the main thread before calling back. sendNmsLog
 * runs its request directly on the caller's thread. parseResCode reduces the verify reply to its
 * resCode.
 */
package net.zalvovan.m.billing.raven.network;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.request.RegistRequest;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing proxy calls (regist, verify) and the billing log post. Requests run on one shared
 * executor; regist answers on the calling thread, verify on the main thread.
 */
public class Network {
    private static final String TAG = "Network";

    /**
     * Static, so the regist and verify requests of every Network instance share this one queue.
     */
    private static final ThreadPoolExecutor executor = createExecutor();

    private static ThreadPoolExecutor createExecutor() {
        // Core and maximum size are both 2 and the queue is unbounded, so at most two requests run
        // at once and extra ones wait instead of being rejected; allowCoreThreadTimeOut lets both
        // threads end after 30 idle seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public void sendRegist(String url, TransactionData data, OnRegistCallback callback) {
        RegistRequest request = new RegistRequest(url, callback);
        request.setParameters(data);
        request.send(executor);
    }

    /**
     * Posts the transaction fields (as regist does), applicationId and verifyData. The reply's
     * resCode goes to the callback; -999 when there is no reply or it has no resCode.
     */
    public void sendVerify(String url, String applicationId, TransactionData data, String verifyData, final OnVerifyCallback callback) {
        Map<String, String> content = new HashMap<String, String>();
        content.put("storeType", data.getStoreType());
        content.put("gameCode", data.getGameCode());
        content.put("userType", data.getPlatformCode());
        content.put("userKey", data.getPlatformId());
        content.put("itemId", data.getItemId());
        content.put("worldId", data.getWorldId());
        content.put("modeFlag", data.getModeFlag());
        // Put after the fixed keys, so a param named like storeType or itemId replaces the fixed
        // value; applicationId and verifyData are put last and win over any param with their name.
        content.putAll(data.getParams());
        content.put("applicationId", applicationId);
        content.put("verifyData", verifyData);
        IAP.logIAP(TAG, "verify content: " + content);

        final Handler handler = new Handler(Looper.getMainLooper());
        NetworkThread thread = new NetworkThread(new NetworkEnvironment(url, "POST"), executor, new NetworkCallback() {
            @Override
            public void onReceive(int code, final String body) {
                // Any code other than 0 gives -999 without reading the body, which is then null;
                // e.g. HTTP 500 gives onVerify(-999, null).
                final int resCode = (code == 0) ? parseResCode(body) : -999;
                // onReceive runs on an executor thread; posting to the main looper makes onVerify
                // run on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVerify(resCode, body);
                    }
                });
            }
        });
        thread.start(content);
    }

    /**
     * Posts body as JSON on the calling thread.
     */
    public void sendNmsLog(final String url, String body) {
        // No executor is needed because request, not start, is called below; it blocks the caller
        // until the reply or a timeout.
        NetworkThread thread = new NetworkThread(new NetworkEnvironment(url, "POST"), null, new NetworkCallback() {
            @Override
            public void onReceive(int code, String data) {
                IAP.logIAP(TAG, "nms log " + url + " : " + code);
            }
        });
        thread.request("application/json", body);
    }

    /**
     * Gives -999 for a null or empty body, text that is not a JSON object, or an object without
     * resCode. E.g. {"resCode":0} gives 0, and {"resCode":"x"} also gives 0, since optInt falls
     * back to 0 for a value that is not a number.
     */
    private static int parseResCode(String data) {
        int resCode = -999;
        if(data != null && data.length() > 0) {
            IAP.logIAP(TAG, "server response : " + data);
            try {
                JSONObject json = new JSONObject(data);
                if(json.has("resCode")) {
                    resCode = json.optInt("resCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resCode;
    }
}
