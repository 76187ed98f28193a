// Stands in for the billing proxy that PayTransaction talks to: POST /v{n}/regist registers a
// transaction for an item, POST /v{n}/verify checks store purchases against it.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing proxy on http://127.0.0.1:18082. Regist answers a new transaction ID for the requested
 * item; verify answers each listed transaction as paid only when a test marked it paid.
 */
public final class BillingProxyServer {
    public static final int PORT = 18082;

    /** resCode of a verify reply, and result of a transaction in it, when not paid. */
    public static final int RES_UNPAID = 1;

    private static HttpServer server;

    private static long transactionCounter = 100000000L;
    private static String lastTransactionId = null;
    private static final Set<String> paid = new HashSet<String>();
    private static final List<Map<String, String>> registRequests = new ArrayList<Map<String, String>>();
    private static final List<Map<String, String>> verifyRequests = new ArrayList<Map<String, String>>();
    private static Integer nextRegistResCode = null;
    private static String nextRegistBody = null;

    private BillingProxyServer() {
    }

    /**
     * Starts the server once; later calls do nothing.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        server = ServerSupport.create(PORT);
        ServerSupport.serve(server, "/", BillingProxyServer::handle, "BillingProxyServer");
    }

    /**
     * Marks a transaction paid, so verify answers result 0 for it.
     */
    public static synchronized void markPaid(String transactionId) {
        paid.add(transactionId);
    }

    /**
     * The ID of the transaction the last successful regist created, or null when none has been.
     */
    public static synchronized String lastTransactionId() {
        return lastTransactionId;
    }

    /**
     * The next regist answers {"resCode": resCode} and creates no transaction.
     */
    public static synchronized void setRegistResCode(int resCode) {
        nextRegistResCode = resCode;
    }

    /**
     * The next regist answers this body as it is (e.g. text that is not JSON) and creates no
     * transaction.
     */
    public static synchronized void setRegistBody(String body) {
        nextRegistBody = body;
    }

    /**
     * The form fields of each regist request received, oldest first.
     */
    public static synchronized List<Map<String, String>> registRequests() {
        return new ArrayList<Map<String, String>>(registRequests);
    }

    /**
     * The form fields of each verify request received, oldest first.
     */
    public static synchronized List<Map<String, String>> verifyRequests() {
        return new ArrayList<Map<String, String>>(verifyRequests);
    }

    /**
     * Forgets paid marks, the last transaction, received requests and pending reply changes;
     * transaction IDs keep counting up, so an ID is never handed out twice.
     */
    public static synchronized void reset() {
        paid.clear();
        lastTransactionId = null;
        registRequests.clear();
        verifyRequests.clear();
        nextRegistResCode = null;
        nextRegistBody = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/v\\d+/regist")) {
            ServerSupport.answerForm(exchange, BillingProxyServer::regist, 400);
        } else if (path.matches("/v\\d+/verify")) {
            ServerSupport.answerForm(exchange, BillingProxyServer::verify, 400);
        } else {
            ServerSupport.replyStatus(exchange, 404);
            exchange.close();
        }
    }

    /**
     * Null when the request names no item.
     */
    private static synchronized String regist(Map<String, String> form) throws JSONException {
        registRequests.add(form);

        if (nextRegistBody != null) {
            String body = nextRegistBody;
            nextRegistBody = null;
            return body;
        }
        JSONObject reply = new JSONObject();
        if (nextRegistResCode != null) {
            reply.put("resCode", nextRegistResCode.intValue());
            nextRegistResCode = null;
            return reply.toString();
        }

        String itemId = form.get("itemId");
        if (itemId == null || itemId.isEmpty()) {
            return null;
        }
        transactionCounter++;
        lastTransactionId = Long.toString(transactionCounter);
        reply.put("resCode", 0);
        reply.put("transactionId", lastTransactionId);
        reply.put("applicationId", form.get("gameCode"));
        reply.put("productId", itemId);
        return reply.toString();
    }

    /**
     * Null when verifyData is missing or not a JSON array of purchases.
     */
    private static synchronized String verify(Map<String, String> form) throws JSONException {
        verifyRequests.add(form);

        String verifyData = form.get("verifyData");
        if (verifyData == null) {
            return null;
        }
        JSONArray purchases;
        try {
            purchases = new JSONArray(verifyData);
        } catch (JSONException e) {
            return null;
        }

        int resCode = 0;
        JSONArray results = new JSONArray();
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            if (purchase == null) {
                return null;
            }
            String transactionId = purchase.optString("transactionId");
            int result = paid.contains(transactionId) ? 0 : RES_UNPAID;
            if (result != 0) {
                resCode = RES_UNPAID;
            }
            JSONObject entry = new JSONObject();
            entry.put("transactionId", transactionId);
            entry.put("result", result);
            results.put(entry);
        }

        JSONObject reply = new JSONObject();
        reply.put("resCode", resCode);
        reply.put("results", results);
        return reply.toString();
    }
}
