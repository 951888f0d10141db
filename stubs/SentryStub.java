// Stand-in for the Sentry server, which can't be had here: a small HTTPS store endpoint on
// 127.0.0.1 that checks the key, keeps each event it accepts and answers with the event's id.
// Run by hand from the project's root: java stubs/SentryStub.java PORT KEY

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SentryStub {
    static final String KEYSTORE = "stubs/sentry-stub.p12";
    static final char[] PASSWORD = "sentry-stub".toCharArray();

    /** The bodies of the events accepted so far, in the order they came. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final String key;
    private final HttpsServer server;
    private boolean print;

    private SentryStub(int port, String key) throws Exception {
        this.key = key;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free one. */
    public static SentryStub start(int port, String key) throws Exception {
        SentryStub stub = new SentryStub(port, key);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SentryStub stub = start(Integer.parseInt(args[0]), args[1]);
        stub.print = true;
        System.out.println("Sentry stand-in on https://127.0.0.1:" + stub.port() + "/api/<project>/store/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is read as plain UTF-8 text; Sentry also accepts gzip-encoded bodies, which
        // this stub would fail to parse and answer with 400.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Any project segment is accepted here, unlike Sentry, which refuses a project that does
        // not exist or to which the key does not belong.
        if (!exchange.getRequestURI().getPath().matches("/api/[^/]+/store/?")) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (!hasKey(exchange.getRequestHeaders().getFirst("X-Sentry-Auth"))) {
            answer(exchange, 403, "{\"error\":\"invalid sentry_key\"}");
        } else {
            Object eventId;
            try {
                Object event = new Json(body).read();
                eventId = event instanceof Map ? ((Map<?, ?>) event).get("event_id") : null;
            } catch (IllegalArgumentException e) {
                eventId = null;
            }
            if (!(eventId instanceof String)) {
                answer(exchange, 400, "{\"error\":\"not an event with an event_id\"}");
                return;
            }
            events.add(body);
            if (print) System.out.println(body.replace('\n', ' '));
            answer(exchange, 200, "{\"id\":\"" + Json.escape((String) eventId) + "\"}");
        }
    }

    /**
     * Only the X-Sentry-Auth header is checked here; Sentry also takes sentry_key from the query
     * string, so a request sending the key that way is accepted by Sentry but answered 403 by this
     * stub.
     */
    private boolean hasKey(String auth) {
        if (auth == null) return false;
        for (String part : auth.replaceFirst("^Sentry\\s+", "").split(",")) {
            if (part.trim().equals("sentry_key=" + key)) return true;
        }
        return false;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads one JSON value into maps, lists, strings, doubles, booleans and null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (at != text.length()) throw new IllegalArgumentException("text after the value at " + at);
            return value;
        }

        private Object value() {
            skipSpace();
            if (at >= text.length()) throw new IllegalArgumentException("value missing");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (!next('}')) {
                    do {
                        skipSpace();
                        if (at >= text.length() || text.charAt(at) != '"') throw new IllegalArgumentException("name missing at " + at);
                        String name = string();
                        if (!next(':')) throw new IllegalArgumentException(": missing at " + at);
                        map.put(name, value());
                    } while (next(','));
                    if (!next('}')) throw new IllegalArgumentException("} missing at " + at);
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (!next(']')) {
                    do list.add(value()); while (next(','));
                    if (!next(']')) throw new IllegalArgumentException("] missing at " + at);
                }
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            try {
                return Double.valueOf(text.substring(start, at));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length()) throw new IllegalArgumentException("string not closed");
                char c = text.charAt(at++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (at >= text.length()) throw new IllegalArgumentException("string not closed");
                char e = text.charAt(at++);
                int i = "\"\\/bfnrt".indexOf(e);
                if (i >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt(i));
                } else if (e == 'u' && at + 4 <= text.length()) {
                    sb.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                } else {
                    throw new IllegalArgumentException("bad escape at " + at);
                }
            }
        }

        private boolean next(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        static String escape(String s) {
            StringBuilder sb = new StringBuilder();
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.toString();
        }
    }
}
