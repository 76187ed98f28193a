/*
 * Bridges string-based calls from a Unity game to the static IAP entry points and reports each
 * outcome back through UnityPlayer.UnitySendMessage as a JSON string. Each request method takes
 * the name of a Unity game object and of a callback method, and every reply carries "code" and
 * "msg" from an IAPResult, plus a payload key for version, purchases, SKUs or a single purchase
 * where one applies. Request payloads arrive as strings and are parsed into SkuData, PurchaseData,
 * ConsumeData or TransactionData before the IAP call. Asynchronous operations build and send their
 * reply inside a listener callback. An exception thrown in the outer block of a method is only
 * printed, and no reply is sent for it from here.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>NativeIAP</h1>
 * Used by UNITY
 */
public class NativeIAP extends Activity {

    /**
     * Tag passed to IAP.logIAP for every request and reply logged in this class.
     */
    private final static String TAG = "NativeIAP";

    /**
     * JSON keys of the replies sent to Unity; renaming any of them changes the reply format that
     * the Unity callbacks receive.
     */
    private final static String RES_CODE = "code";
    private final static String RES_MSG = "msg";
    private final static String RES_PURCHASE = "purchase";
    private final static String RES_PURCHASES = "purchases";
    private final static String RES_SKULIST = "skulist";
    private final static String RES_VER = "version";

    /**
     * Creates the IAP instance synchronously and replies at once, with RESPONSE_OK or, when
     * IAP.createIAP returns false, INITIALIZE_FAIL; this reply has no payload key.
     */
    public void createIAP(String storeCode, boolean debugMode, final String objectName, final String callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            int response = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
            String message = IAPResult.IAPResponse.RESPONSE_OK.getMessage();
            boolean isCreate = IAP.createIAP(storeCode, debugMode);

            if (isCreate == false) {
                response = IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
                message = IAPResult.IAPResponse.INITIALIZE_FAIL.getMessage();
            }

            // A JSONException here is only printed, so the reply is still sent, possibly missing
            // keys, down to "{}".
            try {
                jsonObject.put(RES_CODE, response);
                jsonObject.put(RES_MSG, message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IAP.logIAP(TAG, "Android sendmessage : " + jsonObject.toString());

            UnityPlayer.UnitySendMessage(objectName, callback, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies at once with RESPONSE_OK and the IAP.getVersion string under "version"; there is no
     * failure code, and a null version leaves the "version" key out.
     */
    public void getVersion(final String objectName, final String callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            int response = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
            String message = IAPResult.IAPResponse.RESPONSE_OK.getMessage();
            String version = IAP.getVersion();

            try {
                jsonObject.put(RES_CODE, response);
                jsonObject.put(RES_MSG, message);
                jsonObject.put(RES_VER, version);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IAP.logIAP(TAG, "Android sendmessage : " + jsonObject.toString());

            UnityPlayer.UnitySendMessage(objectName, callback, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a listener that turns the transaction list into a JSON array under "purchases",
     * then starts the request; the reply goes out only when IAP invokes the listener.
     */
    public void getRemainTransactions(final Activity context, final String objectName, final String callback) {
        try {
            OnGetRemainTransactionsListener listener = new OnGetRemainTransactionsListener() {
                @Override
                public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> list) {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    int response = iapResult.getResponse();
                    String message = iapResult.getMessage();

                    // On failure or a null list the array stays empty but is still added by
                    // putOpt, so the reply carries an empty "purchases" array rather than omitting
                    // the key.
                    if (iapResult.isSuccess() && list != null) {
                        for (int i = 0; i < list.size(); ++i) {
                            Purchase purchase = list.get(i);
                            // Null entries are skipped and an entry whose conversion throws is
                            // dropped on its own, so three purchases with the second failing give
                            // an array of two.
                            if (purchase != null) {
                                try {
                                    jsonArray.put(PurchaseImpl.getJSONObject(purchase));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        jsonObject.put(RES_CODE, response);
                        jsonObject.put(RES_MSG, message);

                        IAP.logIAP(TAG, "getRemainTransactions : " + jsonArray.toString());

                        jsonObject.putOpt(RES_PURCHASES, jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObject.toString());

                    UnityPlayer.UnitySendMessage(objectName, callback, jsonObject.toString());
                }
            };

            // Logged before the request is made; the matching reply is logged later from the
            // listener.
            IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s", objectName, callback));

            IAP.getRemainTransactions(context, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * skuStr is parsed by SkuData.getObject before the lookup, and the SKUs come back under
     * "skulist", built the same way as the purchases above.
     */
    public void skuList(final Activity context, String skuStr, final String objectName, final String callback) {
        try {
            OnSkuListener listener = new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult iapResult, List<IAPSku> list) {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    int response = iapResult.getResponse();
                    String message = iapResult.getMessage();

                    // As with purchases, failure still yields an empty "skulist" array, and null
                    // or failing SKUs are left out one by one.
                    if (iapResult.isSuccess() && list != null) {
                        for (int i = 0; i < list.size(); ++i) {
                            IAPSku sku = list.get(i);
                            if (sku != null) {
                                try {
                                    jsonArray.put(IAPSku.getJSONObject(sku));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        jsonObject.put(RES_CODE, response);
                        jsonObject.put(RES_MSG, message);

                        IAP.logIAP(TAG, "skuList : " + jsonArray.toString());

                        jsonObject.putOpt(RES_SKULIST, jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObject.toString());

                    UnityPlayer.UnitySendMessage(objectName, callback, jsonObject.toString());
                }
            };

            IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", skuStr, objectName, callback));

            IAP.skuList(context, SkuData.getObject(skuStr), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with a single purchase, unlike the list methods, and only when the result succeeded.
     */
    public void purchase(Activity context, String purchaseDataStr, final String objectName, final String callback) {
        try {
            OnPurchaseListener listener = new OnPurchaseListener() {
                @Override
                public void onPurchase(IAPResult iapResult, Purchase purchase) {
                    JSONObject jsonObject = new JSONObject();
                    int response = iapResult.getResponse();
                    String message = iapResult.getMessage();

                    try {
                        jsonObject.put(RES_CODE, response);
                        jsonObject.put(RES_MSG, message);

                        // On failure or a null purchase the reply holds only code and msg.
                        if (iapResult.isSuccess() && purchase != null) {

                            IAP.logIAP(TAG, "purchase : " + purchase.toJSONString());

                            // The purchase goes in as the string form of its JSON object, not as a
                            // nested object, so the receiver has to parse "purchase" a second
                            // time.
                            jsonObject.put(RES_PURCHASE, PurchaseImpl.getJSONObject(purchase).toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObject.toString());

                    UnityPlayer.UnitySendMessage(objectName, callback, jsonObject.toString());
                }
            };

            IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", purchaseDataStr, objectName, callback));

            IAP.purchase(context, PurchaseData.getObject(purchaseDataStr), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consume replies carry only code and msg, with no item data.
     */
    public void consumeItems(Activity context, String consumeDataStr, final String objectName, final String callback) {
        try {
            OnConsumeItemsListener listener = new OnConsumeItemsListener() {
                @Override
                public void onConsumeItems(IAPResult iapResult) {
                    JSONObject jsonObject = new JSONObject();
                    int response = iapResult.getResponse();
                    String message = iapResult.getMessage();

                    try {
                        jsonObject.put(RES_CODE, response);
                        jsonObject.put(RES_MSG, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObject.toString());

                    UnityPlayer.UnitySendMessage(objectName, callback, jsonObject.toString());
                }
            };

            IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", consumeDataStr, objectName, callback));

            // If ConsumeData.getObject throws while parsing consumeDataStr, the outer catch prints
            // it and no reply reaches Unity.
            IAP.consumeItems(context, ConsumeData.getObject(consumeDataStr), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses transactionsDataStr into TransactionData and replies with only code and msg once IAP
     * invokes the fraud listener.
     */
    public void antiFraud(Activity context, String transactionsDataStr, final String objectName, final String callback) {
        try {
            OnFraudListener listener = new OnFraudListener() {
                @Override
                public void onFraud(IAPResult iapResult) {
                    JSONObject jsonObject = new JSONObject();
                    int response = iapResult.getResponse();
                    String message = iapResult.getMessage();

                    try {
                        jsonObject.put(RES_CODE, response);
                        jsonObject.put(RES_MSG, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObject.toString());

                    UnityPlayer.UnitySendMessage(objectName, callback, jsonObject.toString());
                }
            };

            IAP.logIAP(TAG, String.format("Android recvmessage : %s, %s, %s", transactionsDataStr, objectName, callback));

            IAP.antiFraud(context, TransactionData.getObject(transactionsDataStr), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the setters below forward one value and send nothing back to Unity; any exception
     * is printed and otherwise ignored.
     */
    public void setZone(String zone) {
        try {
            IAP.setZone(zone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUseNmsLog(boolean use) {
        try {
            IAP.setUseNmsLog(use);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike its neighbours, this setter goes straight to LogManager rather than through IAP.
     */
    public void setNmsLogUrl(String url) {
        try {
            LogManager.setUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUseSkuAlert(boolean use) {
        try {
            IAP.setUseSkuAlert(use);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
