// Stands in for the billing log collector that LogManager posts its JSON logs to (any path).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Log collector on http://127.0.0.1:18084. Keeps the body of every POST, on any path.
 */
public final class LogCollector {
    public static final int PORT = 18084;

    private static HttpServer server;
    private static final List<String> bodies = new ArrayList<String>();

    private LogCollector() {
    }

    /**
     * Starts the server once; later calls do nothing.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        server = ServerSupport.create(PORT);
        ServerSupport.serve(server, "/", LogCollector::handle, "LogCollector");
    }

    /**
     * The bodies received so far, oldest first.
     */
    public static List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<String>(bodies);
        }
    }

    public static void clear() {
        synchronized (bodies) {
            bodies.clear();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                ServerSupport.replyStatus(exchange, 405);
                return;
            }
            String body = ServerSupport.readBody(exchange);
            synchronized (bodies) {
                bodies.add(body);
            }
            ServerSupport.replyStatus(exchange, 200);
        } finally {
            exchange.close();
        }
    }
}
