/*
 * Runs two billing flows against the IAP store layer and a billing proxy, and ends each path by
 * calling OnPayCallback. The purchase flow registers with the proxy, starts the store purchase
 * from the response, verifies the purchase on the proxy, consumes it and then reports. The remain
 * flow fetches pending store purchases, filters them by transaction-id prefix, verifies them and
 * consumes what the proxy accepts. The shared listeners read the instance fields set when a flow
 * starts, so starting a second flow on the same instance overwrites what pending listeners will
 * see. A static flag behind a static lock admits one remain flow at a time across all instances.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPConsts;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransaction {
    private static final String TAG = "PayTransaction";

    private static final Object locked = new Object();
    /**
     * Static, so it spans every instance. It is set when a remain flow starts and cleared only by
     * checkGetRemainTransactions(true), which is called from finalize.
     */
    private static boolean isWorked = false;

    private TransactionData mTransactionData;
    private Activity  mActivity;
    private Network	mNetwork;
    private VerifyType mVerifyType;
    private PayEnvironment mEnvironment;
    /**
     * The default '0' turns the prefix filter off in the remain flow.
     */
    private char mRemainPrefix = '0';
    /**
     * When true, remain verification proceeds to consume on any code except -999. When false it
     * proceeds only on 0, and only results 0, 2, 4 and 5 are consumed.
     */
    private boolean mIsErrConsumed = true;

    private OnPayCallback payCallback;

    /**
     * A null activity or data reports PARAMETER_INVALIDATE at once and leaves the fields
     * untouched.
     */
    public void startPayFlow(final Activity activity, final TransactionData data, final OnPayCallback callback) {
        if(activity != null && data != null) {
            mActivity = activity;
            mTransactionData = data;
            payCallback = callback;
            purchase();
        } else {
            if(callback != null)
                callback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
        }
    }

    public void startRemainFlow(final Activity activity, final TransactionData data, final char prefix, final OnPayCallback callback) {
        startRemainFlow(activity, data, prefix, true, callback);
    }

    public void startRemainFlow(final Activity activity, final TransactionData data, final char prefix, final boolean isErrConsumed, final OnPayCallback callback) {
        if(activity != null && data != null) {
            mActivity = activity;
            mTransactionData = data;
            mRemainPrefix = prefix;
            mIsErrConsumed = isErrConsumed;
            payCallback = callback;
            getRemainTransactions();
        } else {
            if(callback != null)
                callback.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
        }
    }

    public static PayTransaction newInstance(final PayEnvironment environment) {
        return new PayTransaction(environment);
    }

    public PayTransaction(final PayEnvironment environment) {
        mEnvironment = environment;
        mNetwork = new Network();
    }

    /**
     * Test-and-set on isWorked. With false it succeeds only if the flag is clear and then sets it;
     * with true it succeeds only if the flag is set and then clears it. Example: flag clear,
     * call(false) returns true and sets it; a second call(false) returns false and changes
     * nothing.
     */
    private boolean checkGetRemainTransactions(final boolean workFinished) {
        boolean result = true;
        synchronized (locked) {
            if(isWorked != workFinished) {
                result = false;
            }

            if(!isWorked && !workFinished) {
                isWorked = true;
            }else if(isWorked && workFinished) {
                isWorked = false;
            }
        }
        return  result;
    }

    /**
     * Finalization of any instance clears the flag if it is set. Until that happens, every further
     * remain flow fails at checkGetRemainTransactions(false) and reports INITIALIZE_FAIL.
     */
    @Override
    public void finalize() {
        IAP.logIAP(TAG, "calling finalize()");
        checkGetRemainTransactions(true);
    }

    private boolean createIAP() {
        // The second argument is true when the zone equals the dev constant, compared
        // case-insensitively.
        return IAP.createIAP(mTransactionData.getStoreType(), IAP.getZone().equalsIgnoreCase(IAPConsts.ZONE_TYPE__DEV));
    }

    private void getRemainTransactions() {
        // Short-circuit evaluation means createIAP runs only after the flag was acquired, and a
        // createIAP failure leaves the flag set.
        if(checkGetRemainTransactions(false) && createIAP()) {
            IAP.getRemainTransactions(mActivity, new OnGetRemainTransactionsListener() {
                @Override
                public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchases) {
                    try {
                        IAP.logIAP(TAG, "onGetRemainTransactions: " + iapResult.getResponse());
                        IAP.logIAP(TAG, "message: " + iapResult.getMessage());
                        if(iapResult.isSuccess() && purchases != null && purchases.size() > 0) {
                            RemainData remainData = new RemainData(mActivity, purchases);
                            List<Purchase> items = remainData.getRemainData();
                            if(items != null && items.size() > 0) {
                                final List<Purchase> validItems = new ArrayList<Purchase>();
                                for(Purchase purchase : items) {
                                    // Compares the first character of the decimal transaction id.
                                    // For example, prefix '7' keeps 7123 and drops 8123, and a
                                    // negative id starts with '-' so it never matches a digit.
                                    if(mRemainPrefix == '0' || (Long.toString(purchase.getTransactionId()).charAt(0) == mRemainPrefix)) {
                                        validItems.add(purchase);
                                    }
                                }
                                if(validItems.size() > 0) {
                                    // The payload is built from all remain items, including ones
                                    // the prefix dropped. The filter only decides whether verify
                                    // is sent and which application id is used.
                                    String verifyData = PayTransaction.this.getPurchasesData(items);
                                    mVerifyType = VerifyType.Remain;
                                    mNetwork.sendVerify(mEnvironment.getProxyVerifyUrl(), validItems.get(0).getApplicationId(), mTransactionData, verifyData, verifyCallback);
                                    // Returning skips the fallback callback below, because the
                                    // outcome now arrives through verifyCallback.
                                    return;
                                }
                            }
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    // Reached on store failure, an empty list, no matching prefix or an exception,
                    // and reports the store's result with "0".
                    if(payCallback != null)
                        payCallback.onPay(iapResult, "0");
                }
            });
        } else {
            if(payCallback != null)
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
        }
    }

    /**
     * Items whose JSON fails to parse are skipped, so the array can be shorter than the list, and
     * an empty list yields "[]".
     */
    private String getPurchasesData(List<Purchase> items) {
        JSONArray purchases = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            try {
                purchases.put(new JSONObject(items.get(i).toJSONString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return purchases.toString();
    }

    /**
     * A createIAP failure ends the purchase flow with INITIALIZE_FAIL. Otherwise the flow
     * continues in registCallback once the proxy answers.
     */
    private void purchase() {
        try {
            if(!createIAP()) {
                if(payCallback != null)
                    payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
            } else {
                IAP.logIAP(TAG, "REGIST URL : " + mEnvironment.getProxyRegistUrl());
                mNetwork.sendRegist(mEnvironment.getProxyRegistUrl(), mTransactionData, registCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(payCallback != null)
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
        }
    }

    /**
     * A successful store purchase is verified as a one-item list, while any other outcome passes
     * the store's own result straight to the caller.
     */
    private OnPurchaseListener purchaseListener = new OnPurchaseListener() {
        @Override
        public void onPurchase(IAPResult iapResult, Purchase purchase) {
            try {
                if(iapResult.isSuccess() && purchase != null) {
                    IAP.logIAP(TAG, "Server verify purchases data : " + purchase.toJSONString());
                    mVerifyType = VerifyType.Purchase;
                    List<Purchase> items = new ArrayList<Purchase>();
                    items.add(purchase);
                    String verifyData = getPurchasesData(items);
                    mNetwork.sendVerify(mEnvironment.getProxyVerifyUrl(), purchase.getApplicationId(), mTransactionData, verifyData, verifyCallback);
                } else {
                    if(payCallback != null)
                        payCallback.onPay(iapResult, null);
                }
            } catch (Exception e) {
                e.printStackTrace();

                if(payCallback != null)
                    payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
            }
        }
    };

    /**
     * Reports RESPONSE_OK whatever iapResult the consume step returned.
     */
    private OnConsumeItemsListener consumeListener = new OnConsumeItemsListener()  {
        @Override
        public void onConsumeItems(IAPResult iapResult) {
            if(payCallback != null)
                payCallback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), null);
        }
    };

    /**
     * resultCode comes from the regist request, and 0 means the proxy accepted it. Any other code,
     * including -999, is reported with the BILL_REGIST_ERROR message.
     */
    private OnRegistCallback registCallback = new OnRegistCallback() {
        @Override
        public void onRegist(int resultCode, String response) {
            if(resultCode == 0) {
                try {
                    PurchaseData purchaseData = new PurchaseData(mTransactionData.getPlatformId(), mTransactionData.getPlatformCode(), response);
                    // The store purchase starts only when the parsed response carries result 0,
                    // and any other value becomes BILL_SERVER_ERROR.
                    if(purchaseData.getResult() == 0) {
                        IAP.purchase(mActivity, purchaseData, purchaseListener);
                    } else {
                        if(payCallback != null)
                            payCallback.onPay(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if(payCallback != null)
                        payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
                }
            } else {
                if(payCallback != null)
                    payCallback.onPay(new IAPResult(resultCode, IAPResult.IAPResponse.BILL_REGIST_ERROR.getMessage()), null);
            }
        }
    };

    private OnVerifyCallback verifyCallback = new OnVerifyCallback() {
        @Override
        public void onVerify(int resultCode, String response) {
            // Purchase proceeds only on 0. Remain with mIsErrConsumed proceeds on any code except
            // -999, and Remain without it proceeds only on 0. Example: Remain, mIsErrConsumed
            // true, code 3 goes on to consume; Purchase with code 3 falls to the error branch.
            if ((mVerifyType == VerifyType.Purchase && resultCode == 0) ||
                    (mVerifyType == VerifyType.Remain && (
                            (mIsErrConsumed && resultCode != -999) ||
                                    (!mIsErrConsumed && resultCode == 0)))) {
                try {
                    ConsumeData consumeData = new ConsumeData(mVerifyType == VerifyType.Purchase, response);
                    if(mVerifyType == VerifyType.Remain && !mIsErrConsumed && resultCode == 0) {
                        // only the transactions with these result codes get consumed
                        List<Purchase> consumeList = new ArrayList<Purchase>();
                        List<ConsumeData.Result> results = consumeData.getResults();
                        for (ConsumeData.Result result : results) {
                            // Results 0, 2, 4 and 5 become minimal PurchaseImpl objects carrying
                            // only the transaction id, and that list replaces what ConsumeData
                            // parsed.
                            switch (result.result) {
                                case 0:
                                case 2:
                                case 4:
                                case 5: {
                                    PurchaseImpl purchase = new PurchaseImpl();
                                    purchase.setTransactionId(result.transactionId);
                                    consumeList.add(purchase);
                                }
                                break;
                            }
                        }
                        consumeData.setConsumeData(consumeList);
                    }
                    if(consumeData.getConsumeData().size() > 0) {
                        // The consume call is moved onto the activity's UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IAP.consumeItems(mActivity, consumeData, consumeListener);
                            }
                        });
                    } else {
                        // With nothing to consume, Purchase reports the first server result if one
                        // exists and otherwise BILL_VERIFY_ERROR's code, while Remain always
                        // reports BILL_VERIFY_ERROR's code.
                        int result = IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse();
                        if(mVerifyType == VerifyType.Purchase) {
                            List<ConsumeData.Result> consumeResult = consumeData.getResults();
                            if(consumeResult != null && consumeResult.size() > 0) {
                                result = consumeResult.get(0).result;
                            }
                        }
                        if(payCallback != null)
                            payCallback.onPay(new IAPResult(result, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if(payCallback != null)
                        payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
                }
            } else {
                // A rejected verification passes the proxy's code with the verify error message.
                if(payCallback != null)
                    payCallback.onPay(new IAPResult(resultCode, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()), null);
            }
        }
    };

    /**
     * Set before each sendVerify so onVerify knows which acceptance rule applies.
     */
    private enum VerifyType {
        Purchase,
        Remain
    }
}
