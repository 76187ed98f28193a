/*
 * Sends one POST of form-encoded parameters and delivers the outcome on the main thread. execute
 * hands request to the session's shared executor. request builds the body, applies the configured
 * timeout to both connecting and reading, reads the body only on a 2xx status, then posts the
 * listener call to the main looper. The listener gets code 0 with the body, 65538 with a null body
 * for other statuses, or 65537 with a null body when an IOException occurs.
 */
package net.zalvovan.core;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.impl.SessionImpl;

/**
 * One form-encoded HTTP POST, run on the session's executor. The listener is called on the main
 * thread with the reply body on success, or with a failure Result on a network or HTTP error.
 */
public class HttpAsyncTask {
    private static final String TAG = "HttpAsyncTask";

    private final String url;
    private final Map<String, String> params;
    private final HttpAsyncTaskListener listener;

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    public HttpAsyncTask(String url, Map<String, String> params, HttpAsyncTaskListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    public void execute() {
        // request runs on a pool thread, so the network call does not block the caller.
        SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                request();
            }
        });
    }

    private void request() {
        Result result;
        String response = null;
        HttpURLConnection connection = null;
        try {
            byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
            // Converts seconds to milliseconds: the default 10 gives 10000 ms, applied separately
            // to connect and to read.
            int timeout = Configuration.getHttpTimeOutSec() * 1000;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The stream is closed once the body is written, before getResponseCode reads the
            // reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int statusCode = connection.getResponseCode();
            // Any status from 200 to 299 counts as success. For example, 404 gives code 65538 with
            // "HTTP status : 404", and the error body is not read.
            if (statusCode >= 200 && statusCode < 300) {
                try (InputStream in = connection.getInputStream()) {
                    response = read(in);
                }
                result = new Result(0, "Success");
            } else {
                result = new Result(65538, "HTTP status : " + statusCode);
            }
        } catch (IOException e) {
            // Covers connect failures, timeouts and errors while writing or reading.
            result = new Result(65537, "HTTP request fail : " + e);
        } finally {
            // Runs on both the success and the failure path.
            if (connection != null) {
                connection.disconnect();
            }
        }
        Log.v(TAG, url + " " + result);

        // Final copies are needed by the anonymous Runnable.
        final Result finalResult = result;
        final String finalResponse = response;
        // Posting to the main looper makes the listener run on the main thread, whatever pool
        // thread did the request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceive(finalResult, finalResponse);
            }
        });
    }

    /**
     * A null value is sent as an empty one.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        // Entries follow the map's iteration order. For example, a=1 then b="x y" becomes
        // "a=1&b=x+y", as URLEncoder turns a space into '+'.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            stringBuilder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            stringBuilder.append('=');
            stringBuilder.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return stringBuilder.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        // Reads the whole reply into memory in 4096-byte chunks.
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        // Decodes as UTF-8 whatever charset the reply declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
