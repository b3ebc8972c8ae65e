// Stand-in for an outside server: the Hermes agent server the app talks to. It serves the run API
// (GET /health, POST /v1/runs, GET /v1/runs/{id}, GET /v1/runs/{id}/events, POST /v1/runs/{id}/stop,
// POST /v1/runs/{id}/approval, GET /v1/models), the text relay POST /v1/sms, and the legacy
// OpenAI-style streaming POST .../chat/completions. Runs live in memory; every reply is computed
// from the words sent. Only for tests and the start runner, on 127.0.0.1.
package stubs.hermes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.StubHttp;
import stubs.StubHttp.Received;
import stubs.StubHttp.RequestLog;

import static stubs.StubHttp.daemon;
import static stubs.StubHttp.pieces;
import static stubs.StubHttp.sendError;
import static stubs.StubHttp.sendJson;
import static stubs.StubHttp.words;

/**
 * A small Hermes agent server for tests. Start it with {@link #start()} (ephemeral port) or
 * {@link #start(int)}; point the app's connection URL at {@code baseUrl + "/v1"} (the run client
 * strips "/v1", the legacy chat appends "/chat/completions" to it).
 *
 * <p>A run's reply is computed from its input: the word count, the words reversed and the last
 * word, streamed as message.delta events a few words at a time, {@link #setDeltaDelayMs} apart, so
 * that a stop can catch the run running. When the input holds a word such as "approve",
 * "approval" or "permission" the run first asks for an approval and goes on (approved) or fails
 * (denied) by the answer; the word "tool" adds a tool.started event; the word "fail" makes the run
 * fail after its reply. Every event carries the session id of its submission.
 */
public final class HermesStubServer {

    /** A run held in memory; guarded by its own monitor. */
    public static final class Run {
        public final String id;
        public final String idempotencyKey;
        public final String sessionId;
        public final String input;
        public final String provider;
        public final String model;
        final List<String> pieces;
        final List<JSONObject> events = new ArrayList<>();
        final boolean wantsApproval;
        final boolean wantsTool;
        final boolean failsAtEnd;
        int nextPiece;
        boolean approvalAsked;
        String status = "queued";
        final StringBuilder output = new StringBuilder();
        String error = "";
        JSONObject approval;

        Run(String id, String idempotencyKey, String sessionId, String input, String provider, String model) {
            this.id = id;
            this.idempotencyKey = idempotencyKey;
            this.sessionId = sessionId;
            this.input = input;
            this.provider = provider;
            this.model = model;
            List<String> words = words(input);
            this.pieces = pieces(replyFor(input), 3);
            this.wantsApproval = words.stream().anyMatch(w -> w.startsWith("approv") || w.startsWith("permission"));
            this.wantsTool = words.stream().anyMatch(w -> w.startsWith("tool"));
            this.failsAtEnd = words.contains("fail");
        }

        public synchronized String status() {
            return status;
        }

        public synchronized String output() {
            return output.toString();
        }

        public synchronized List<JSONObject> events() {
            return new ArrayList<>(events);
        }

        synchronized boolean terminal() {
            return status.equals("completed") || status.equals("failed") || status.equals("cancelled");
        }

        synchronized long sequence() {
            return events.size();
        }

        /** Appends an event (sequence = its 1-based position) and wakes the streams. */
        synchronized void emit(String type, JSONObject data) {
            try {
                JSONObject event = new JSONObject().put("type", type).put("sequence", events.size() + 1L)
                        .put("session_id", sessionId == null ? JSONObject.NULL : sessionId).put("data", data);
                events.add(event);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            notifyAll();
        }

        JSONObject runtime() throws JSONException {
            return new JSONObject().put("provider", provider).put("model", model);
        }

        synchronized JSONObject record() throws JSONException {
            JSONObject json = new JSONObject().put("run_id", id).put("id", id).put("status", status)
                    .put("output", output.toString()).put("error", error).put("sequence", (long) events.size())
                    .put("session_id", sessionId == null ? JSONObject.NULL : sessionId).put("runtime", runtime());
            if (approval != null && status.equals("waiting_for_approval")) {
                json.put("approval", approval);
            }
            return json;
        }
    }

    private final String apiKey;
    private final RequestLog<Received> received = new RequestLog<>();
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    private final Map<String, Run> runsByKey = new ConcurrentHashMap<>();
    private final List<String> texts = new CopyOnWriteArrayList<>();
    private final List<JSONObject> models = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile long deltaDelayMs = 150L;
    private volatile boolean runsEnabled = true;
    private volatile HttpServer server;
    private ExecutorService handlers;
    private ScheduledExecutorService clock;
    private String baseUrl;

    /** A server that takes any key (or none). */
    public HermesStubServer() {
        this(null);
    }

    /** A server that answers 401 unless "Authorization: Bearer apiKey" is sent (null: no check). */
    public HermesStubServer(String apiKey) {
        this.apiKey = apiKey;
        addModel("stub", "word-echo", "Word echo (stand-in)");
    }

    /** Adds a model to GET /v1/models. */
    public HermesStubServer addModel(String provider, String model, String label) {
        try {
            models.add(new JSONObject().put("provider", provider).put("model", model).put("label", label));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** Time between two streamed pieces of a reply (default 150 ms). */
    public HermesStubServer setDeltaDelayMs(long ms) {
        this.deltaDelayMs = Math.max(0L, ms);
        return this;
    }

    /** With false, /health answers runs:false (only the legacy chat) and /v1/runs is not found. */
    public HermesStubServer setRunsEnabled(boolean enabled) {
        this.runsEnabled = enabled;
        return this;
    }

    /** Starts on 127.0.0.1 with an ephemeral port; returns the base URL (no trailing slash). */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1:port (0: ephemeral); returns the base URL (no trailing slash). */
    public synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handlers = Executors.newCachedThreadPool(r -> daemon(r, "hermes-stub-http"));
        clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "hermes-stub-runs"));
        server.setExecutor(handlers);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    /** Stops the server and its run clock; streams still open are ended. */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        clock.shutdownNow();
        handlers.shutdownNow();
        for (Run run : runs.values()) {
            synchronized (run) {
                run.notifyAll();
            }
        }
        server = null;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every request received so far, oldest first. */
    public List<Received> requests() {
        return received.all();
    }

    /** The requests with this method whose path ends with pathSuffix. */
    public List<Received> requests(String method, String pathSuffix) {
        return received.matching(method, pathSuffix);
    }

    /** The runs submitted so far (no particular order). */
    public List<Run> runs() {
        return new ArrayList<>(runs.values());
    }

    public Run run(String id) {
        Run run = runs.get(id);
        return run != null ? run : runsByKey.get(id);
    }

    /** The texts posted to /v1/sms. */
    public List<String> texts() {
        return new ArrayList<>(texts);
    }

    // ---- the reply ----

    /** The reply computed from a message: its word count, its words reversed and its last word. */
    public static String replyFor(String text) {
        return StubHttp.replyFor(text);
    }

    // ---- the run clock ----

    private void schedule(Run run, long delayMs) {
        ScheduledExecutorService c = clock;
        if (c != null && !c.isShutdown()) {
            c.schedule(() -> step(run), delayMs, TimeUnit.MILLISECONDS);
        }
    }

    /** One step of a run: start, ask for approval, stream a piece, or finish. */
    private void step(Run run) {
        try {
            synchronized (run) {
                if (run.terminal() || run.status.equals("waiting_for_approval")) {
                    return;
                }
                if (run.status.equals("queued")) {
                    run.status = "running";
                    run.emit("run.started", new JSONObject().put("status", "running").put("input_words", words(run.input).size()));
                    if (run.wantsTool) {
                        run.emit("tool.started", new JSONObject().put("tool", "stub__count_words"));
                    }
                } else if (run.wantsApproval && !run.approvalAsked) {
                    run.approvalAsked = true;
                    run.status = "waiting_for_approval";
                    run.approval = new JSONObject().put("request_id", "apr-" + run.id)
                            .put("description", "Allow reversing " + words(run.input).size() + " words?")
                            .put("command", "reverse-words " + words(run.input).size())
                            .put("choices", new JSONArray().put("approve").put("deny"));
                    run.emit("approval.request", run.approval);
                    return;
                } else if (run.nextPiece < run.pieces.size()) {
                    String piece = run.pieces.get(run.nextPiece++);
                    run.output.append(piece);
                    run.emit("message.delta", new JSONObject().put("delta", piece));
                } else if (run.failsAtEnd) {
                    run.status = "failed";
                    run.error = "Asked to fail after " + words(run.input).size() + " words";
                    run.emit("run.failed", new JSONObject().put("output", run.output.toString()).put("error", run.error)
                            .put("runtime", run.runtime()));
                    return;
                } else {
                    run.status = "completed";
                    run.emit("run.completed", new JSONObject().put("output", run.output.toString()).put("runtime", run.runtime()));
                    return;
                }
            }
            schedule(run, deltaDelayMs);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Received request = new Received(exchange);
            received.add(request);
            if (apiKey != null && !("Bearer " + apiKey).equals(request.headers.get("authorization"))) {
                sendError(exchange, 401, "Missing or wrong API key");
                return;
            }
            route(exchange, request);
        } catch (JSONException e) {
            sendError(exchange, 500, "Stand-in error: " + e.getMessage());
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, Received request) throws IOException, JSONException {
        String method = request.method;
        String path = request.path;
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith("/chat/completions")) {
            if (!method.equals("POST")) {
                sendError(exchange, 405, "Use POST");
                return;
            }
            chatCompletions(exchange, request);
            return;
        }
        if (path.equals("/health") || path.equals("/v1/health")) {
            sendJson(exchange, 200, new JSONObject().put("status", "ok").put("runs", runsEnabled)
                    .put("active_runs", activeRuns()));
            return;
        }
        if (path.equals("/v1/models") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject model : models) {
                list.put(model);
            }
            sendJson(exchange, 200, new JSONObject().put("models", list));
            return;
        }
        if (path.equals("/v1/sms") && method.equals("POST")) {
            String text = request.json().optString("text", "");
            if (text.isEmpty()) {
                sendError(exchange, 400, "text is empty");
                return;
            }
            texts.add(text);
            sendJson(exchange, 200, new JSONObject().put("ok", true).put("characters", text.length())
                    .put("words", words(text).size()).put("received", texts.size()));
            return;
        }
        if (!runsEnabled || !path.startsWith("/v1/runs")) {
            sendError(exchange, 404, "Not found: " + path);
            return;
        }
        if (path.equals("/v1/runs")) {
            if (!method.equals("POST")) {
                sendError(exchange, 405, "Use POST");
                return;
            }
            submit(exchange, request);
            return;
        }
        String[] parts = path.substring("/v1/runs/".length()).split("/");
        Run run = run(parts[0]);
        if (run == null) {
            sendError(exchange, 404, "No run " + parts[0]);
            return;
        }
        String action = parts.length > 1 ? parts[1] : "";
        switch (action) {
            case "":
                sendJson(exchange, 200, run.record());
                return;
            case "events":
                events(exchange, run, afterOf(request.query));
                return;
            case "stop":
                synchronized (run) {
                    if (!run.terminal()) {
                        run.status = "cancelled";
                        run.emit("run.cancelled", new JSONObject().put("output", run.output.toString())
                                .put("error", "").put("runtime", run.runtime()));
                    }
                }
                sendJson(exchange, 200, run.record());
                return;
            case "approval":
                approval(exchange, run, request.json());
                return;
            default:
                sendError(exchange, 404, "Not found: " + path);
        }
    }

    private int activeRuns() {
        int n = 0;
        for (Run run : runs.values()) {
            if (!run.terminal()) {
                n++;
            }
        }
        return n;
    }

    private void submit(HttpExchange exchange, Received request) throws IOException, JSONException {
        JSONObject body;
        try {
            body = new JSONObject(request.body);
        } catch (JSONException e) {
            sendError(exchange, 400, "Body is not JSON");
            return;
        }
        String input = body.optString("input", "");
        if (input.trim().isEmpty()) {
            sendError(exchange, 400, "input is empty");
            return;
        }
        String key = request.headers.get("idempotency-key");
        if (key != null && runsByKey.containsKey(key)) {
            Run same = runsByKey.get(key);
            sendJson(exchange, 200, new JSONObject().put("run_id", same.id).put("status", same.status()));
            return;
        }
        String sessionId = body.has("session_id") && !body.isNull("session_id") ? body.optString("session_id") : null;
        String provider = body.optString("provider", "stub");
        String model = body.optString("model", "word-echo");
        Run run = new Run("run_" + counter.incrementAndGet(), key, sessionId, input, provider.isEmpty() ? "stub" : provider,
                model.isEmpty() ? "word-echo" : model);
        runs.put(run.id, run);
        if (key != null) {
            runsByKey.put(key, run);
        }
        schedule(run, Math.min(deltaDelayMs, 50L));
        sendJson(exchange, 202, new JSONObject().put("run_id", run.id).put("status", run.status()));
    }

    private static long afterOf(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("after=")) {
                    try {
                        return Long.parseLong(pair.substring(6));
                    } catch (NumberFormatException ignored) {
                        return -1L;
                    }
                }
            }
        }
        return -1L;
    }

    /** Streams the run's events after the given sequence until the run ends or waits for approval. */
    private void events(HttpExchange exchange, Run run, long after) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long sent = Math.max(0L, after);
        while (true) {
            List<JSONObject> batch;
            boolean end;
            synchronized (run) {
                while (run.events.size() <= sent && !run.terminal() && !run.status.equals("waiting_for_approval") && server != null) {
                    try {
                        run.wait(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                batch = new ArrayList<>(run.events.subList((int) Math.min(sent, run.events.size()), run.events.size()));
                end = run.terminal() || run.status.equals("waiting_for_approval") || server == null;
            }
            for (JSONObject event : batch) {
                sent = event.optLong("sequence");
                String frame = "id: " + sent + "\nevent: " + event.optString("type") + "\ndata: " + event + "\n\n";
                out.write(frame.getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
            if (end) {
                return;
            }
        }
    }

    private void approval(HttpExchange exchange, Run run, JSONObject body) throws IOException, JSONException {
        String requestId = body.optString("request_id");
        boolean approve = body.has("approve") ? body.optBoolean("approve") : "approve".equals(body.optString("choice"));
        synchronized (run) {
            if (!run.status.equals("waiting_for_approval") || run.approval == null
                    || !run.approval.optString("request_id").equals(requestId)) {
                sendError(exchange, 409, "No pending approval " + requestId);
                return;
            }
            run.emit("approval.responded", new JSONObject().put("request_id", requestId).put("approve", approve));
            if (approve) {
                run.status = "running";
            } else {
                run.status = "failed";
                run.error = "Denied: " + run.approval.optString("command");
                run.emit("run.failed", new JSONObject().put("output", run.output.toString()).put("error", run.error)
                        .put("runtime", run.runtime()));
            }
        }
        if (approve) {
            schedule(run, deltaDelayMs);
        }
        sendJson(exchange, 200, run.record());
    }

    /** The legacy OpenAI-style chat: the reply to the last user message, streamed when asked. */
    private void chatCompletions(HttpExchange exchange, Received request) throws IOException, JSONException {
        JSONObject body;
        try {
            body = new JSONObject(request.body);
        } catch (JSONException e) {
            sendError(exchange, 400, "Body is not JSON");
            return;
        }
        String text = null;
        JSONArray messages = body.optJSONArray("messages");
        for (int i = messages == null ? -1 : messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && "user".equals(message.optString("role"))) {
                text = contentText(message.opt("content"));
                break;
            }
        }
        if (text == null || text.trim().isEmpty()) {
            sendError(exchange, 400, "No user message");
            return;
        }
        // Only the last user message shapes the reply here, whereas the OpenAI chat API answers
        // from the whole list of messages, system and assistant turns included. This stub reads
        // nothing else from that list.
        String reply = replyFor(text);
        String id = "chatcmpl-" + counter.incrementAndGet();
        // Any model name is accepted and echoed back, where OpenAI answers an unknown model with
        // an error. Other request fields such as temperature, max_tokens or n are never read here,
        // so they change nothing in the reply.
        String model = body.optString("model", "word-echo");
        if (!body.optBoolean("stream", false)) {
            JSONObject message = new JSONObject().put("role", "assistant").put("content", reply);
            // This object carries no created time and no usage token counts, though OpenAI's chat
            // completion object includes both.
            sendJson(exchange, 200, new JSONObject().put("id", id).put("object", "chat.completion").put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                            .put("finish_reason", "stop"))));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        writeChunk(out, id, model, new JSONObject().put("role", "assistant"), null);
        for (String piece : pieces(reply, 3)) {
            sleep(deltaDelayMs);
            writeChunk(out, id, model, new JSONObject().put("content", piece), null);
        }
        writeChunk(out, id, model, new JSONObject(), "stop");
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String contentText(Object content) {
        if (content instanceof String) {
            return (String) content;
        }
        if (content instanceof JSONArray) {
            StringBuilder text = new StringBuilder();
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                if (part != null && part.has("text")) {
                    // Only parts with a text field count, joined by single spaces. Image parts and
                    // any others are dropped, where the OpenAI API passes them on to the model.
                    text.append(text.length() == 0 ? "" : " ").append(part.optString("text"));
                }
            }
            return text.toString();
        }
        return null;
    }

    private static void writeChunk(OutputStream out, String id, String model, JSONObject delta, String finish) throws IOException, JSONException {
        // Like the full reply, these chunks leave out the created field that OpenAI's streamed
        // chunks carry.
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish == null ? JSONObject.NULL : finish);
        JSONObject chunk = new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
                .put("choices", new JSONArray().put(choice));
        out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
    }
}
