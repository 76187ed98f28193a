/*
 * Makes one HTTP request with HttpURLConnection and reports the outcome to a NetworkCallback.
 * start form-encodes the map on the caller's thread and queues request on the executor; request is
 * package-private and can also be called directly to run on the caller's thread, as the log post
 * does. request writes the body, turns the status into 0, the HTTP code or -1, and calls the
 * callback after the connection is closed.
 */
package net.zalvovan.m.billing.raven.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.refer.IAP;

/**
 * Sends one HTTP request on the given executor and answers the callback from that thread.
 * HTTPS URLs go through the default trust store.
 */
public class NetworkThread {
    private static final String TAG = "NetworkThread";
    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private NetworkEnvironment env;
    private ThreadPoolExecutor executor;
    private NetworkCallback callback;

    public NetworkThread(NetworkEnvironment env, ThreadPoolExecutor executor, NetworkCallback callback) {
        this.env = env;
        this.executor = executor;
        this.callback = callback;
    }

    /**
     * Posts content form-encoded (UTF-8); a null content gives an empty body.
     */
    public void start(Map<String, String> content) {
        // Encoded before queueing, so changes made to the map afterwards do not reach the request.
        final String body = encodeForm(content);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request(FORM_CONTENT_TYPE, body);
            }
        });
    }

    /**
     * Runs the request on the calling thread and answers the callback from it.
     */
    void request(String contentType, String body) {
        HttpURLConnection connection = null;
        int code;
        String data = null;
        try {
            connection = (HttpURLConnection) new URL(env.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(env.getMethod());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            // body must be non-null; start always passes a string, "" for a null map.
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            int status = connection.getResponseCode();
            // Only 2xx counts as success and only then is the body read; e.g. a 404 gives code 404
            // with data null.
            if(status >= 200 && status < 300) {
                code = 0;
                data = readAll(connection.getInputStream());
            } else {
                code = status;
            }
        } catch (IOException e) {
            IAP.logIAP(TAG, "request failed : " + env.getUrl() + " " + e);
            code = -1;
        } finally {
            // connection stays null when building the URL or opening the connection failed.
            if(connection != null) {
                connection.disconnect();
            }
        }
        // Called after disconnect, on whichever thread ran request.
        callback.onReceive(code, data);
    }

    /**
     * Joins entries as key=value with '&' in the map's iteration order, URL-encoding both in
     * UTF-8; a null value becomes empty. E.g. a="1 2", b=null gives a=1+2&b=.
     */
    static String encodeForm(Map<String, String> content) {
        StringBuilder builder = new StringBuilder();
        if(content != null) {
            for (Map.Entry<String, String> entry : content.entrySet()) {
                if(builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
                builder.append('=');
                builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        return builder.toString();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes as UTF-8 only once at the end,
     * so a multi-byte character split across chunks still decodes correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
