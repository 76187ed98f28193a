/*
 * An Activity that receives inbound payment deep links and answers with an outbound deep link
 * before finishing. onCreate checks the Intent, SegmentFactory picks a segment by URI host, the
 * segment parses the query into TransactionData and runs, and its callback result goes to
 * sendDeepLink. The reply URI has a scheme built from the game code, an authority and path taken
 * from callbackUri, and the result code, message and any extra parameters as query string.
 * sendDeepLink finishes the Activity whether or not a reply was sent.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_PREFIX__IAP_SCHEME;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_PREFIX__NM_SCHEME;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__CB_URI;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__GAME_CD;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__RESULT;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__RESULT_MSG;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.MODE_FLAG__DEEPLINK;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.factory.SegmentFactory;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class DeepLinkProxy extends Activity {
    private static final String LOG_TAG = "DeepLinkProxy";

    /**
     * Needs a non-null Intent whose lowercased scheme contains the IAP scheme prefix, and data
     * with a non-empty host. This is a substring test, so any scheme containing the prefix passes.
     */
    private boolean checkIntentData(Intent intent) {
        IAP.logIAP(LOG_TAG, "receive uri : " + (intent != null ? intent.getData() : null));

        if (intent == null
                || Utility.isEmpty(intent.getScheme())
                || !intent.getScheme().toLowerCase().contains(DEEPLINK_PREFIX__IAP_SCHEME)
                || intent.getData() == null
                || Utility.isEmpty(intent.getData().getHost())) {
            return false;
        }

        return true;
    }

    private void segmentProcess(final Uri params) {
        // The URI host, e.g. purchase or skulist, selects the segment.
        ISegment segment = SegmentFactory.newInstance(params.getHost());
        if (segment != null) {
            // Final because the asynchronous callback uses it to build the reply after execute has
            // returned.
            final Map<String, String> queryMap = segment.getQueryParameters(params);
            if (queryMap != null) {
                TransactionData transactionData = segment.getTransactionData(queryMap);
                if (transactionData != null) {
                    // set proxy mode flag
                    transactionData.setModeFlag(MODE_FLAG__DEEPLINK);

                    // This Activity is handed to the segment for its UI; it stays open until the
                    // callback reaches sendDeepLink and finish.
                    segment.execute(this, transactionData, params, new OnSegmentCallback() {
                        @Override
                        public void onSegment(IAPResult iapResult, Map<String, String> addParams) {
                            sendDeepLink(queryMap, iapResult, addParams);
                        }
                    });

                    // Returning leaves the reply to the callback. Falling through reports
                    // PARAMETER_INVALIDATE for an unknown host, a null map or missing required
                    // fields.
                    return;
                }
            }
        }

        sendDeepLink(params, new IAPResult(IAPResponse.PARAMETER_INVALIDATE));
    }

    private void sendDeepLink(Uri params, IAPResult iapResult) {
        // Reparses the raw URI, so an error reply can still reach callbackUri when no segment
        // handled the link.
        sendDeepLink(new BaseSegment().getQueryParameters(params), iapResult, null);
    }

    private void sendDeepLink(Map<String, String> queryMap, IAPResult iapResult, Map<String, String> addParams) {
        try {
            // Without both gameCode and callbackUri there is nowhere to reply, so only a log line
            // is written.
            String gameCode = queryMap.get(DEEPLINK_QSTR__GAME_CD);
            String cbUri = queryMap.get(DEEPLINK_QSTR__CB_URI);

            if (!Utility.isEmpty(gameCode) && !Utility.isEmpty(cbUri)) {
                // For gameCode g1 and callbackUri shop/result, the reply gets the NM scheme prefix
                // followed by g1, authority shop and path result.
                Uri.Builder builder = new Uri.Builder()
                        .scheme(DEEPLINK_PREFIX__NM_SCHEME + gameCode);
               builder = setCallbackUri(builder, cbUri);
                builder.appendQueryParameter(DEEPLINK_QSTR__RESULT, Integer.toString(iapResult.getResponse()));
                builder.appendQueryParameter(DEEPLINK_QSTR__RESULT_MSG, iapResult.getMessage());
                // Segment extras, such as SkuListSegment's storedKey, follow resultCode and
                // resultMsg.
                if (addParams != null && addParams.size() > 0) {
                    for (String key : addParams.keySet()) {
                        builder.appendQueryParameter(key, addParams.get(key));
                    }
                }
                Uri cbParams = builder.build();

                IAP.logIAP(LOG_TAG, "sendDeepLink : " + cbParams.toString());

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(cbParams);
                startActivity(intent);
            }
            else {
                IAP.logIAP(LOG_TAG, "sendDeepLink fail : invalid params");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // In finally, so valid replies, invalid parameters and exceptions all close the proxy.
            finish();
        }
    }

    /**
     * Splits at the first slash: "shop/result/done" gives authority "shop" and path "result/done";
     * "/result" sets only the path, "shop/" only the authority, and a value with no slash becomes
     * the whole authority.
     */
    private Uri.Builder setCallbackUri(Uri.Builder builder, String cbUri) {
        if (cbUri.contains("/")) {
            String authority = cbUri.substring(0, cbUri.indexOf('/'));
            String path = cbUri.substring(cbUri.indexOf('/') + 1, cbUri.length());

            if (!Utility.isEmpty(authority)) {
                builder.authority(authority);
            }

            if (!Utility.isEmpty(path)) {
                builder.path(path);
            }
        }
        else {
            builder.authority(cbUri);
        }

        return builder;
    }

    /**
     * Back is ignored, so the user cannot leave while a segment is running; finish in sendDeepLink
     * is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IAP.logIAP(LOG_TAG, "DeepLinkProxy onCreate");

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // An invalid Intent still gets a PARAMETER_INVALIDATE reply if its data carries gameCode
        // and callbackUri.
        if (!checkIntentData(intent)) {
            sendDeepLink(intent.getData(), new IAPResult(IAPResponse.PARAMETER_INVALIDATE));
            return;
        }

        segmentProcess(intent.getData());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IAP.logIAP(LOG_TAG, "DeepLinkProxy onDestroy");
    }
}
