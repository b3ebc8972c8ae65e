// Shared plumbing of the stand-in HTTP servers (hermes, workspace, bridge): the record of a request
// received, the log of requests with its filters, the JSON and error answers, the daemon threads
// they serve on, and the reply the stand-in agents compute from a text. Only for tests and the
// start runner.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers the stand-in HTTP servers share; see the servers for what each one answers. */
public final class StubHttp {

    private StubHttp() {
    }

    /** One request a server received. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final String body;

        /** Reads the request line, the headers and the whole body of the exchange. */
        public Received(HttpExchange exchange) throws IOException {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(",", v)));
            this.headers = headers;
            this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty object when it is blank or not JSON. */
        public JSONObject json() {
            try {
                return body == null || body.isBlank() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    /** The requests a server received, oldest first; safe to add to while tests read it. */
    public static final class RequestLog<R extends Received> {
        private final List<R> received = new CopyOnWriteArrayList<>();

        public void add(R request) {
            received.add(request);
        }

        /** Every request received so far, oldest first. */
        public List<R> all() {
            return new ArrayList<>(received);
        }

        /** The requests with this method whose path ends with pathSuffix. */
        public List<R> matching(String method, String pathSuffix) {
            List<R> list = new ArrayList<>();
            for (R r : received) {
                if (r.method.equals(method) && r.path.endsWith(pathSuffix)) {
                    list.add(r);
                }
            }
            return list;
        }

        public void clear() {
            received.clear();
        }
    }

    /** A daemon thread, so a server left running never keeps the JVM alive. */
    public static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Answers code with the JSON body (the exchange is closed by the caller). */
    public static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Answers code with {@code {"error":{"message":message}}}. */
    public static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        sendError(exchange, code, null, message);
    }

    /** Answers code with {@code {"error":{"code":name,"message":message}}} ("code" left out when name is null). */
    public static void sendError(HttpExchange exchange, int code, String name, String message) throws IOException {
        try {
            JSONObject error = new JSONObject();
            if (name != null) {
                error.put("code", name);
            }
            sendJson(exchange, code, new JSONObject().put("error", error.put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ---- the reply the stand-in agents compute ----

    /** The words of a text, in lower case, with everything but letters and digits taken out. */
    public static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.trim().split("\\s+")) {
            String clean = w.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
            if (!clean.isEmpty()) {
                words.add(clean);
            }
        }
        return words;
    }

    /** The reply computed from a text: its word count, its words reversed and its last word. */
    public static String replyFor(String text) {
        String[] raw = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
        List<String> reversed = new ArrayList<>(List.of(raw));
        Collections.reverse(reversed);
        String last = raw.length == 0 ? "" : raw[raw.length - 1];
        return raw.length + (raw.length == 1 ? " word" : " words") + "; reversed: \"" + String.join(" ", reversed)
                + "\"; last word: \"" + last + "\".";
    }

    /** Splits text into pieces of about n words each, spaces kept, so the pieces join back to text. */
    public static List<String> pieces(String text, int n) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' && (i + 1 == text.length() || text.charAt(i + 1) != ' ') && ++count == n) {
                pieces.add(text.substring(start, i + 1));
                start = i + 1;
                count = 0;
            }
        }
        if (start < text.length()) {
            pieces.add(text.substring(start));
        }
        return pieces;
    }
}
