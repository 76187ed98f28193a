/*
 * Runs a purchase requested through a deep link and reports the outcome through an
 * OnSegmentCallback. A static busy flag and progress dialog, changed only under class-level
 * locking, allow one purchase at a time across all instances. execute claims the flag before
 * starting the pay flow, and each completion path releases it before calling back.
 * getTransactionData turns the link's query map into TransactionData. On a bill verification error
 * the remain flow is tried once before a result is reported.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__CB_URI;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__GAME_CD;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__ITEM_ID;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__PID;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__RESERVED;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__STORE_TYPE;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__WID;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.PAY_TID_PREFIX__DEEPLINK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PurchaseSegment extends BaseSegment implements ISegment {
    private static final String LOG_TAG = "PurchaseSegment";

    /**
     * Static, so the one-at-a-time rule holds across every PurchaseSegment instance; it is read
     * and written only inside the synchronized static methods.
     */
    private static boolean mInProgress = false;
    /**
     * Static so that flagEndProgress can dismiss it without an instance.
     */
    private static ProgressDialog mLoading;

    private Activity mActivity;

    /**
     * Tolerates a null dialog, as when showing it threw before mLoading was assigned.
     */
    private static synchronized void flagEndProgress() {
        mInProgress = false;
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    /**
     * Returns false with no side effects while a purchase is running. Otherwise the flag is set
     * first, so if greying the activity or showing the dialog throws, the exception is only
     * printed and true is still returned with the flag held.
     */
    private static synchronized boolean flagStartProgress(Activity activity) {
        if (mInProgress) {
            return false;
        }
        mInProgress = true;

        try {
            Utility.setActivityBackgroundColor(activity, Color.LTGRAY);

            mLoading = new ProgressDialog(activity);
            mLoading.setTitle(null);
            mLoading.setMessage("Loading...");
            mLoading.setIndeterminate(true);
            mLoading.setCancelable(false);
            mLoading.show();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    public void execute(final Activity activity,
                        final TransactionData transactionData,
                        final Uri params,
                        final OnSegmentCallback callback) {
        // start loading.
        if (!flagStartProgress(activity)) {
            // A rejected start reports INITIALIZE_FAIL and leaves the running purchase's flag and
            // dialog untouched.
            callback.onSegment(
                    new IAPResult(IAPResponse.INITIALIZE_FAIL.getResponse(), "still in progress some request.")
                    , null);
            return;
        }

        try {
            mActivity = activity;

            // A new environment and transaction are built per call; the callback below may fire
            // after execute has returned.
            final PayTransaction payTransaction = PayTransaction.newInstance(getEnvironmentConfig(activity));
            payTransaction.startPayFlow(activity, transactionData, new OnPayCallback() {
                @Override
                public void onPay(final IAPResult iapResult, String paymentSeq) {
                    // on a bill verify error, retry through the remain flow with the deeplink tid prefix '6'.
                    if (iapResult.getResponse() == IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                        // The remain flow runs on its own PayTransaction, using the deep link tid
                        // prefix.
                        final PayTransaction payTransaction = PayTransaction.newInstance(getEnvironmentConfig(activity));
                        payTransaction.startRemainFlow(activity, transactionData, PAY_TID_PREFIX__DEEPLINK, false, new OnPayCallback() {
                            @Override
                            public void onPay(IAPResult remainResult, String remainSeq) {
                                // Released before the result is inspected, so a throwing parse
                                // below cannot leave the flag set.
                                flagEndProgress();

                                try {
                                    // The remain result wins only when it succeeded and its
                                    // sequence parses to a positive integer: "12" qualifies, while
                                    // "0", an empty value, or a non-numeric one (which throws and
                                    // is caught) fall through.
                                    if (remainResult.isSuccess() && !Utility.isEmpty(remainSeq) && Integer.parseInt(remainSeq) > 0) {
                                        callback.onSegment(remainResult, null);
                                        return;
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Otherwise the caller gets the original BILL_VERIFY_ERROR result
                                // rather than the remain flow's.
                                callback.onSegment(iapResult, null);
                            }
                        });
                    }
                    else {
                        flagEndProgress();

                        callback.onSegment(iapResult, null);
                    }
                }
            });
        }
        catch (Exception ex) {
            // A synchronous failure while starting the pay flow must release the flag here, or
            // every later purchase link would be rejected as still in progress.
            ex.printStackTrace();

            // end loading.
            flagEndProgress();

            callback.onSegment(new IAPResult(IAPResponse.EXCEPTION_OCCURE), null);
        }
    }

    /**
     * Uses the builder defaults with no front URL override.
     */
    public PayEnvironment getEnvironmentConfig(Context context) {
        // setup environment.
        return new PayEnvironment.Builder().build(context);
    }

    public Map<String, String> getQueryParameters(Uri params) {
       return super.getQueryParameters(params);
    }

    /**
     * Null means a required key was missing or empty.
     */
    public TransactionData getTransactionData(Map<String, String> queryMap) {
        TransactionData transactionData = null;

        // Works on a copy because the keys are removed below, while DeepLinkProxy later reads
        // gameCode and callbackUri from the caller's map to build the reply.
        queryMap = new HashMap<String, String>(queryMap);
        // storeType, gameCode, productCode, playerId and callbackUri must be present and
        // non-empty; worldId is optional.
        if (queryMap.containsKey(DEEPLINK_QSTR__STORE_TYPE)
            && queryMap.containsKey(DEEPLINK_QSTR__GAME_CD)
            && queryMap.containsKey(DEEPLINK_QSTR__ITEM_ID)
            && queryMap.containsKey(DEEPLINK_QSTR__PID)
            && queryMap.containsKey(DEEPLINK_QSTR__CB_URI)) {
            // Removing the known keys leaves only unrecognised parameters in the copy.
            String storeType = queryMap.remove(DEEPLINK_QSTR__STORE_TYPE);
            String gameCode = queryMap.remove(DEEPLINK_QSTR__GAME_CD);
            String itemId = queryMap.remove(DEEPLINK_QSTR__ITEM_ID);
            String platformId = queryMap.remove(DEEPLINK_QSTR__PID);
            String callbackUri = queryMap.remove(DEEPLINK_QSTR__CB_URI);
            String worldId = queryMap.remove(DEEPLINK_QSTR__WID);
            if (!Utility.isEmpty(storeType)
                    && !Utility.isEmpty(gameCode)
                    && !Utility.isEmpty(itemId)
                    && !Utility.isEmpty(platformId)
                    && !Utility.isEmpty(callbackUri)) {
                transactionData = new TransactionData(storeType, gameCode, platformId);
                transactionData.setItemId(itemId);
                if (!Utility.isEmpty(worldId)) {
                    transactionData.setWorldId(worldId);
                }
                // Leftovers are packed into one JSON value under reserved: a link carrying the
                // five required keys plus foo=1 ends up with only foo in that JSON.
                if (queryMap.size() > 0) {
                    transactionData.addParam(DEEPLINK_QSTR__RESERVED, getJsonParameters(queryMap));
                }
            }
        }

        return transactionData;
    }
}
