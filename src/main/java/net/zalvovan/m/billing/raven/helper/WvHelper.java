package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import net.zalvovan.m.billing.raven.helper.WvHelperListener.WvHelperResponse;

/**
 * Web view of the pay page: reports the end of each page load as onPaymentFinish (message: the
 * page URL) and a failed load as onPaymentError (message: the failing URL).
 */
public class WvHelper extends WebView {
    private WvHelperListener mListener;

    public WvHelper(Context context) {
        super(context);
    }

    /**
     * Turns JavaScript on; useCache false makes every load skip the cache, and hardwareAccelerated
     * sets hardware acceleration on the activity's window.
     */
    public void init(Activity activity, WvHelperListener listener, boolean useCache, boolean hardwareAccelerated) {
        // Must be set before the client below and onInitialize use it; a null listener fails on
        // the first callback.
        mListener = listener;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE loads everything from the network, ignoring cached copies.
        settings.setCacheMode(useCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);

        if(hardwareAccelerated) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished page, not only the last; the listener tells them apart
                // by url.
                mListener.onPaymentFinish(new WvHelperResponse(0, "page finished"), url);
            }

            // Reached for main-frame errors (the default of the newer overload calls it).
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mListener.onPaymentError(new WvHelperResponse(errorCode, description), failingUrl);
            }
        });

        // Called synchronously at the end of init, with a null message.
        mListener.onInitialize(new WvHelperResponse(0, "initialized"), null);
    }

    public void enableJavascriptInterface(Object bridge, String name) {
        addJavascriptInterface(bridge, name);
    }

    public void purchaseWithGetData(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Parameters are appended in the map's iteration order; Uri.Builder percent-encodes each
        // key and value.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        loadUrl(builder.build().toString());
    }

    /**
     * Calls function(args...) in the page, each argument as a single-quoted string.
     */
    public void execJavaScript(String function, String... args) {
        StringBuilder script = new StringBuilder("javascript:");
        script.append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if(i > 0) {
                script.append(',');
            }
            // Escaping keeps each argument inside its quotes: it's becomes 'it\'s'. A null
            // argument throws.
            script.append('\'').append(escape(args[i])).append('\'');
        }
        script.append(')');
        loadUrl(script.toString());
    }

    private static String escape(String value) {
        // Backslashes go first; done later, they would double the backslashes added for quotes and
        // line breaks.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
