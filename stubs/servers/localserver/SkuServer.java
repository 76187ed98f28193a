// Stands in for the SKU (product list) server that SkuManager asks over HTTPS:
// POST /product/product_list_select.
package localserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SKU server on https://127.0.0.1:18443 with the key of the PKCS12 keystore named by the system
 * property javax.net.ssl.trustStore (default stubs/servers/localhost.p12, password changeit).
 * Answers {"resCode":0,"list":[products]} with the products a test added for the requested
 * gameCode.
 */
public final class SkuServer {
    public static final int PORT = 18443;
    private static final String DEFAULT_KEYSTORE = "stubs/servers/localhost.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    /** Each entry: { gameCode, product JSON text }. */
    private static final List<String[]> products = new ArrayList<String[]>();
    private static final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private static boolean failing = false;

    private SkuServer() {
    }

    /**
     * Starts the server once; later calls do nothing.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", DEFAULT_KEYSTORE))) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("SkuServer cannot start", e);
        }
        ServerSupport.serve(server, "/product/product_list_select", exchange -> ServerSupport.answerForm(exchange, SkuServer::answer, 500), "SkuServer");
    }

    /**
     * Adds a product to the list of gameCode, in the fields IAPSku reads.
     */
    public static synchronized void addProduct(String gameCode, String productNo, String storeProductNo, String name, String amount, String currencyCd, String currencySymbol) {
        try {
            JSONObject product = new JSONObject();
            product.put("PRODUCT_NO", productNo);
            product.put("STORE_PRODUCT_NO", storeProductNo);
            product.put("PRODUCT_NAME", name);
            product.put("AMOUNT", amount);
            product.put("CURRENCY_CD", currencyCd);
            product.put("CURRENCY_SYMBOL", currencySymbol);
            products.add(new String[] { gameCode, product.toString() });
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * While failing, every request is answered with HTTP 500.
     */
    public static synchronized void setFailing(boolean isFailing) {
        failing = isFailing;
    }

    /**
     * The form fields of each product list request received, oldest first.
     */
    public static synchronized List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    /**
     * Forgets products and received requests, and stops failing.
     */
    public static synchronized void reset() {
        products.clear();
        requests.clear();
        failing = false;
    }


    /**
     * Null while failing.
     */
    private static synchronized String answer(Map<String, String> form) throws JSONException {
        requests.add(form);
        if (failing) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (String[] product : products) {
            if (product[0].equals(form.get("gameCode"))) {
                list.put(new JSONObject(product[1]));
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("resCode", 0);
        reply.put("list", list);
        return reply.toString();
    }
}
