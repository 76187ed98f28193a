/*
 * Exercises the IAP API as the host game calls it. createIAP picks the store, purchase opens the
 * DummyIAP activity and stores the completed purchase, getRemainTransactions lists stored
 * purchases, and consumeItems removes entries by result. skuList fetches from SkuServer and falls
 * back to a cached list, and billing logs reach LogCollector only while switched on. All four
 * listeners append their arguments to the shared answers list; each helper clears it before its
 * call and reads index 0, so it checks only its own call's answer. start builds the host,
 * recreates the dummy store and empties stored transactions.
 */
package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LogCollector;
import localserver.SkuServer;

import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The billing API as the game calls it, from the activity the host launches, on the DummyIAP store.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    /**
     * One element per listener call, holding that call's arguments with the IAPResult first.
     */
    private final List<Object[]> answers = new ArrayList<Object[]>();

    /**
     * Purchase answers hold the result and the Purchase, which is null when the order is refused.
     */
    private final OnPurchaseListener onPurchase = new OnPurchaseListener() {
        @Override
        public void onPurchase(IAPResult result, Purchase purchase) {
            answers.add(new Object[] { result, purchase });
        }
    };
    private final OnGetRemainTransactionsListener onRemain = new OnGetRemainTransactionsListener() {
        @Override
        public void onGetRemainTransactions(IAPResult result, List<Purchase> list) {
            answers.add(new Object[] { result, list });
        }
    };
    private final OnConsumeItemsListener onConsume = new OnConsumeItemsListener() {
        @Override
        public void onConsumeItems(IAPResult result) {
            answers.add(new Object[] { result });
        }
    };
    private final OnSkuListener onSku = new OnSkuListener() {
        @Override
        public void onSkuList(IAPResult result, List<IAPSku> list) {
            answers.add(new Object[] { result, list });
        }
    };

    /** The host activity, a fresh dummy store and no stored transactions. */
    private Activity start() {
        Activity host = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        // Recreated per test so the dummy store is the current one; createIAP returns true for it.
        assertTrue(IAP.createIAP("dummy", false));
        DataManager.saveTransactions(host, new ArrayList<Purchase>());
        return host;
    }

    /**
     * The transactionId fragment is spliced in raw before applicationId, so callers pass it with
     * its trailing comma, or "" to leave it out. For example, "701" and gem_10 give
     * {"resCode":0,"transactionId":"701","applicationId":"app-7","productId":"gem_10","amount":1200}.
     */
    private static PurchaseData purchaseData(String transactionId, String productId) {
        return new PurchaseData("P-7", "kakao", "{\"resCode\":0," + transactionId
                + "\"applicationId\":\"app-7\",\"productId\":\"" + productId + "\",\"amount\":1200}");
    }

    /** The last answer, after the DummyIAP activity IAP.purchase started (if any) has run. */
    private Object[] buy(Activity host, String transactionId, String productId) {
        answers.clear();
        IAP.purchase(host, purchaseData(transactionId, productId), onPurchase);
        // Null when the order is refused before the store opens; then the answer has already
        // arrived synchronously.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started != null) {
            assertEquals(DummyIAP.class.getName(), started.getComponent().getClassName());
            // Creating the store activity completes the purchase, and the activity finishes
            // itself.
            DummyIAP store = Robolectric.buildActivity(DummyIAP.class, started).create().get();
            assertTrue(store.isFinishing());
        }
        // Exactly one answer per purchase, whether it went through the store or not.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private List<Purchase> remain(Activity host) {
        answers.clear();
        IAP.getRemainTransactions(host, onRemain);
        assertTrue(((IAPResult) answers.get(0)[0]).isSuccess());
        @SuppressWarnings("unchecked")
        List<Purchase> list = (List<Purchase>) answers.get(0)[1];
        // A null list from a successful call is mapped to empty.
        return list == null ? new ArrayList<Purchase>() : list;
    }

    private void consume(Activity host, String results) {
        answers.clear();
        // The results array is wrapped into a server answer with resCode 0; consume requires a
        // successful answer.
        IAP.consumeItems(host, new ConsumeData(true, "{\"resCode\":0,\"results\":" + results + "}"), onConsume);
        assertTrue(((IAPResult) answers.get(0)[0]).isSuccess());
    }

    private Object[] skuList(Activity host, String gameCode) throws Exception {
        answers.clear();
        IAP.skuList(host, new SkuData("dummy", gameCode, "P-7"), onSku);
        // The SKU answer arrives asynchronously, so the helper waits for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answers.size() > 0;
            }
        });
        return answers.get(0);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 250 rounds of 20 ms. Unlike PayFlowTest.idleUntil, it fails with "timed out" when
        // the condition never holds.
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void createIAPAndVersion() {
        assertTrue(IAP.createIAP("dummy", false));
        assertEquals("dummy", IAP.getStoreType());
        // A store type with no implementation gives false and also clears the current store type.
        assertFalse(IAP.createIAP(StoreType.GooglePlay, false));
        assertNull(IAP.getStoreType());
        assertEquals("4.1.2", IAP.getVersion());
    }

    @Test
    public void purchaseIsCompletedByTheDummyStoreAndStored() {
        Activity host = start();
        Object[] answer = buy(host, "\"transactionId\":\"701\",", "gem_10");
        assertTrue(((IAPResult) answer[0]).isSuccess());
        Purchase purchase = (Purchase) answer[1];
        // The string ID "701" comes back as a number; applicationId and productId come from the
        // order JSON, and the platform ID from PurchaseData's first argument.
        assertEquals(701, purchase.getTransactionId());
        assertEquals("gem_10", purchase.getProductId());
        assertEquals("app-7", purchase.getApplicationId());
        assertEquals("dummy", purchase.getStoreType());
        assertEquals("P-7", purchase.getPlatformId());
        assertEquals(701, remain(host).get(0).getTransactionId());

        // resCode 0 without a transaction ID: refused before the store opens, nothing stored.
        answer = buy(host, "", "gem_10");
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), ((IAPResult) answer[0]).getResponse());
        // No Purchase, and the earlier purchase is still the only one stored.
        assertNull(answer[1]);
        assertEquals(1, remain(host).size());
    }

    @Test
    public void refusedOrderAnswersParameterInvalidate() {
        Activity host = start();
        answers.clear();
        // A nonzero resCode is refused before any store screen opens.
        IAP.purchase(host, new PurchaseData("P-7", "kakao", "{\"resCode\":3}"), onPurchase);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(1, answers.size());
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), ((IAPResult) answers.get(0)[0]).getResponse());
        assertNull(answers.get(0)[1]);
        assertEquals(0, remain(host).size());
    }

    @Test
    public void remainingTransactionsAndConsume() {
        Activity host = start();
        buy(host, "\"transactionId\":\"711\",", "gem_10");
        buy(host, "\"transactionId\":\"712\",", "gem_20");
        List<Purchase> list = remain(host);
        assertEquals(2, list.size());
        // Stored purchases keep their purchase order, so the second buy is at index 1.
        assertEquals("gem_20", list.get(1).getProductId());

        // Only results 0 and 2 are consumed when the items count as purchased.
        consume(host, "[{\"transactionId\":\"711\",\"result\":0},{\"transactionId\":\"712\",\"result\":1}]");
        list = remain(host);
        assertEquals(1, list.size());
        // 712 had result 1, so it stays.
        assertEquals(712, list.get(0).getTransactionId());
        // Result 2 consumes as well, leaving nothing.
        consume(host, "[{\"transactionId\":\"712\",\"result\":2}]");
        assertEquals(0, remain(host).size());
    }

    @Test
    public void skuListFromServerThenFromCache() throws Exception {
        Activity host = start();
        SkuServer.start();
        SkuServer.reset();
        SkuServer.addProduct("iaptest-sku", "1001", "gem_10", "Gems", "1.99", "USD", "$");
        // The alert setting is static, so it is switched off again in finally for the other tests.
        IAP.setUseSkuAlert(true);
        try {
            Object[] answer = skuList(host, "iaptest-sku");
            assertTrue(((IAPResult) answer[0]).isSuccess());
            IAPSku sku = ((List<IAPSku>) answer[1]).get(0);
            assertEquals("1001", sku.getItemId());
            assertEquals("gem_10", sku.getProductId());
            assertEquals("Gems", sku.getDispName());
            assertEquals("USD", sku.getCurrencyCd());
            // dispAmount joins the symbol and the price: "$" and "1.99" give "$1.99".
            assertEquals("$1.99", sku.getDispAmount());
            // The request carries the current store type as storeCd and SkuData's player ID as
            // userKey.
            assertEquals("dummy", SkuServer.requests().get(0).get("storeCd"));
            assertEquals("P-7", SkuServer.requests().get(0).get("userKey"));
            // No alert while the server answers.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // The server fails: the cached list answers, and the alert shows.
            SkuServer.setFailing(true);
            answer = skuList(host, "iaptest-sku");
            assertTrue(((IAPResult) answer[0]).isSuccess());
            assertEquals("$1.99", ((List<IAPSku>) answer[1]).get(0).getDispAmount());
            // Answering from the cache shows the alert.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            // Nothing cached for this game: a server error.
            answer = skuList(host, "iaptest-uncached");
            assertEquals(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), ((IAPResult) answer[0]).getResponse());
            // Even on error, the list is empty rather than null.
            assertEquals(0, ((List<IAPSku>) answer[1]).size());
        } finally {
            IAP.setUseSkuAlert(false);
            // Clears the failing switch and the products for later tests.
            SkuServer.reset();
        }
    }

    @Test
    public void billingLogsGoToTheCollectorOnlyWhileOn() throws Exception {
        Activity host = start();
        SkuServer.start();
        LogCollector.start();
        LogCollector.clear();
        // Points log posting at the local collector's port.
        LogManager.setUrl("http://127.0.0.1:" + LogCollector.PORT + "/nmslog");
        IAP.setUseNmsLog(true);
        try {
            remain(host);
            buy(host, "\"transactionId\":\"721\",", "gem_10");
            buy(host, "\"transactionId\":\"722\",", "gem_20");
            remain(host);
            consume(host, "[{\"transactionId\":\"722\",\"result\":0}]");
            skuList(host, "iaptest-log");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Logs are posted asynchronously; six bodies are expected, one per call above.
                    return LogCollector.bodies().size() >= 6;
                }
            });
        } finally {
            // Switched off even on failure; the check after the loop relies on logs being off.
            IAP.setUseNmsLog(false);
        }
        // detail ID: transaction IDs of the entries
        String[] expected = { "22:0", "23:721", "23:722", "22:721,722", "21:722", "20:" };
        List<String> got = new ArrayList<String>();
        for (String body : LogCollector.bodies()) {
            JSONObject log = new JSONObject(body);
            // Every body must carry log ID 500 and, in its first entry, this device's key.
            assertEquals(500, log.getInt("I_LogId"));
            JSONArray entries = log.getJSONArray("I_LogDes");
            assertEquals(SessionImpl.getInstance().getDeviceKey(), entries.getJSONObject(0).getString("nmDeviceKey"));
            // Builds "detailId:id1,id2"; optString yields "" for an entry without a transactionId.
            StringBuilder ids = new StringBuilder(log.getInt("I_LogDetailId") + ":");
            for (int i = 0; i < entries.length(); i++) {
                ids.append(i > 0 ? "," : "").append(entries.getJSONObject(i).optString("transactionId"));
            }
            got.add(ids.toString());
        }
        assertEquals(Arrays.asList(expected), got);

        // Logs off: calls post nothing.
        LogCollector.clear();
        buy(host, "\"transactionId\":\"723\",", "gem_10");
        remain(host);
        // Gives any asynchronous post time to arrive before asserting that none did.
        Thread.sleep(300);
        assertEquals(0, LogCollector.bodies().size());
    }
}
