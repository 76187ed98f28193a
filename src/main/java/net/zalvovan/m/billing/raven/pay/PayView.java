/*
 * Runs a web payment page inside its own activity and reports the result to the caller.
 * startSelfPay stores the caller's callback in a static map under a generated id, checks the
 * transaction data and starts the activity with the data, environment, id and remain prefix as
 * extras. onCreate reads those extras, builds the web view helper and the JavaScript bridge, runs
 * the remain flow and then loads the front URL. The page drives the flow through the "IAP" bridge:
 * requestPay runs the native pay flow and sends a result code back to the page, and closeView or a
 * back press ends the activity. Closing through finishedActivity delivers the result to the
 * callback once.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PayView extends Activity {
	private static final String TAG = "PayView";

	/**
	 * Shared between the static starter and the activity instance, because an Intent can only
	 * carry serializable extras and cannot carry the callback. Entries are keyed by the id passed
	 * in the "id" extra and are removed after the first delivery.
	 */
	private static Map<Long, OnPayCallback> payCallbacks = new HashMap<Long, OnPayCallback>();
	
	private PaymentBridge mBridge;
	private WvHelper mHelper;
	private HelperListener mHelperListener;
	
	private PayEnvironment mEnvironment;
	private PayTransaction mPayTransaction;
	private TransactionData mTransactionData;
	private char mRemainPrefix = '0';
	/**
	 * Key into payCallbacks; stays 0 if the "id" extra is missing, since getLong defaults to 0.
	 */
	private long mIdentifier = 0;


	/**
	 * Guards against adding the web view to the layout a second time if onPaymentFinish fires
	 * again.
	 */
	private boolean isLaunched = false;
	/**
	 * Set only by finishedActivity; onDestroy reads it to tell a normal close from any other
	 * teardown.
	 */
	private boolean isNormalClose = false;
	
	
	
    private class HelperListener implements WvHelperListener {

		@Override
		public void onInitialize(WvHelperResponse response, String message) {
			IAP.logIAP(TAG, "Payment init " + response.getResponse() + "|" + response.getMessage());
		}

		@Override
		public void onPaymentComplete(WvHelperResponse response, String message) {

		}

		@Override
		public void onPaymentError(WvHelperResponse response, String message) {
			IAP.logIAP(TAG, "Payment Error " + response.getResponse() + "|" + response.getMessage());
			// Any web view error ends the activity and reports EXCEPTION_OCCURE to the caller.
			finishedActivity(IAPResponse.EXCEPTION_OCCURE.getResponse());
		}

		@Override
		public void onPaymentFinish(WvHelperResponse response, String message) {
			IAP.logIAP(TAG, "Payment finish : " + message);
			// The web view is attached only after the first page finish, so the empty container is
			// shown until the page has loaded.
			if(!isLaunched) {
				addContentView(mHelper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				isLaunched = true;
			}
		}
    }
    
   
    /**
     * Exposed to page scripts under the name "IAP". JavascriptInterface methods run on a WebView
     * background thread, so each one posts its work to the handler instead of touching the
     * activity directly.
     */
    public class PaymentBridge {
    	/**
    	 * Handler() binds to the looper of the thread that builds the bridge; prepareActivity runs
    	 * in onCreate, so posted work runs on the UI thread.
    	 */
    	private final Handler handler = new Handler();
    	private Context mContext;
    	
        PaymentBridge(Context context) {
        	mContext = context;
        }
        
        @JavascriptInterface
        public void closeView() {
        	handler.post(new Runnable() {
        		public void run() {
        			IAP.logIAP(TAG, "closeView form javascript");
                    finishedActivity(IAPResponse.RESPONSE_OK.getResponse());
        		}
        	});
        }
        
        @JavascriptInterface
        public void closeApp() {
        	// Sends the user to the home screen and ends the process; the registered callback is
        	// not invoked on this path.
        	handler.post(new Runnable() {
        		public void run() {
        			IAP.logIAP(TAG, "closeApp form javascript");
                    finishedApp();
        		}
        	});
        }
        
        @JavascriptInterface
        public void requestPay(final String skucode, final String fraudTid) {
            handler.post(new Runnable() {
                public void run() {
                	purchase(skucode, fraudTid);
                }
            });
        }
    }
    
    
	/**
	 * Returns true only when "tdata" is non-empty, parses into TransactionData and "env" is
	 * present. Any exception while parsing or reading the extras makes it return false.
	 */
	private boolean checkingIntentData(Bundle bundle) {
		boolean result = false;
		
		try {
			String data = bundle.getString("tdata");
			if (data != null && data.length() > 0) {
				mTransactionData = TransactionData.getObject(data);
				mEnvironment = (PayEnvironment) bundle.getSerializable("env");
				if (mEnvironment == null) {
					return result;
				}
				
				mRemainPrefix = bundle.getChar("remain", '0');
				mIdentifier = bundle.getLong("id");
				result = true;
			}
		}
		catch (Exception e) {
			
		}
		return result;
	}


	/**
	 * Delivers the response only while a callback is still registered under mIdentifier and then
	 * removes it. For example, a back press after closeView finds no entry and only finishes.
	 */
	private void finishedActivity(int response) {
		if(payCallbacks.get(mIdentifier) != null) {
			IAPResult result = new IAPResult(response, IAPResponse.getMessage(response));
			payCallbacks.get(mIdentifier).onPay(result, null);
			payCallbacks.remove(mIdentifier);
		}
		
		// Set before finish() so that onDestroy does not exit the process on this path.
		isNormalClose = true;
		finish();
	}


	private void finishedApp() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		// The kill is delayed 300 ms on a separate thread, so the home intent is sent first
		// without blocking the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).start();
	}
	

	private void launchPayFlow() {
		// The remain flow's outcome is only logged; the payment page loads whether it succeeded or
		// not.
		mPayTransaction.startRemainFlow(this, mTransactionData, mRemainPrefix, new OnPayCallback() {
			
			@Override
			public void onPay(IAPResult result, String message) {
				IAP.logIAP(TAG, "reamain : " + result.getMessage());
				launchPayView();
			}
		});
	}
	
	
	private void launchPayView() {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("gameCd", mTransactionData.getGameCode());
		params.put("userAccount", mTransactionData.getPlatformId());
		params.put("storeType", mTransactionData.getStoreType());
		params.put("osCd", "AOS");
		params.put("languageCd", DeviceManager.getDeviceInfo(this).getCultureCode());
		// "L" is sent only for SCREEN_ORIENTATION_LANDSCAPE; any other requested orientation,
		// including sensor or unspecified, sends "P".
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			params.put("orientaion", "L");
		}
		else {
			params.put("orientaion", "P");
		}
		
		mHelper.purchaseWithGetData(mEnvironment.getFrontUrl(), params);
	}

	
	private void prepareActivity() {
		try {
			mPayTransaction = PayTransaction.newInstance(mEnvironment);
			mHelper = new WvHelper(this);
			mBridge = new PaymentBridge(this);
			mHelperListener = new HelperListener();
			
			// The helper is initialised before the bridge is registered, and it is kept off screen
			// until onPaymentFinish adds it to the layout.
			mHelper.init(this, mHelperListener, false, true);
			mHelper.enableJavascriptInterface(mBridge, "IAP");

		    
			LinearLayout container = new LinearLayout(this);
			container.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			setContentView(container);
		}
		catch (Exception e) {
			e.printStackTrace();
			// A setup failure reports EXCEPTION_OCCURE and finishes.
			finishedActivity(IAPResponse.EXCEPTION_OCCURE.getResponse());
		}
	}

	
	private void purchase(String skucode, String fraudTid) {
		// fraudTid is stored on the transaction data so that responsePay can echo it back to the
		// page.
		mTransactionData.addParam("fraudTid", fraudTid);
		mTransactionData.setItemId(skucode);
		mPayTransaction.startPayFlow(this, mTransactionData, new OnPayCallback() {

			@Override
			public void onPay(IAPResult result, String message) {
				IAP.logIAP(TAG, "pay : " + result.getMessage());
				// The result is mapped to a page code: success gives "SDK.PS", BILL_VERIFY_ERROR
				// gives "SDK.PF_01" and any other failure gives "SDK.PF".
				if (result.isSuccess()) {
					responsePay("SDK.PS");
				}
				else {
					if (result.getResponse() == IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
						responsePay("SDK.PF_01");
					}
					else {
						responsePay("SDK.PF");
					}
				}
			}
		});
	}


	private void responsePay(String response) {
		try {
			String fraudtid = mTransactionData.getParam("fraudTid");
			// Calls the page's responsePay function with the code and the fraud id, and sends an
			// empty string when no fraudTid was set.
			mHelper.execJavaScript("responsePay", response, (fraudtid == null) ? "" : fraudtid);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void showMessage(String message) {
		try {
			// Passes the text to the page's showMessage function; failures are only printed.
			mHelper.execJavaScript("showMessage", message);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The callback is registered before validation. If any of store type, game code, platform id
	 * or platform code is empty, PARAMETER_INVALIDATE is delivered synchronously. An exception
	 * while starting gives INITIALIZE_FAIL.
	 */
	public static void startSelfPay(Activity activity, PayEnvironment environment, TransactionData transactionData, char remainPrefix, OnPayCallback callback) {
		long identifier = Utility.generateTransactionId();
		payCallbacks.put(identifier, callback);
		
		try {
			if (!Utility.isEmpty(transactionData.getStoreType()) && !Utility.isEmpty(transactionData.getGameCode()) 
					&& !Utility.isEmpty(transactionData.getPlatformId()) && !Utility.isEmpty(transactionData.getPlatformCode())) {
				Intent intent = new Intent(activity, PayView.class);
				intent.putExtra("tdata", transactionData.toJSONString());
				intent.putExtra("env", environment);
				intent.putExtra("id", identifier);
				intent.putExtra("remain", remainPrefix);
				// FLAG_ACTIVITY_NEW_TASK lets the activity start even when the given activity's
				// task is unsuitable for it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} else {
				if (callback != null) {
					callback.onPay(new IAPResult(IAPResponse.PARAMETER_INVALIDATE), null);
					IAP.logIAP(TAG, "transactionData parameter error.");
				}
			}
		}
		catch (Exception e) {
			if (callback != null)
				callback.onPay(new IAPResult(IAPResponse.INITIALIZE_FAIL), null);
		}
	}
	
	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, "PayView onCreate");
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getIntent().getExtras();
    	if(bundle != null) {
    		if(checkingIntentData(bundle)) {
    			prepareActivity();
    			launchPayFlow();
    		}
    	}
    	else {
    		// With no extras at all, the caller receives PARAMETER_INVALIDATE.
    		finishedActivity(IAPResponse.PARAMETER_INVALIDATE.getResponse());
    	}
	}
	
	
	@Override
	public void onBackPressed() {
		// When the environment is not closable, back presses are ignored and the user must leave
		// through the page.
		if(mEnvironment.isClosable()) {
			finishedActivity(IAPResponse.PURCHASE_CANCELD.getResponse());
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPayTransaction != null) {
			// The transaction is released and cleared before the close check below.
			mPayTransaction.finalize();
			mPayTransaction = null;
		}

		// 닫을 수 없는 결제 화면이 비정상 종료되면 프로세스를 종료
		if (mEnvironment != null && !mEnvironment.isClosable() && !isNormalClose)
			System.exit(0);
	}
}
