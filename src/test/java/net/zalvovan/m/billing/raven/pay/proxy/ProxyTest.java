/*
 * Checks two entry points beside the pay flow. IAP.antiFraud opens PayView, a WebView page whose
 * "IAP" script bridge requests payment and closes the view. DeepLinkProxy is the activity that
 * nmiap purchase and skulist links resolve to; it answers the game with a VIEW intent to an
 * nm-plus-game-code URI. Tests reach the bridge through the WebView's registered JavaScript
 * interface, play the store screen with PayFlowTest.buyInStore and wait with idleUntil. setUp
 * resets the proxy, sets the zone and clears stored transactions, so regist counts and stored
 * lists start empty.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import static net.zalvovan.m.billing.raven.pay.PayFlowTest.buyInStore;
import static net.zalvovan.m.billing.raven.pay.PayFlowTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import localserver.BillingProxyServer;
import localserver.SkuServer;

import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.ext.NativeIAP;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Anti-fraud (PayView and its "IAP" script bridge) and the nmiap deep links (purchase, skulist).
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    /**
     * Launcher activity; antiFraud starts PayView from it, and deep links are resolved against its
     * package manager.
     */
    private Activity host;
    /**
     * A one-element array, so the lambda can store the antiFraud result. It stays null until
     * PayView reports, which happens on close.
     */
    private final IAPResult[] fraud = new IAPResult[1];

    @Before
    public void setUp() {
        BillingProxyServer.start();
        BillingProxyServer.reset();
        // The zone is set before any IAP call in a test.
        IAP.setZone("real");
        host = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        DataManager.saveTransactions(host, new ArrayList<Purchase>());
    }

    /** IAP.antiFraud, then the PayView it starts, built as the system would. */
    private ActivityController<PayView> openFraudView() {
        IAP.antiFraud(host, new TransactionData("dummy", "G1", "P1"), result -> fraud[0] = result);
        // Takes the intent antiFraud started. setup() runs PayView through resume, which loads the
        // page checked below.
        return Robolectric.buildActivity(PayView.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private static WebView webOf(PayView view) throws Exception {
        // Reads the private field "mHelper" reflectively; the test breaks if that field is renamed
        // or stops holding the WebView.
        Field field = PayView.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        return (WebView) field.get(view);
    }

    /** The page calls requestPay through the bridge; returns what the SDK answered the page. */
    private static String pay(PayView view, boolean paid) throws Exception {
        // The call below stands in for the page invoking requestPay with item "gem10" and fraud ID
        // "F-1".
        ShadowWebView web = shadowOf(webOf(view));
        ((PayView.PaymentBridge) web.getJavascriptInterface("IAP")).requestPay("gem10", "F-1");
        buyInStore(view, paid);
        // The SDK replies to the page by loading a javascript: URL, so the test waits for one.
        idleUntil(() -> web.getLastLoadedUrl().startsWith("javascript:"));
        return web.getLastLoadedUrl();
    }

    private static void close(ActivityController<PayView> controller) throws Exception {
        ((PayView.PaymentBridge) shadowOf(webOf(controller.get())).getJavascriptInterface("IAP")).closeView();
        // closeView finishes the view asynchronously, so the test waits for isFinishing before
        // destroying it.
        idleUntil(() -> controller.get().isFinishing());
        // closed through closeView, so destroying it does not end the process
        controller.destroy();
    }

    @Test
    public void antiFraudOpensPayViewWhosePagePays() throws Exception {
        ActivityController<PayView> controller = openFraudView();
        PayView view = controller.get();
        WebView web = webOf(view);
        String url = shadowOf(web).getLastLoadedUrl();
        Uri page = Uri.parse(url);
        // The page is FRAUD_FRONT_HOME__REL followed by a query built from the TransactionData and
        // fixed device values.
        assertTrue(url, url.startsWith(ProxyConstants.FRAUD_FRONT_HOME__REL + "?"));
        assertEquals("G1", page.getQueryParameter("gameCd"));
        assertEquals("P1", page.getQueryParameter("userAccount"));
        assertEquals("dummy", page.getQueryParameter("storeType"));
        assertEquals("AOS", page.getQueryParameter("osCd"));
        assertEquals("P", page.getQueryParameter("orientaion"));
        assertNotNull(page.getQueryParameter("languageCd"));
        // Once the page reports finished, the WebView is attached to a parent view.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertNotNull(web.getParent());

        view.onBackPressed();
        // Back does not close the view; only the bridge's closeView does.
        assertFalse(view.isFinishing());

        // A paid purchase answers 'SDK.PS' and echoes the fraud ID.
        assertEquals("javascript:responsePay('SDK.PS','F-1')", pay(view, true));
        Map<String, String> regist = BillingProxyServer.registRequests().get(0);
        // Regist carries mode "FR" and the page's fraud ID.
        assertEquals("FR", regist.get("modeFlag"));
        assertEquals("F-1", regist.get("fraudTid"));
        // The paid purchase is consumed, and the callback waits until the view closes.
        assertTrue(DataManager.loadTransactions(host).isEmpty());
        assertNull(fraud[0]);

        close(controller);
        assertEquals(IAPResponse.RESPONSE_OK.getResponse(), fraud[0].getResponse());
    }

    @Test
    public void antiFraudRefusalsAndUnpaidPage() throws Exception {
        IAP.antiFraud(host, new TransactionData("dummy", "", "P1"), result -> fraud[0] = result);
        // An empty game code is refused synchronously with PARAMETER_INVALIDATE.
        assertEquals(IAPResponse.PARAMETER_INVALIDATE.getResponse(), fraud[0].getResponse());
        // Cleared so that index 0 below is the NativeIAP answer.
        UnityPlayer.sentMessages.clear();
        new NativeIAP().antiFraud(host, "{\"StoreCD\":\"dummy\",\"gameCode\":\"G1\",\"platformId\":\"P1\"}", "Shop", "onFraud");
        // NativeIAP, fed this JSON, reports PARAMETER_INVALIDATE as the code in the message it
        // sends back.
        assertTrue(UnityPlayer.sentMessages.get(0).message.contains("\"code\":" + IAPResponse.PARAMETER_INVALIDATE.getResponse()));
        // Neither refusal started a PayView.
        assertNull(shadowOf(host).getNextStartedActivity());

        fraud[0] = null;
        ActivityController<PayView> controller = openFraudView();
        // Unpaid answers 'SDK.PF', and the purchase stays stored.
        assertEquals("javascript:responsePay('SDK.PF','F-1')", pay(controller.get(), false));
        assertEquals(1, DataManager.loadTransactions(host).size());
        close(controller);
        // Closing reports RESPONSE_OK even after the failed payment.
        assertEquals(IAPResponse.RESPONSE_OK.getResponse(), fraud[0].getResponse());
    }

    /**
     * The activity the manifest resolves the link to, only created: the later lifecycle steps
     * idle the main looper, which could end the flow before the test looks.
     */
    private ActivityController<DeepLinkProxy> link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Asserts the manifest routes the link to DeepLinkProxy before building it from the same
        // intent.
        assertEquals(DeepLinkProxy.class.getName(), host.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(DeepLinkProxy.class, intent).create();
    }

    /** The VIEW intent the proxy sent back to the game. */
    private static Uri answer(ActivityController<DeepLinkProxy> proxy) throws Exception {
        // The proxy sends its answer as a started VIEW intent and finishes itself.
        idleUntil(() -> shadowOf(proxy.get()).peekNextStartedActivity() != null);
        Intent back = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertTrue(proxy.get().isFinishing());
        return back.getData();
    }

    /**
     * Base purchase link without productCode; tests append the product and any extra parameters.
     */
    private static final String PURCHASE = "nmiap://purchase?storeType=dummy&gameCode=G1&playerId=P1&callbackUri=shop/done";

    @Test
    public void deepLinkPurchaseAnswersTheGame() throws Exception {
        ActivityController<DeepLinkProxy> proxy = link(PURCHASE + "&productCode=gem10&event=spring");
        buyInStore(proxy.get(), true);
        assertEquals("nmG1://shop/done?resultCode=0&resultMsg=Success", answer(proxy).toString());
        Map<String, String> regist = BillingProxyServer.registRequests().get(0);
        assertEquals("DL", regist.get("modeFlag"));
        // The extra event parameter arrives in regist's reserved field as JSON.
        assertEquals("{\"event\":\"spring\"}", regist.get("reserved"));
    }

    @Test
    public void deepLinkPurchaseRefusals() throws Exception {
        Uri invalid = answer(link(PURCHASE));
        // Without productCode the proxy answers at once with 9002 and "Invalid parameter", without
        // opening the store.
        assertEquals("nmG1://shop/done?resultCode=9002&resultMsg=Invalid%20parameter", invalid.toString());

        ActivityController<DeepLinkProxy> first = link(PURCHASE + "&productCode=gem10");
        // The first link's purchase is still open, so a second link is refused as busy with
        // INITIALIZE_FAIL.
        Uri busy = answer(link(PURCHASE + "&productCode=gem20"));
        assertEquals(Integer.toString(IAPResponse.INITIALIZE_FAIL.getResponse()), busy.getQueryParameter("resultCode"));
        buyInStore(first.get(), false);
        Uri unpaid = answer(first);
        assertEquals(Integer.toString(BillingProxyServer.RES_UNPAID), unpaid.getQueryParameter("resultCode"));
        assertEquals(IAPResponse.BILL_VERIFY_ERROR.getMessage(), unpaid.getQueryParameter("resultMsg"));
        // Only the first link reached regist.
        assertEquals(1, BillingProxyServer.registRequests().size());
    }

    @Test
    public void deepLinkSkuListIsStoredUnderItsKey() throws Exception {
        SkuServer.start();
        SkuServer.reset();
        // One product for G1: price "1000" and symbol "W" should come back combined as dispAmount
        // "W1000".
        SkuServer.addProduct("G1", "gem10", "store.gem10", "Gem", "1000", "KRW", "W");
        String uri = "nmiap://skulist?storeType=dummy&gameCode=G1&storedKey=K1&callbackUri=shop";
        ActivityController<DeepLinkProxy> first = link(uri);
        // While the first skulist link runs, a second is refused with INITIALIZE_FAIL.
        Uri busy = answer(link(uri));
        assertEquals(Integer.toString(IAPResponse.INITIALIZE_FAIL.getResponse()), busy.getQueryParameter("resultCode"));

        assertEquals("nmG1://shop?resultCode=0&resultMsg=Success&storedKey=K1", answer(first).toString());
        // The list is written to preferences under the storedKey K1, keeping only productCode and
        // dispAmount; the answer URI echoes that key.
        assertEquals("[{\"productCode\":\"gem10\",\"dispAmount\":\"W1000\"}]", PreferencesManager.read(host, null, "K1"));
    }
}
