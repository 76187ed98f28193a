/*
 * Drives PayTransaction's pay and remain flows end to end under Robolectric. Each test starts a
 * flow and plays the DummyIAP screen the flow launches through buyInStore. It then idles the main
 * looper with idleUntil until its Answer callback is filled, and checks the callback code and
 * message, the transactions DataManager keeps, and the regist and verify requests
 * BillingProxyServer recorded. setUp resets the proxy, empties the stored transactions and
 * releases the static remain flag before each test. The remain-flow tests also call finalize after
 * each flow so that a later flow can take the flag. idleUntil and buyInStore are public static so
 * that ProxyTest reuses them.
 */
package net.zalvovan.m.billing.raven.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.BillingProxyServer;

import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pay flow and remain flow of PayTransaction against the billing proxy stand-in, with the local
 * DummyIAP store.
 */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
    /**
     * Host activity built in setUp; it is both the context DataManager reads and writes and the
     * activity the store screen is started from.
     */
    private Activity activity;
    /**
     * One environment from the default builder, shared by every PayTransaction created in a test.
     */
    private PayEnvironment env;

    /** Keeps the answer of one flow. */
    static class Answer implements OnPayCallback {
        /**
         * result stays null until onPay runs, and the idleUntil conditions below wait on exactly
         * that.
         */
        IAPResult result;
        String payLoad;
        int calls;

        @Override
        public void onPay(IAPResult result, String payLoad) {
            this.result = result;
            this.payLoad = payLoad;
            calls++;
        }
    }

    @Before
    public void setUp() {
        BillingProxyServer.start();
        // Reset before each test, so the request lists read at index 0 and the request counts
        // below only see this test's traffic.
        BillingProxyServer.reset();
        // setup() runs the full lifecycle up to resumed, as a launched host would be.
        activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        // An empty list, so remaining() starts each test with no purchases.
        DataManager.saveTransactions(activity, new ArrayList<Purchase>());
        env = new PayEnvironment.Builder().build(activity);
        // the remain flag is static; release what an earlier flow may still hold, as PayView does
        PayTransaction.newInstance(env).finalize();
    }

    /** Idles only while not done: started activities are taken newest first, so none may follow. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep, a few seconds in all. On timeout it returns
        // silently, and the next assertion fails instead, for example by dereferencing a
        // still-null answer.result.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // idle runs the tasks posted to the main looper; the sleep gives work running off that
            // looper time to progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Plays the DummyIAP store screen the flow starts from activity; paid marks it at the proxy. */
    public static long buyInStore(Activity from, boolean paid) throws InterruptedException {
        // peek leaves the intent in place, so the get on the next line still takes the one just
        // started.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DummyIAP.class.getName(), intent.getComponent().getClassName());
        // The mark goes in before the store activity is created, so the proxy already holds it
        // when the flow continues to verification.
        if (paid) {
            BillingProxyServer.markPaid(BillingProxyServer.lastTransactionId());
        }
        // Creating the activity is enough; IAPTest checks that DummyIAP is already finishing after
        // create.
        Robolectric.buildActivity(DummyIAP.class, intent).create();
        // The proxy's latest transaction ID is parsed as a long, so a non-numeric ID would throw
        // here.
        return Long.parseLong(BillingProxyServer.lastTransactionId());
    }

    /**
     * loadTransactions may give null, which is mapped to an empty list so isEmpty and size can be
     * called.
     */
    private List<Purchase> remaining() {
        List<Purchase> list = DataManager.loadTransactions(activity);
        return list == null ? new ArrayList<Purchase>() : list;
    }

    /**
     * Only the store type varies; game "G1", player "P1" and item "gem10" match what store() saves
     * and what the regist assertions read.
     */
    private static TransactionData transaction(String storeType) {
        TransactionData data = new TransactionData(storeType, "G1", "P1");
        data.setItemId("gem10");
        return data;
    }

    @Test
    public void payFlowPaidIsConsumed() throws Exception {
        Answer answer = new Answer();
        PayTransaction.newInstance(env).startPayFlow(activity, transaction("dummy"), answer);
        long tid = buyInStore(activity, true);
        idleUntil(() -> answer.result != null);

        // 0 is success. The paid purchase has been consumed, so nothing remains stored.
        assertEquals(0, answer.result.getResponse());
        assertTrue(remaining().isEmpty());
        assertEquals("gem10", BillingProxyServer.registRequests().get(0).get("itemId"));
        // The verify payload carries the store's transaction ID as text, e.g. a tid of 5001 must
        // appear as "5001" inside verifyData.
        assertTrue(BillingProxyServer.verifyRequests().get(0).get("verifyData").contains(Long.toString(tid)));
    }

    @Test
    public void payFlowFailures() throws Exception {
        // unpaid: the proxy's code with the verify error message, and the purchase stays
        Answer unpaid = new Answer();
        PayTransaction.newInstance(env).startPayFlow(activity, transaction("dummy"), unpaid);
        long tid = buyInStore(activity, false);
        idleUntil(() -> unpaid.result != null);
        assertEquals(BillingProxyServer.RES_UNPAID, unpaid.result.getResponse());
        assertEquals(IAPResponse.BILL_VERIFY_ERROR.getMessage(), unpaid.result.getMessage());
        // The unpaid purchase stays stored under the ID the proxy handed out for it.
        assertEquals(tid, remaining().get(0).getTransactionId());

        // regist refused, or answered with no readable resCode: that code, regist error message
        BillingProxyServer.setRegistResCode(7);
        Answer refused = new Answer();
        PayTransaction.newInstance(env).startPayFlow(activity, transaction("dummy"), refused);
        idleUntil(() -> refused.result != null);
        assertEquals(7, refused.result.getResponse());
        assertEquals(IAPResponse.BILL_REGIST_ERROR.getMessage(), refused.result.getMessage());

        BillingProxyServer.setRegistBody("maintenance");
        Answer none = new Answer();
        PayTransaction.newInstance(env).startPayFlow(activity, transaction("dummy"), none);
        idleUntil(() -> none.result != null);
        // The body "maintenance" carries no readable resCode, and the flow reports -999 with the
        // regist error message.
        assertEquals(-999, none.result.getResponse());
        assertEquals(IAPResponse.BILL_REGIST_ERROR.getMessage(), none.result.getMessage());
        // Started activities are taken newest first, and buyInStore already took the unpaid flow's
        // store screen; null here means neither refused regist opened the store.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a store this code holds no implementation for
        Answer noStore = new Answer();
        PayTransaction.newInstance(env).startPayFlow(activity, transaction("GooglePlay"), noStore);
        // No idling is needed: a store type without an implementation answers synchronously,
        // inside startPayFlow.
        assertEquals(IAPResponse.INITIALIZE_FAIL.getResponse(), noStore.result.getResponse());
        // Three regists: the unpaid, the refused and the unreadable one. The store-less flow sent
        // none.
        assertEquals(3, BillingProxyServer.registRequests().size());
    }

    /**
     * Saves one dummy-store purchase per ID, appended in the order given, all for game G1 and item
     * gem10.
     */
    private void store(long... ids) {
        for (long id : ids) {
            DataManager.saveTransaction(activity, new PurchaseImpl("dummy", "G1", id, "gem10", "pkg"));
        }
    }

    @Test
    public void remainFlowVerifiesAndConsumesByPrefix() throws Exception {
        // a collected PayTransaction releases the static flag: collect stale ones before the check
        System.gc();
        System.runFinalization();
        // 5001 and 6001 differ in their first digit, so a prefix character can select one of them.
        store(5001L, 6001L);
        BillingProxyServer.markPaid("5001");
        Answer first = new Answer();
        Answer second = new Answer();
        PayTransaction running = PayTransaction.newInstance(env);
        running.startRemainFlow(activity, transaction("dummy"), '5', first);
        // The first flow still holds the static flag, so this second flow is refused at once with
        // INITIALIZE_FAIL.
        PayTransaction.newInstance(env).startRemainFlow(activity, transaction("dummy"), '0', second);
        assertEquals(IAPResponse.INITIALIZE_FAIL.getResponse(), second.result.getResponse());

        idleUntil(() -> first.result != null);
        assertEquals(0, first.result.getResponse());
        assertTrue(remaining().isEmpty());
        // A single verify request: only 5001 starts with '5'.
        assertEquals(1, BillingProxyServer.verifyRequests().size());
        running.finalize();
    }

    @Test
    public void remainFlowRules() throws Exception {
        store(5001L, 6001L);
        // no remaining ID starts with the prefix: nothing is verified, "0" comes back
        Answer none = new Answer();
        PayTransaction flow = PayTransaction.newInstance(env);
        // '7' matches neither stored ID, so the answer comes synchronously with payload "0" and
        // both purchases stay.
        flow.startRemainFlow(activity, transaction("dummy"), '7', none);
        assertEquals(0, none.result.getResponse());
        assertEquals("0", none.payLoad);
        assertEquals(2, remaining().size());
        flow.finalize();

        // without consuming on errors, an unpaid one fails verification and all stay
        BillingProxyServer.markPaid("5001");
        Answer strict = new Answer();
        flow = PayTransaction.newInstance(env);
        // The false argument turns off consuming on errors. With prefix '0' both IDs are verified,
        // and 6001 is not yet paid.
        flow.startRemainFlow(activity, transaction("dummy"), '0', false, strict);
        idleUntil(() -> strict.result != null);
        assertEquals(BillingProxyServer.RES_UNPAID, strict.result.getResponse());
        // Both stay, including the already paid 5001, because the flow failed as a whole.
        assertEquals(2, remaining().size());
        flow.finalize();

        // ... and once all are paid, '0' takes all and consumes them
        BillingProxyServer.markPaid("6001");
        Answer paid = new Answer();
        flow = PayTransaction.newInstance(env);
        flow.startRemainFlow(activity, transaction("dummy"), '0', false, paid);
        idleUntil(() -> paid.result != null);
        assertEquals(0, paid.result.getResponse());
        assertTrue(remaining().isEmpty());
        // Remain flows only verify and never regist, and setUp's reset keeps the count at zero.
        assertEquals(0, BillingProxyServer.registRequests().size());
        flow.finalize();
    }
}
