/*
 * Queries the SKU list for a game and store, saves each item's id and display amount as a JSON
 * array in preferences under the caller-chosen storedKey, and reports back through an
 * OnSegmentCallback. The storedKey also names the SkuManagerFactory manager that runs the query: a
 * key it already contains is rejected as busy, and the key is released once the query callback
 * fires or starting it throws. The reply carries storedKey as an extra parameter. No pay
 * environment is used.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__DISP_AMOUNT;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__GAME_CD;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__ITEM_ID;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__PID;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__STORED_KEY;
import static net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants.DEEPLINK_QSTR__STORE_TYPE;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuListSegment extends BaseSegment implements ISegment {
    private static final String LOG_TAG = "SkuListSegment";

    public void execute(final Activity activity,
                        TransactionData transactionData,
                        Uri params,
                        final OnSegmentCallback callback) {
        // Both values are read straight from the raw Uri rather than from the parsed query map.
        final String storedKey = getQueryPatameterValue(params, DEEPLINK_QSTR__STORED_KEY);
        String kind = getQueryPatameterValue(params, "kindType");

        // A key SkuManagerFactory already contains is treated as a query in progress; this request
        // fails with INITIALIZE_FAIL and leaves that key registered.
        if (SkuManagerFactory.containKey(storedKey)) {
            IAP.logIAP(LOG_TAG, "skulist already processing : " + storedKey);
            callback.onSegment(new IAPResult(IAPResponse.INITIALIZE_FAIL), null);
            return;
        }

        try {
            // platformId may be null here, since getTransactionData treats it as optional.
            SkuData skuData = new SkuData(transactionData.getStoreType(),
                                          transactionData.getGameCode(),
                                          transactionData.getPlatformId());
            // kindType falls back to "C" when the link omits it or leaves it empty.
            if (!Utility.isEmpty(kind)) {
                skuData.setKindType(kind);
            }
            else {
                skuData.setKindType("C");
            }

            // The manager for storedKey is released in the callback or in the catch below, so
            // later links with the same key can pass the busy check again.
            SkuManagerFactory.getInstance(activity, storedKey).querySkuList(skuData.toJSONString(), new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult iapResult, List<IAPSku> iapSkus) {
                    // Preferences are written only for a successful, non-empty list; on failure
                    // any earlier stored value is left as it was and the result is still reported.
                    if (iapResult.isSuccess() && iapSkus.size() > 0) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (IAPSku iapSku : iapSkus) {
                                JSONObject jsonObj = new JSONObject();
                                // Each entry uses the deep link's own query names, e.g.
                                // {"productCode": id, "dispAmount": amount}.
                                jsonObj.put(DEEPLINK_QSTR__ITEM_ID, iapSku.getItemId());
                                jsonObj.put(DEEPLINK_QSTR__DISP_AMOUNT, iapSku.getDispAmount());
                                jsonArray.put(jsonObj);
                                IAP.logIAP(LOG_TAG, "" + iapSku.getItemId() + " : " + iapSku.getDispAmount());
                            }

                            if (jsonArray.length() > 0) {
                                PreferencesManager.update(activity, null, storedKey, jsonArray.toString());
                                IAP.logIAP(LOG_TAG, "skulist stored > " + storedKey + " : " + PreferencesManager.read(activity, null, storedKey));
                            }
                        }
                        catch (Exception ex) {
                            // A JSON or preference error is only printed; the query result is
                            // still passed on below.
                            ex.printStackTrace();
                        }
                    }

                    // Every path through this callback puts storedKey into the reply parameters,
                    // whatever the result.
                    Map<String, String> queryMap = new HashMap<>();
                    queryMap.put(DEEPLINK_QSTR__STORED_KEY, storedKey);
                    // Released before calling back, so a link triggered by this reply with the
                    // same key is not treated as busy.
                    SkuManagerFactory.release(storedKey);
                    callback.onSegment(iapResult, queryMap);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();

            SkuManagerFactory.release(storedKey);
            callback.onSegment(new IAPResult(IAPResponse.EXCEPTION_OCCURE), null);
        }
    }

    public PayEnvironment getEnvironmentConfig(Context context) {
        // This segment's execute never reads an environment.
        return null;
    }

    public Map<String, String> getQueryParameters(Uri params) {
       return super.getQueryParameters(params);
    }

    /**
     * Reads the map without copying or removing keys, requires storedKey, and treats playerId as
     * optional. callbackUri is not checked here; without it DeepLinkProxy writes a log line and
     * sends no reply.
     */
    public TransactionData getTransactionData(Map<String, String> queryMap) {
        TransactionData transactionData = null;

        if (queryMap.containsKey(DEEPLINK_QSTR__STORE_TYPE)
            && queryMap.containsKey(DEEPLINK_QSTR__GAME_CD)
            && queryMap.containsKey(DEEPLINK_QSTR__STORED_KEY)) {
            String storeType = queryMap.get(DEEPLINK_QSTR__STORE_TYPE);
            String gameCode = queryMap.get(DEEPLINK_QSTR__GAME_CD);
            String platformId = queryMap.get(DEEPLINK_QSTR__PID);
            String storedKey = queryMap.get(DEEPLINK_QSTR__STORED_KEY);

            if (!Utility.isEmpty(storeType)
                    && !Utility.isEmpty(gameCode)
                    && !Utility.isEmpty(storedKey)) {
                // The two-argument constructor leaves platformId unset unless the link supplies a
                // non-empty one.
                transactionData = new TransactionData(storeType, gameCode);
                if (!Utility.isEmpty(platformId)) {
                    transactionData.setPlatformId(platformId);
                }
            }
        }

        return transactionData;
    }
}
