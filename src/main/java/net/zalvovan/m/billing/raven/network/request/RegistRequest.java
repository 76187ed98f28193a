/*
 * Sends a registration POST built from transaction data and reports one result code per response
 * through an OnRegistCallback. setParameters has to run before send to fill the request body, or
 * the body is passed on as null. send creates a Handler bound to the calling thread's Looper and
 * runs the request on a NetworkThread with the given executor. When a response arrives, a
 * transport code of 0 is replaced by the server's own code parsed from the JSON body, and that
 * code is then posted back to the callback through the handler.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistRequest {
	private static final String TAG = "REGIST"; 
    private String url;
    private OnRegistCallback callback;
    /**
     * Starts at -1 and is overwritten in each onReceive before the posted runnable reads it.
     */
    private int resCode = -1;
    
    private Map<String, String> content;
    
	public RegistRequest(String url, OnRegistCallback callback) {
		this.url = url;
		this.callback = callback;
	}
	
	/**
	 * Returns -999 when the body is null, empty, not valid JSON or has no resCode key. For
	 * example, {"resCode":3} gives 3, and a resCode that optInt cannot read as a number gives 0.
	 */
	protected int parseResult(String result) {
		int resultCode = -999;
		if(result != null && result.length() > 0) {
			IAP.logIAP(TAG, "server response : " + result);
			try {
				JSONObject data = new JSONObject(result);
				if(data.has("resCode")) {
					resultCode = data.optInt("resCode");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultCode;
	}
	
	public boolean send(ThreadPoolExecutor executor) {
		// Without a callback nothing is sent, and false tells the caller so.
		if(callback == null)
			return false;
		
        // The no-argument Handler binds to the current thread's Looper, so send must be called on
        // a thread that has one.
        final Handler handler = new Handler();
       
        NetworkCallback networkCallback = new NetworkCallback() {
			@Override
			public void onReceive(final int code, final String data) {				
				// 0 means the request itself succeeded; the server's code is then read from the body
				if(code == 0) {					
					resCode = parseResult(data);
				} else {
			        resCode = code;
				}
				
				// Posting moves onRegist onto the handler's thread. The runnable reads the resCode
				// field when it runs, not when it was posted.
				handler.post(new Runnable() {
					@Override
					public void run() {
				        callback.onRegist(resCode, data);
					}
				});
			}        	
        };
		
		NetworkEnvironment env = new NetworkEnvironment(url, "POST");
		NetworkThread thread = new NetworkThread(env, executor, networkCallback);
		IAP.logIAP(TAG, "content: " + content);
		thread.start(content);
		return true;
	}
	
    /**
     * Each call replaces any earlier body, and null data leaves an empty map. Entries from
     * getParams are put last, so a param keyed like a fixed field such as itemId overrides it. An
     * exception midway keeps the entries already put.
     */
    public void setParameters(TransactionData data) {
        content = new HashMap<String, String>();
        if(data != null) {
            try {
                content.put("storeType", data.getStoreType());	
                content.put("gameCode", data.getGameCode());		
                content.put("userType", data.getPlatformCode());	
                
                content.put("userKey", data.getPlatformId());	
                content.put("itemId", data.getItemId());
                content.put("worldId", data.getWorldId());

                content.put("modeFlag", data.getModeFlag());
                
                Map<String, String> params = data.getParams();
                if(params != null) {
	                for (Map.Entry<String, String> entry : params.entrySet()) {
	                	content.put(entry.getKey(), entry.getValue());
	                }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
