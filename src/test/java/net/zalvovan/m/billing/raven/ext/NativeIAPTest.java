/*
 * Tests NativeIAP the way Unity calls it. Every call names a game object and a callback method,
 * and the answer arrives later as a UnityPlayer message whose text is JSON. start() launches the
 * host activity, clears the recorded messages, creates a dummy-store IAP and saves an empty
 * transaction list, so each test starts with no pending purchases. received polls the main looper
 * for the answer; purchase also launches the DummyIAP activity that the call started, because that
 * screen completes the purchase. The local SkuServer and LogCollector answer the SKU-list and log
 * calls.
 */
package net.zalvovan.m.billing.raven.ext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import localserver.LogCollector;
import localserver.SkuServer;

import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * NativeIAP called as Unity calls it, from the activity the host launches; each answer is the JSON
 * Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeIAPTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own NativeIAP.
     */
    private final NativeIAP nativeIAP = new NativeIAP();

    private Activity start() {
        Activity host = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        // Cleared after the activity is set up, so only answers to the calls below are recorded.
        UnityPlayer.sentMessages.clear();
        nativeIAP.createIAP("dummy", false, "Shop", "OnCreate");
        // An empty list makes the remaining-transactions answer start at zero purchases.
        DataManager.saveTransactions(host, new ArrayList<Purchase>());
        return host;
    }

    /** The JSON of the last message Unity received, after waiting for it (bounded). */
    private static JSONObject received(String callback) throws Exception {
        // Only the last message is checked, so an answer already followed by another message is
        // not found. Earlier answers to the same callback are not skipped either, which is why
        // start() clears the messages. The bound is 250 rounds of 20 ms.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int last = UnityPlayer.sentMessages.size() - 1;
            if (last >= 0 && UnityPlayer.sentMessages.get(last).method.equals(callback)) {
                // Every call in this class names "Shop" as the game object.
                assertEquals("Shop", UnityPlayer.sentMessages.get(last).gameObject);
                return new JSONObject(UnityPlayer.sentMessages.get(last).message);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Unity got no " + callback);
    }

    private JSONObject purchase(Activity host, long transactionId) throws Exception {
        // The server reply is passed as a JSON string nested in the request; transactionId is text
        // here but is read back as a number.
        String reply = "{\"resCode\":0,\"transactionId\":\"" + transactionId
                + "\",\"applicationId\":\"app-n\",\"productId\":\"gem_5\"}";
        nativeIAP.purchase(host, new JSONObject().put("platformId", "P-9").put("platformCode", "zalvovan")
                .put("serverResponse", reply).toString(), "Shop", "OnPurchase");
        // The purchase call starts DummyIAP, and creating that activity with the same Intent runs
        // the purchase to its answer.
        Intent started = shadowOf(host).getNextStartedActivity();
        Robolectric.buildActivity(DummyIAP.class, started).create();
        return received("OnPurchase");
    }

    private JSONObject remain(Activity host) throws Exception {
        nativeIAP.getRemainTransactions(host, "Shop", "OnRemain");
        return received("OnRemain");
    }

    @Test
    public void createIAPAndVersion() throws Exception {
        start();
        assertEquals("{\"code\":0,\"msg\":\"Success\"}", received("OnCreate").toString());
        nativeIAP.createIAP("onestore", false, "Shop", "OnCreate");
        // Creating with "onestore" instead of "dummy" answers with code 9003.
        assertEquals(9003, received("OnCreate").getInt("code"));
        nativeIAP.getVersion("Shop", "OnVersion");
        JSONObject version = received("OnVersion");
        assertEquals(0, version.getInt("code"));
        assertEquals("4.1.2", version.getString("version"));
    }

    @Test
    public void purchaseRemainAndConsume() throws Exception {
        Activity host = start();
        JSONObject bought = purchase(host, 8801);
        assertEquals(0, bought.getInt("code"));
        // The purchase is a JSON string inside the answer, so it is parsed a second time.
        JSONObject purchase = new JSONObject(bought.getString("purchase"));
        assertEquals(8801, purchase.getLong("transactionId"));
        assertEquals("gem_5", purchase.getString("productId"));
        assertEquals("dummy", purchase.getString("storeType"));

        JSONObject remain = remain(host);
        assertEquals(0, remain.getInt("code"));
        assertEquals(1, remain.getJSONArray("purchases").length());
        assertEquals(8801, remain.getJSONArray("purchases").getJSONObject(0).getLong("transactionId"));

        // The server response is again JSON nested in a string; it reports result 0 for
        // transaction 8801, and after the consume no purchases remain.
        String consume = "{\"isPurchased\":true,\"serverResponse\":"
                + "\"{\\\"resCode\\\":0,\\\"results\\\":[{\\\"transactionId\\\":\\\"8801\\\",\\\"result\\\":0}]}\"}";
        nativeIAP.consumeItems(host, consume, "Shop", "OnConsume");
        assertEquals("{\"code\":0,\"msg\":\"Success\"}", received("OnConsume").toString());
        assertEquals(0, remain(host).getJSONArray("purchases").length());
    }

    @Test
    public void skuList() throws Exception {
        Activity host = start();
        SkuServer.start();
        // Reset before adding, so the list holds only this product; it is reset again at the end
        // for later tests.
        SkuServer.reset();
        SkuServer.addProduct("native-sku", "2001", "gold_1", "Gold", "1000", "KRW", "W");
        nativeIAP.skuList(host, "{\"storeCd\":\"dummy\",\"gameCode\":\"native-sku\",\"kindType\":\"D\",\"source\":\"store\"}",
                "Shop", "OnSku");
        JSONObject answer = received("OnSku");
        assertEquals(0, answer.getInt("code"));
        JSONObject sku = answer.getJSONArray("skulist").getJSONObject(0);
        assertEquals("2001", sku.getString("PRODUCT_NO"));
        assertEquals("gold_1", sku.getString("STORE_PRODUCT_NO"));
        // DISP_AMOUNT joins the symbol "W" and the amount "1000" into "W1000".
        assertEquals("W1000", sku.getString("DISP_AMOUNT"));
        SkuServer.reset();
    }

    @Test
    public void zoneAndLogSwitches() throws Exception {
        Activity host = start();
        LogCollector.start();
        LogCollector.clear();
        // "DEV" comes back as "dev", so the zone name is stored in lower case.
        nativeIAP.setZone("DEV");
        assertEquals("dev", IAP.getZone());
        nativeIAP.setZone("real");
        assertEquals("real", IAP.getZone());
        nativeIAP.setNmsLogUrl("http://127.0.0.1:" + LogCollector.PORT + "/unity");
        nativeIAP.setUseNmsLog(true);
        // The finally block turns logging off again even if the purchase fails, so later tests
        // post nothing to the collector.
        try {
            purchase(host, 8811);
            // Waits up to about 5 s for a posted body; if none arrives, the get(0) below throws.
            for (int i = 0; i < 250 && LogCollector.bodies().isEmpty(); i++) {
                Thread.sleep(20);
            }
        } finally {
            nativeIAP.setUseNmsLog(false);
        }
        JSONObject log = new JSONObject(LogCollector.bodies().get(0));
        // The first body is log detail 23, carrying the transaction 8811 from the purchase above.
        assertEquals(23, log.getInt("I_LogDetailId"));
        assertEquals(8811, log.getJSONArray("I_LogDes").getJSONObject(0).getLong("transactionId"));
    }
}
