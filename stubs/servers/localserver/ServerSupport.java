// Shared plumbing of the loopback server stand-ins in this package (not a stand-in itself): a
// daemon executor and dispatcher, reading form-encoded request bodies and writing replies.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Helpers used by the servers' handlers.
 */
final class ServerSupport {

    private ServerSupport() {
    }

    /**
     * Answers one posted form: the JSON reply, or null for the handler's failure status.
     */
    interface FormAnswer {
        String answer(Map<String, String> form) throws JSONException;
    }

    static HttpServer create(final int port) {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Serves path with handler on a daemon executor and starts the server.
     */
    static void serve(final HttpServer server, final String path, final HttpHandler handler, final String name) {
        server.createContext(path, handler);
        server.setExecutor(daemonExecutor(name));
        startAsDaemon(server);
    }

    /**
     * Replies to a POST of a form with what answer gives, failStatus when it gives null, and 405
     * to any other method.
     */
    static void answerForm(final HttpExchange exchange, final FormAnswer answer, final int failStatus) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                replyStatus(exchange, 405);
                return;
            }
            String reply;
            try {
                reply = answer.answer(parseForm(readBody(exchange)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (reply == null) {
                replyStatus(exchange, failStatus);
            } else {
                replyJson(exchange, reply);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Threads of this executor are daemons, so a running server never keeps the JVM alive.
     */
    private static ExecutorService daemonExecutor(final String name) {
        return Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Starts the server from a daemon thread: the server's dispatcher thread inherits that, so a
     * running server never keeps the JVM alive either.
     */
    private static void startAsDaemon(final HttpServer server) {
        Thread starter = new Thread(server::start, "server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String readBody(final HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Decodes an application/x-www-form-urlencoded body (UTF-8); a later duplicate key wins.
     */
    static Map<String, String> parseForm(final String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static void reply(final HttpExchange exchange, final int status, final String contentType, final String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void replyJson(final HttpExchange exchange, final String json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json);
    }

    static void replyStatus(final HttpExchange exchange, final int status) throws IOException {
        reply(exchange, status, "text/plain; charset=utf-8", "");
    }
}
