/*
 * Base of the stand-in HTTP servers in stubs/ (the SDKs' servers can't be had here): listens on
 * localhost, keeps every request it receives (path, headers, query, form) so that a test or a run
 * can read it back, and leaves the answer to the subclass.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server on localhost that records every request and passes each one to the
 * subclass's answer. Each request body is read, and the request is parsed into its path,
 * lowercased headers (first value only), and query and form maps, which are URL-decoded, with a
 * later duplicate name overwriting an earlier one. The request is added to a locked list, and any
 * thread blocked in await is woken. An IOException from a handler is ignored, any other exception
 * is answered with a 500, and the exchange is then closed.
 */
public abstract class StandInServer {

    /** One request as received. */
    public static class Received {
        public final String path;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final Map<String, String> query;
        public final Map<String, String> form;

        Received(HttpExchange exchange, String body) {
            path = exchange.getRequestURI().getPath();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            query = parseForm(exchange.getRequestURI().getRawQuery());
            form = parseForm(body);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    protected StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the client has gone (a request that timed out, or a stopped run)
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws Exception {
        Received request = new Received(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        synchronized (received) {
            received.add(request);
            received.notifyAll();
        }
        answer(exchange, request);
    }

    /** Answers one request. */
    protected abstract void answer(HttpExchange exchange, Received request) throws Exception;

    protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    protected static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The requests received at a path, oldest first. */
    public List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /** Waits up to timeoutMillis until count requests have reached the path, and gives them. */
    public List<Received> await(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (received(path).size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return received(path);
    }

    public void stop() {
        server.stop(0);
    }
}
