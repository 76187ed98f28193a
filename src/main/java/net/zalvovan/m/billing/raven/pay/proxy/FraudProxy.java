/*
 * Opens the refund payment view for a TransactionData and passes its result to an OnFraudListener.
 * launchFraudView rejects incomplete data with PARAMETER_INVALIDATE. Otherwise it tags the
 * transaction with the fraud mode flag, starts a self-pay view against the dev or release front
 * URL with the refund tid prefix, and sends an anti-fraud log.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.FRAUD_FRONT_HOME__DEV;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.FRAUD_FRONT_HOME__REL;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.MODE_FLAG__FRAUD;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.PAY_TID_PREFIX__REFUND;

import android.app.Activity;
import android.content.Context;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy {
    private static final String LOG_TAG = "FraudProxy";

    /**
     * Valid only when game code, platform id, platform code and store type are all non-empty.
     */
    private boolean checkTransactionData(TransactionData transactionData) {
        return !(transactionData == null
                || Utility.isEmpty(transactionData.getGameCode())
                || Utility.isEmpty(transactionData.getPlatformId())
                || Utility.isEmpty(transactionData.getPlatformCode())
                || Utility.isEmpty(transactionData.getStoreType()));
    }

    /**
     * Utility.isDevZone picks the dev or release front URL; every other setting comes from the
     * builder defaults.
     */
    private PayEnvironment getEnvironmentConfig(Context context) {
        String frontUrl;

        if (Utility.isDevZone()) {
            frontUrl = FRAUD_FRONT_HOME__DEV;
        }
        else {
            frontUrl = FRAUD_FRONT_HOME__REL;
        }

        // setup environment.
        return new PayEnvironment.Builder()
                .setFrontUrl(frontUrl)
                .build(context);

    }

    public static FraudProxy newInstance() {
        return new FraudProxy();
    }

    public void launchFraudView(final Activity activity, TransactionData transactionData, final OnFraudListener listener) {
        // The listener may be null; then a rejection, like the later view result, is not delivered
        // anywhere.
        if (!checkTransactionData(transactionData)) {
            if (listener != null) {
                listener.onFraud(new IAPResult(IAPResponse.PARAMETER_INVALIDATE));
            }
            return;
        }

        // set proxy mode flag.
        transactionData.setModeFlag(MODE_FLAG__FRAUD);

        // The anti-fraud log below is sent as soon as startSelfPay returns, regardless of the
        // result later passed to onPay.
        PayView.startSelfPay(activity,
                getEnvironmentConfig(activity),
                transactionData,
                PAY_TID_PREFIX__REFUND,
                new OnPayCallback() {
                    @Override
                    public void onPay(IAPResult iapResult, String paymentSeq) {
                        if (listener != null) {
                            listener.onFraud(iapResult);
                        }
                    }
        });

        // send anti-fraud log message
        LogManager.sendAntiFraudLog(activity, transactionData);
    }
}
