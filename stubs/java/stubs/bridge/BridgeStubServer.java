// Stand-in for an outside server: the coding-agent bridge the app pairs with, which follows coding
// agents on the user's computers. It serves pairing (POST /v1/pair: one-time code for a token), the
// herd (GET /v1/snapshot, the event stream GET /v1/events, or its timeline as JSON), the session
// calls (GET /v1/sessions/{id}/{insight|changes|changes/{file_id}|files|terminal}, POST
// /v1/sessions/{id}/{messages|photos|actions/keys|actions/explain|actions/review|actions/stop}),
// receipts by idempotency key (GET /v1/actions?idempotency_key=) and delegation (POST
// /v1/delegate/resolve). Hosts, agents, questions, a small repository and the terminal panes are
// loaded from herd.json beside this file and live in memory; every answer is computed from the
// request and that state. Only for tests and the start runner, on 127.0.0.1.
package stubs.bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.StubHttp.Received;
import stubs.StubHttp.RequestLog;

import static stubs.StubHttp.daemon;
import static stubs.StubHttp.sendError;
import static stubs.StubHttp.sendJson;

/**
 * A small coding-agent bridge for tests. Start it with {@link #start()} (ephemeral port) and pair
 * the app with {@link #pairingLink()}, or the base URL and {@link #pairingCode()}; or skip pairing
 * with {@link #issueToken()}. The rules it keeps:
 * <ul>
 * <li>Every call but /v1/pair needs "Authorization: Bearer token"; another token gets 401. Errors
 * are {@code {"error":{"code","message"}}}. A pairing code works once and for ten minutes
 * ({@code invalid_code} 403, {@code code_expired} 410).</li>
 * <li>Writes answer {@code {"receipt":{action_id, idempotency_key, kind, status, detail, result}}},
 * kept by Idempotency-Key: the same key again gets the same receipt without acting twice. A write
 * the agent can't take now (host offline, other generation, question pending, usage limit, moved
 * revision) is a "rejected" receipt; a malformed one is a 4xx.</li>
 * <li>A message starts the agent working; {@link #setWorkDelayMs} later it is done (a reply joins
 * its messages and pane), failed (the word "fail") or, for words such as "deploy", "migrate" or
 * "install", asks first. A message that answers the pending question ("1".."n" or the choice)
 * resolves it. "/model X", "/effort E" and "/compact" change model, effort and context in use. Stop
 * and ctrl-c end the work; a review that requests changes has the agent edit the file, which moves
 * the revision.</li>
 * <li>Each change goes out on the open streams as an SSE frame whose data is {@code {event_id,
 * cursor, occurred_at, machine_id, session_id, generation, type, payload}}; a changed agent is
 * {@code payload.session}, a question travels in "approval.requested" / "approval.resolved".</li>
 * </ul>
 */
public final class BridgeStubServer {

    /** A call refused with an HTTP error. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One agent session: its wire fields in {@link #info}, the rest beside them. */
    static final class Session {
        final String id;
        final JSONObject info;
        String effort;
        String limit;
        String repo;
        long used;
        long window;
        JSONArray subagents;
        JSONArray tasks;
        JSONArray messages;
        final List<String> pane = new ArrayList<>();
        /** Counts pieces of work; a scheduled finish only counts while it holds the latest ticket. */
        int ticket;
        /** The prompt being worked on, and whether its question was already allowed. */
        String prompt;
        boolean allowed;
        /** The file a requested change goes into when the work is done, and the note. */
        String editPath;
        String editNote;

        Session(JSONObject json) throws JSONException {
            info = new JSONObject(json.toString());
            id = info.getString("id");
            JSONObject context = (JSONObject) info.remove("context");
            used = context == null ? 0 : context.optLong("used");
            window = context == null ? 0 : context.optLong("window");
            effort = (String) info.remove("effort");
            limit = (String) info.remove("limit");
            repo = (String) info.remove("repo");
            subagents = orEmpty(info.remove("subagents"));
            tasks = orEmpty(info.remove("tasks"));
            messages = orEmpty(info.remove("messages"));
            pane.addAll(lines(orEmpty(info.remove("pane"))));
        }

        String state() {
            return info.optString("state", "idle");
        }

        int generation() {
            return info.optInt("generation");
        }

        String name() {
            return info.optString("title", info.optString("kind"));
        }
    }

    /** One file of a repository: its lines at the base commit and now (null: absent). */
    static final class RepoFile {
        List<String> before;
        List<String> after;
        boolean binary;
        boolean untracked;

        String status() {
            if (before == null) return untracked ? "?" : "A";
            if (after == null) return "D";
            return before.equals(after) ? "" : "M";
        }
    }

    static final class Repo {
        String name;
        String id;
        String base;
        final Map<String, RepoFile> files = new TreeMap<>();
    }

    private static final Pattern SECRET = Pattern.compile("(?i)(api[_-]?key|secret|token|password)\\s*[=:]");
    private static final Pattern WITHHELD = Pattern.compile("(^|/)(\\.env[^/]*|[^/]*\\.pem|[^/]*secret[^/]*)$");
    private static final Pattern AGO = Pattern.compile("^-(\\d+)([mhd])$");
    private static final Set<String> KEYS = Set.of("esc", "tab", "up", "down", "left", "right", "enter", "space",
            "backspace", "ctrl-c", "ctrl-d");
    private static final Set<String> ASKING = Set.of("deploy", "migrate", "migration", "delete", "install", "push", "drop");
    private static final int PANE_LINES = 40;

    private final Map<String, JSONObject> machines = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> approvals = new LinkedHashMap<>();
    private final Map<String, Repo> repos = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();
    private final List<JSONObject> reviews = new ArrayList<>();
    private final List<byte[]> photos = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final RequestLog<Received> received = new RequestLog<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "bridge-stub-agents"));
    private String code;
    private Instant codeExpires;
    private int counter;
    private int openStreams;
    private long workDelayMs = 2000L;
    private volatile HttpServer server;
    private ExecutorService handlers;
    private String baseUrl;

    /** A bridge with the herd of herd.json, found from the working directory (the project root). */
    public BridgeStubServer() throws IOException, JSONException {
        this(Path.of(System.getProperty("user.dir"), "stubs", "java", "stubs", "bridge", "herd.json"));
    }

    /** A bridge with the herd of a data file; times written "-35m", "-2h" or "-1d" count back from now. */
    public BridgeStubServer(Path herdFile) throws IOException, JSONException {
        JSONObject data = (JSONObject) datedFromNow(new JSONObject(Files.readString(herdFile)));
        JSONArray list = data.getJSONArray("machines");
        for (int i = 0; i < list.length(); i++) machines.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        list = data.getJSONArray("sessions");
        for (int i = 0; i < list.length(); i++) {
            Session s = new Session(list.getJSONObject(i));
            sessions.put(s.id, s);
        }
        list = orEmpty(data.opt("approvals"));
        for (int i = 0; i < list.length(); i++) approvals.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        counter = approvals.size();
        JSONObject repoData = data.optJSONObject("repos");
        for (String name : repoData == null ? Set.<String>of() : repoData.keySet()) {
            JSONObject r = repoData.getJSONObject(name);
            Repo repo = new Repo();
            repo.name = name;
            repo.id = r.optString("repo_id", name);
            repo.base = r.optString("base_commit", null);
            JSONArray files = r.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                RepoFile file = new RepoFile();
                file.before = f.has("before") ? lines(f.getJSONArray("before")) : null;
                file.after = f.has("after") ? lines(f.getJSONArray("after")) : null;
                file.binary = f.optBoolean("binary");
                file.untracked = f.optBoolean("untracked");
                repo.files.put(f.getString("path"), file);
            }
            repos.put(name, repo);
        }
    }

    /** Time an agent works on a message before it is done (default 2 s). */
    public synchronized BridgeStubServer setWorkDelayMs(long ms) {
        workDelayMs = Math.max(0L, ms);
        return this;
    }

    /** Starts on 127.0.0.1 with an ephemeral port; returns the base URL (no trailing slash). */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1:port (0: ephemeral); returns the base URL. The herd outlives a stop. */
    public synchronized String start(int port) throws IOException {
        if (server != null) return baseUrl;
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handlers = Executors.newCachedThreadPool(r -> daemon(r, "bridge-stub-http"));
        created.setExecutor(handlers);
        created.createContext("/", this::handle);
        created.start();
        server = created;
        baseUrl = "http://127.0.0.1:" + created.getAddress().getPort();
        if (code == null) newPairingCode();
        return baseUrl;
    }

    /** Stops answering and ends the open event streams; the herd stays in memory. */
    public void stop() {
        HttpServer old;
        synchronized (this) {
            old = server;
            server = null;
            notifyAll();
        }
        if (old != null) {
            old.stop(0);
            handlers.shutdownNow();
        }
    }

    /** Stops and starts again on the same port, so the app's stream has to reconnect. */
    public String restart() throws IOException {
        int port = port();
        stop();
        return start(port);
    }

    public synchronized String baseUrl() {
        return baseUrl;
    }

    public synchronized int port() {
        return Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1));
    }

    // ---- pairing ----

    /** Makes a fresh one-time code (for ten minutes, replacing the last), prints and returns it. */
    public synchronized String newPairingCode() {
        code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codeExpires = Instant.now().plus(10, ChronoUnit.MINUTES);
        System.out.println("bridge stand-in: pairing code " + code + (baseUrl == null ? "" : ", link " + pairingLink()));
        return code;
    }

    /** The current one-time code, or null once it was used. */
    public synchronized String pairingCode() {
        return code;
    }

    /** The pairing link of the current code, as the bridge puts it in its QR code. */
    public synchronized String pairingLink() {
        return "herdr://pair?url=" + URLEncoder.encode(baseUrl, StandardCharsets.UTF_8) + "&code=" + code
                + "&scopes=read,act&expires=" + codeExpires.truncatedTo(ChronoUnit.SECONDS);
    }

    /** Makes the current code expire now. */
    public synchronized void expirePairingCode() {
        codeExpires = Instant.now().minusSeconds(1);
    }

    /** A valid token, without pairing. */
    public synchronized String issueToken() {
        String token = "hb_" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.add(token);
        return token;
    }

    /** Forgets every token: the app's next call gets 401 and it unpairs. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    // ---- state and hooks for tests ----

    /** Every request received so far, oldest first. */
    public List<Received> requests() {
        return received.all();
    }

    /** The requests with this method whose path ends with pathSuffix. */
    public List<Received> requests(String method, String pathSuffix) {
        return received.matching(method, pathSuffix);
    }

    /** The session as the snapshot sends it. */
    public synchronized JSONObject agent(String sessionId) throws JSONException {
        return sessionJson(sessions.get(sessionId));
    }

    /** The session's pane lines, unredacted. */
    public synchronized List<String> pane(String sessionId) {
        return new ArrayList<>(sessions.get(sessionId).pane);
    }

    /** The open questions. */
    public synchronized List<JSONObject> approvals() {
        return new ArrayList<>(approvals.values());
    }

    /** Every event sent so far, oldest first. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** The reviews recorded: {session_id, revision, decision, note, file_path, hunk_header}. */
    public synchronized List<JSONObject> reviews() {
        return new ArrayList<>(reviews);
    }

    /** The photos received (JPEG bytes), oldest first. */
    public synchronized List<byte[]> photos() {
        return new ArrayList<>(photos);
    }

    /** How many event streams are open now. */
    public synchronized int openStreams() {
        return openStreams;
    }

    /** Changes an agent as if it moved on its host (e.g. {"state":"failed"}) and sends the change. */
    public synchronized void changeAgent(String sessionId, JSONObject fields) throws JSONException {
        Session s = sessions.get(sessionId);
        for (String key : fields.keySet()) s.info.put(key, fields.get(key));
        // The context in use and the usage limit live beside info (as in the Session constructor).
        JSONObject context = (JSONObject) s.info.remove("context");
        if (context != null) { s.used = context.optLong("used"); s.window = context.optLong("window"); }
        if (s.info.has("limit")) { Object limit = s.info.remove("limit"); s.limit = limit == JSONObject.NULL ? null : (String) limit; }
        String state = s.state();
        changed(s, state.equals("working") ? "agent.started" : state.equals("completed_unseen") ? "agent.completed"
                : state.equals("failed") ? "agent.failed" : "session.updated", s.info.optString("status_text"));
    }

    /** Brings a host on or off line; its agents are sent again with their new presence. */
    public synchronized void setMachineConnected(String machineId, boolean connected) throws JSONException {
        JSONObject m = machines.get(machineId);
        m.put("connected", connected).put("last_seen_at", now());
        emit(connected ? "machine.connected" : "machine.disconnected", machineId, null, new JSONObject().put("machine", m));
        for (Session s : sessions.values()) {
            if (s.info.optString("machine_id").equals(machineId)) changed(s, "session.updated", null);
        }
    }

    // ---- the herd (all under the server's lock) ----

    private JSONObject sessionJson(Session s) throws JSONException {
        JSONObject json = new JSONObject(s.info.toString());
        JSONObject machine = machines.get(s.info.optString("machine_id"));
        JSONObject question = approvalOf(s);
        return json.put("session_id", s.id).put("machine_name", machine == null ? "" : machine.optString("label"))
                .put("online", machine != null && machine.optBoolean("connected") && !s.state().equals("disconnected"))
                .put("context_used", s.window <= 0 ? 0 : (int) Math.min(100, s.used * 100 / s.window))
                .put("approval_id", question == null ? JSONObject.NULL : question.getString("id"));
    }

    private JSONObject approvalOf(Session s) throws JSONException {
        for (JSONObject a : approvals.values()) {
            if (a.getString("session_id").equals(s.id)) return a;
        }
        return null;
    }

    private JSONObject approvalJson(JSONObject a) throws JSONException {
        Session s = sessions.get(a.getString("session_id"));
        return new JSONObject(a.toString()).put("request_id", a.getString("id")).put("generation", s.generation())
                .put("machine_name", sessionJson(s).getString("machine_name"));
    }

    private JSONObject snapshot() throws JSONException {
        JSONArray ss = new JSONArray();
        for (Session s : sessions.values()) ss.put(sessionJson(s));
        JSONArray as = new JSONArray();
        for (JSONObject a : approvals.values()) as.put(approvalJson(a));
        return new JSONObject().put("cursor", String.valueOf(events.size())).put("machines", new JSONArray(machines.values()))
                .put("sessions", ss).put("approvals", as).put("synced_at", now());
    }

    /** Appends an event (its cursor is its 1-based place) and wakes the streams. */
    private void emit(String type, String machineId, Session s, JSONObject payload) throws JSONException {
        String cursor = String.valueOf(events.size() + 1);
        events.add(new JSONObject().put("event_id", "ev-" + cursor).put("cursor", cursor).put("occurred_at", now())
                .put("machine_id", machineId == null ? "" : machineId).put("session_id", s == null ? "" : s.id)
                .put("generation", s == null ? JSONObject.NULL : s.generation()).put("type", type).put("payload", payload));
        notifyAll();
    }

    /** Sends an agent's new state: payload {session, agent, summary}; returns the payload. */
    private JSONObject changed(Session s, String type, String summary) throws JSONException {
        s.info.put("updated_at", now());
        JSONObject payload = new JSONObject().put("session", sessionJson(s)).put("agent", s.info.optString("kind"))
                .put("summary", summary == null ? "" : summary);
        if (type.equals("agent.started")) payload.put("title", s.prompt == null ? "" : firstLine(s.prompt));
        emit(type, s.info.optString("machine_id"), s, payload);
        return payload;
    }

    private void setState(Session s, String state, String statusText) throws JSONException {
        s.info.put("state", state).put("status_text", statusText);
    }

    private void addMessage(Session s, boolean fromYou, String text, String photo) throws JSONException {
        s.messages.put(new JSONObject().put("role", fromYou ? "you" : "agent").put("text", text).put("at", now())
                .put("photo", photo == null ? JSONObject.NULL : photo));
    }

    // ---- the agents' work ----

    /** Starts work on a prompt: the agent is working, with the prompt in its pane. */
    private void startWork(Session s, String prompt) throws JSONException {
        s.prompt = prompt;
        s.allowed = false;
        s.editPath = null;
        s.info.put("last_prompt", prompt);
        setState(s, "working", "Working on: " + firstLine(prompt));
        s.used = Math.min(s.window <= 0 ? Long.MAX_VALUE : s.window, s.used + 1200 + 40L * words(prompt).size());
        s.pane.add("> " + prompt.replace('\n', ' '));
        changed(s, "agent.started", "Started: " + firstLine(prompt));
        schedule(s);
    }

    private void schedule(Session s) {
        int ticket = ++s.ticket;
        clock.schedule(() -> {
            synchronized (this) {
                try {
                    if (s.ticket == ticket && s.state().equals("working")) finishWork(s);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, workDelayMs, TimeUnit.MILLISECONDS);
    }

    /** The end of a piece of work: first a question when the prompt calls for one, then the outcome. */
    private void finishWork(Session s) throws JSONException {
        List<String> words = words(s.prompt);
        for (int i = 0; i < words.size() && !s.allowed; i++) {
            if (ASKING.contains(words.get(i))) {
                String command = String.join(" ", words.subList(i, Math.min(words.size(), i + 4)));
                ask(s, "Allow " + s.name() + " to " + words.get(i) + "?", command);
                return;
            }
        }
        if (words.contains("fail")) {
            String reason = "Stopped after an error while working on “" + firstLine(s.prompt) + "”";
            setState(s, "failed", reason);
            s.pane.add("✗ " + reason);
            changed(s, "agent.failed", reason);
            return;
        }
        if (s.editPath != null) applyEdit(s);
        String reply = s.prompt.startsWith("Explain this:") ? explanation(s.prompt.substring(13).trim())
                : "Done: “" + firstLine(s.prompt) + "” (" + words.size() + (words.size() == 1 ? " word" : " words") + " read).";
        addMessage(s, false, reply, null);
        s.pane.add("✓ " + reply);
        setState(s, "completed_unseen", reply);
        changed(s, "agent.completed", reply);
    }

    private static String explanation(String text) {
        String[] lines = text.split("\n");
        return "That text has " + lines.length + (lines.length == 1 ? " line" : " lines") + " and " + words(text).size()
                + " words; it begins “" + firstLine(text) + "” and ends “" + lines[lines.length - 1].trim() + "”.";
    }

    /** Opens a question for the agent, which waits on the answer. */
    private void ask(Session s, String question, String command) throws JSONException {
        String id = "apr-" + (++counter);
        JSONObject a = new JSONObject().put("id", id).put("session_id", s.id).put("description", question)
                .put("command", command).put("choices", new JSONArray(List.of("Yes", "Yes, and don't ask again", "No")));
        approvals.put(id, a);
        setState(s, "approval_required", question);
        s.pane.add("? " + question + " [1] Yes [2] Yes, always [3] No");
        emit("approval.requested", s.info.optString("machine_id"), s, approvalJson(a).put("session", sessionJson(s)));
        changed(s, "agent.blocked", question).put("approval_id", id);
    }

    /** Answers the pending question with its choice number index (from 1): allowed goes on, "No" ends. */
    private String answer(Session s, JSONObject a, int index) throws JSONException {
        String choice = a.getJSONArray("choices").getString(index - 1);
        String lower = choice.toLowerCase(Locale.ROOT);
        approvals.remove(a.getString("id"));
        s.pane.add(String.valueOf(index));
        if (lower.startsWith("no") || lower.startsWith("deny") || lower.startsWith("reject")) {
            s.ticket++;
            setState(s, "idle", "Denied: " + a.optString("command"));
        } else {
            if (s.prompt == null) s.prompt = a.optString("command");
            setState(s, "working", "Allowed: " + a.optString("command"));
            schedule(s);
            s.allowed = true;
        }
        emit("approval.resolved", s.info.optString("machine_id"), s, new JSONObject().put("approval_id", a.getString("id"))
                .put("status", "answered").put("choice", choice).put("session", sessionJson(s)));
        return choice;
    }

    /** Puts the requested change into the file the review named: a review note line at its end. */
    private void applyEdit(Session s) {
        Repo repo = repos.get(s.repo);
        RepoFile file = repo == null ? null : repo.files.get(s.editPath);
        if (file != null && file.after != null && !file.binary) {
            file.after = new ArrayList<>(file.after);
            boolean hash = s.editPath.endsWith(".py") || s.editPath.endsWith(".sh") || s.editPath.endsWith(".md");
            file.after.add((hash ? "# " : "// ") + "Review: " + s.editNote);
            s.pane.add("Edited " + s.editPath);
        }
        s.editPath = null;
    }

    // ---- writes ----

    /** Makes (and keeps, by key) a receipt and sends an "action.receipt" event; refusal null: accepted. */
    private JSONObject receipt(String kind, String key, Session s, String refusal, String detail) throws JSONException {
        String id = "act-" + (++counter);
        JSONObject receipt = new JSONObject().put("action_id", id).put("idempotency_key", key == null ? "" : key)
                .put("kind", kind).put("status", refusal == null ? "accepted" : "rejected")
                .put("detail", refusal == null ? detail : "rejected: " + refusal)
                .put("result", new JSONObject().put("session_id", s.id).put("generation", s.generation()).put("state", s.state()));
        if (key != null) receipts.put(key, receipt);
        emit("action.receipt", s.info.optString("machine_id"), s, new JSONObject().put("action_id", id).put("kind", kind)
                .put("status", receipt.getString("status")).put("summary", receipt.getString("detail"))
                .put("agent", s.info.optString("kind")));
        return new JSONObject().put("receipt", receipt);
    }

    /** A write to a session: the checks every write needs, then the action. */
    private JSONObject write(Received request, Session s, String action) throws JSONException {
        String key = request.headers.get("idempotency-key");
        if (key != null && receipts.containsKey(key)) return new JSONObject().put("receipt", receipts.get(key));
        JSONObject body;
        try {
            body = new JSONObject(request.body);
        } catch (JSONException e) {
            throw new Refusal(400, "bad_request", "The body is not a JSON object");
        }
        String kind = action.equals("messages") ? "message" : action.equals("photos") ? "photo" : action.replace("actions/", "");
        JSONObject machine = machines.get(s.info.optString("machine_id"));
        if (machine == null || !machine.optBoolean("connected")) {
            return receipt(kind, key, s, (machine == null ? "the host" : machine.optString("label")) + " is offline", null);
        }
        if (body.has("expected_generation") && body.optInt("expected_generation") != s.generation()) {
            return receipt(kind, key, s, "the session restarted (generation " + s.generation() + ")", null);
        }
        String text = body.optString("text").trim();
        switch (action) {
            case "messages":
                if (text.isEmpty()) throw new Refusal(400, "empty_text", "text is empty");
                return message(s, key, text);
            case "photos": {
                byte[] jpeg;
                try {
                    jpeg = Base64.getDecoder().decode(body.optString("image_base64"));
                } catch (IllegalArgumentException e) {
                    jpeg = new byte[0];
                }
                if (jpeg.length < 3 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
                    throw new Refusal(400, "not_a_jpeg", "image_base64 must hold a JPEG");
                }
                photos.add(jpeg);
                String name = "photo-" + photos.size() + ".jpg";
                addMessage(s, true, "Photo (" + (jpeg.length + 1023) / 1024 + " KB)", name);
                startWork(s, "Look at " + name);
                return receipt(kind, key, s, null, "Photo sent to " + s.name());
            }
            case "actions/keys": {
                List<String> keys = lines(orEmpty(body.opt("keys")));
                if (keys.isEmpty()) throw new Refusal(400, "no_keys", "keys is empty");
                for (String k : keys) {
                    if (!KEYS.contains(k) && k.codePointCount(0, k.length()) != 1) throw new Refusal(400, "unknown_key", "Unknown key: " + k);
                }
                String pressed = String.join(" ", keys);
                s.pane.add("‹" + pressed + "›");
                if ((keys.contains("ctrl-c") || keys.contains("esc")) && s.state().equals("working")) {
                    s.ticket++;
                    setState(s, "idle", "Interrupted");
                }
                changed(s, "session.updated", "Pressed " + pressed);
                return receipt(kind, key, s, null, "Pressed " + pressed);
            }
            case "actions/explain":
                if (!body.optBoolean("consent")) {
                    throw new Refusal(400, "consent_required", "Explaining sends the text to the agent; consent must be true");
                }
                if (text.isEmpty()) throw new Refusal(400, "empty_text", "text is empty");
                if (approvalOf(s) != null) return receipt(kind, key, s, s.name() + " is waiting on a question", null);
                startWork(s, "Explain this:\n" + body.optString("text").strip());
                return receipt(kind, key, s, null, "Asked " + s.name() + " to explain " + words(text).size() + " words");
            case "actions/review":
                return review(s, key, body);
            case "actions/stop": {
                if (!s.state().equals("working") && !s.state().equals("approval_required")) {
                    return receipt(kind, key, s, s.name() + " isn't running", null);
                }
                s.ticket++;
                JSONObject open = approvalOf(s);
                if (open != null) {
                    approvals.remove(open.getString("id"));
                    emit("approval.resolved", s.info.optString("machine_id"), s,
                            new JSONObject().put("approval_id", open.getString("id")).put("status", "expired"));
                }
                s.pane.add("^C");
                setState(s, "idle", "Stopped by you");
                changed(s, "session.updated", "Stopped by you");
                return receipt(kind, key, s, null, "Stopped " + s.name());
            }
            default:
                throw new Refusal(404, "not_found", "No action " + action);
        }
    }

    /** A message: the answer to the pending question, a slash command, or a new prompt. */
    private JSONObject message(Session s, String key, String text) throws JSONException {
        JSONObject pending = approvalOf(s);
        if (pending != null) {
            JSONArray choices = pending.getJSONArray("choices");
            for (int i = 0; i < choices.length(); i++) {
                if (text.equals(String.valueOf(i + 1)) || text.equalsIgnoreCase(choices.getString(i))) {
                    return receipt("answer", key, s, null, "Answered “" + answer(s, pending, i + 1) + "”");
                }
            }
            return receipt("message", key, s, s.name() + " is waiting on a question; answer 1–" + choices.length(), null);
        }
        if (text.startsWith("/")) {
            String[] parts = text.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1].trim() : "";
            String outcome;
            if ((parts[0].equals("/model") && arg.isEmpty()) || parts[0].equals("/models")) {
                outcome = "Model menu open (now " + s.info.optString("model") + ")";
            } else if (parts[0].equals("/model")) {
                s.info.put("model", arg);
                s.limit = null;
                outcome = "Model set to " + arg;
            } else if (parts[0].equals("/effort") && !arg.isEmpty()) {
                s.effort = arg;
                outcome = "Effort set to " + arg;
            } else if (parts[0].equals("/compact")) {
                s.used = s.used / 5;
                outcome = "Compacted the conversation";
            } else {
                return receipt("command", key, s, "unknown command " + text, null);
            }
            s.pane.add("> " + text);
            s.pane.add(outcome);
            changed(s, "session.updated", outcome);
            return receipt("command", key, s, null, outcome);
        }
        if (s.limit != null) return receipt("message", key, s, s.limit, null);
        addMessage(s, true, text, null);
        startWork(s, text);
        return receipt("message", key, s, null, "Delivered to " + s.name());
    }

    private JSONObject review(Session s, String key, JSONObject body) throws JSONException {
        String decision = body.optString("decision");
        if (!decision.equals("approve") && !decision.equals("request_changes")) {
            throw new Refusal(400, "bad_decision", "decision must be approve or request_changes");
        }
        Repo repo = repoOf(s);
        String revision = fingerprint(repo);
        if (!body.optString("revision").equals(revision)) return receipt("review", key, s, "revision_changed", null);
        String path = body.isNull("file_path") ? null : body.optString("file_path", null);
        String note = body.optString("note");
        reviews.add(new JSONObject().put("session_id", s.id).put("revision", revision).put("decision", decision).put("note", note)
                .put("file_path", path == null ? JSONObject.NULL : path).put("hunk_header", body.opt("hunk_header")));
        if (decision.equals("approve")) {
            s.pane.add("Revision " + revision + " approved");
            changed(s, "session.updated", "Revision " + revision + " approved");
            return receipt("review", key, s, null, "Approved revision " + revision);
        }
        if (approvalOf(s) != null) return receipt("review", key, s, s.name() + " is waiting on a question", null);
        String hunk = body.isNull("hunk_header") ? "" : " at " + body.optString("hunk_header");
        startWork(s, "Please change " + (path == null ? "this revision" : path + hunk) + ": " + (note.isEmpty() ? "see the review" : note));
        for (Map.Entry<String, RepoFile> e : repo.files.entrySet()) {
            if (path == null && !e.getValue().status().isEmpty() && e.getValue().after != null) path = e.getKey();
        }
        s.editPath = path;
        s.editNote = note.isEmpty() ? "requested change" : note;
        return receipt("review", key, s, null, "Requested changes from " + s.name());
    }

    // ---- repository ----

    /** The session's repository; refused when the host has no adapter or the folder no repository. */
    private Repo repoOf(Session s) {
        JSONObject machine = machines.get(s.info.optString("machine_id"));
        if (machine != null && !machine.optBoolean("adapter", true)) {
            throw new Refusal(409, "diff_unavailable_remote", "No bridge adapter runs on " + machine.optString("label"));
        }
        Repo repo = repos.get(s.repo);
        if (repo == null) throw new Refusal(409, "not_a_repository", s.info.optString("cwd") + " isn't a Git repository");
        return repo;
    }

    private static String fingerprint(Repo repo) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, RepoFile> e : repo.files.entrySet()) {
                digest.update((e.getKey() + "\0" + e.getValue().after + "\0").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fileId(String path) {
        return "f" + Integer.toHexString(path.hashCode());
    }

    private static JSONObject changes(Repo repo) throws JSONException {
        JSONArray files = new JSONArray();
        for (Map.Entry<String, RepoFile> e : repo.files.entrySet()) {
            RepoFile f = e.getValue();
            if (f.status().isEmpty() || WITHHELD.matcher(e.getKey()).find()) continue;
            int added = 0;
            int deleted = 0;
            for (JSONObject line : f.binary ? List.<JSONObject>of() : diff(f)) {
                if (line.getString("kind").equals("add")) added++;
                if (line.getString("kind").equals("del")) deleted++;
            }
            String status = Map.of("M", "modified", "D", "deleted", "?", "untracked", "A", "added").get(f.status());
            files.put(new JSONObject().put("file_id", fileId(e.getKey())).put("path", e.getKey()).put("old_path", JSONObject.NULL)
                    .put("status", status).put("additions", added).put("deletions", deleted).put("content", f.binary ? "binary" : "text"));
        }
        return new JSONObject().put("repo_name", repo.name).put("repo_id", repo.id).put("fingerprint", fingerprint(repo))
                .put("base_commit", repo.base == null ? JSONObject.NULL : repo.base).put("files", files);
    }

    /** The line diff of a file (longest common subsequence): {kind add|del|ctx, old, new, text}. */
    private static List<JSONObject> diff(RepoFile f) throws JSONException {
        List<String> a = f.before == null ? List.of() : f.before;
        List<String> b = f.after == null ? List.of() : f.after;
        int[][] common = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--) {
            for (int j = b.size() - 1; j >= 0; j--) {
                common[i][j] = a.get(i).equals(b.get(j)) ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        List<JSONObject> lines = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < a.size() || j < b.size()) {
            if (i < a.size() && j < b.size() && a.get(i).equals(b.get(j))) {
                lines.add(new JSONObject().put("kind", "ctx").put("old", ++i).put("new", ++j).put("text", a.get(i - 1)));
            } else if (i < a.size() && (j == b.size() || common[i + 1][j] >= common[i][j + 1])) {
                lines.add(new JSONObject().put("kind", "del").put("old", ++i).put("new", JSONObject.NULL).put("text", a.get(i - 1)));
            } else {
                lines.add(new JSONObject().put("kind", "add").put("old", JSONObject.NULL).put("new", ++j).put("text", b.get(j - 1)));
            }
        }
        return lines;
    }

    /** A file's diff in hunks: changes with up to three lines of context around; secrets are redacted. */
    private static JSONObject hunks(String ref, RepoFile f) throws JSONException {
        List<JSONObject> lines = f.binary ? List.of() : diff(f);
        JSONArray hunks = new JSONArray();
        int redacted = 0;
        for (int k = 0; k < lines.size(); k++) {
            if (lines.get(k).getString("kind").equals("ctx")) continue;
            int start = Math.max(0, k - 3);
            int end = k;
            for (int n = k; n < lines.size() && n <= end + 6; n++) {
                if (!lines.get(n).getString("kind").equals("ctx")) end = n;
            }
            end = Math.min(lines.size() - 1, end + 3);
            JSONArray hunkLines = new JSONArray();
            int oldStart = 0, newStart = 0, oldCount = 0, newCount = 0;
            for (int n = start; n <= end; n++) {
                JSONObject line = lines.get(n);
                if (!line.isNull("old") && oldCount++ == 0) oldStart = line.getInt("old");
                if (!line.isNull("new") && newCount++ == 0) newStart = line.getInt("new");
                if (SECRET.matcher(line.getString("text")).find()) {
                    line.put("text", "[redacted]");
                    redacted++;
                }
                hunkLines.put(line);
            }
            hunks.put(new JSONObject().put("header", "@@ -" + oldStart + "," + oldCount + " +" + newStart + "," + newCount + " @@")
                    .put("lines", hunkLines));
            k = end;
        }
        return new JSONObject().put("diff", new JSONObject().put("ref", ref).put("hunks", hunks).put("redacted", redacted));
    }

    private static JSONObject fileDiff(Repo repo, String fileId, String revision) throws JSONException {
        if (revision != null && !revision.equals(fingerprint(repo))) {
            throw new Refusal(409, "revision_changed", "The changes moved on; reload them");
        }
        for (Map.Entry<String, RepoFile> e : repo.files.entrySet()) {
            if (!fileId(e.getKey()).equals(fileId) || e.getValue().status().isEmpty()) continue;
            if (WITHHELD.matcher(e.getKey()).find()) throw new Refusal(403, "withheld", "This path may hold secrets; the bridge never sends it");
            return hunks(fileId + "@" + fingerprint(repo), e.getValue());
        }
        throw new Refusal(404, "file_not_found", "No changed file " + fileId);
    }

    /** One folder of the repository: folders first, then files, with their git status letters. */
    private static JSONObject listing(Repo repo, String dir) throws JSONException {
        String prefix = dir.isEmpty() ? "" : dir + "/";
        Map<String, JSONObject> entries = new TreeMap<>();
        for (Map.Entry<String, RepoFile> e : repo.files.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            String rest = e.getKey().substring(prefix.length());
            boolean folder = rest.contains("/");
            String name = folder ? rest.substring(0, rest.indexOf('/')) : rest;
            entries.putIfAbsent((folder ? "0" : "1") + name, new JSONObject().put("name", name).put("path", prefix + name)
                    .put("type", folder ? "dir" : "file").put("status", folder ? "" : e.getValue().status())
                    .put("withheld", !folder && WITHHELD.matcher(e.getKey()).find()));
        }
        if (entries.isEmpty() && !dir.isEmpty()) throw new Refusal(404, "no_such_path", "No folder " + dir);
        return new JSONObject().put("repo", repo.name).put("path", dir).put("entries", new JSONArray(entries.values()));
    }

    // ---- terminal and delegation ----

    /** The last lines of the pane; lines that look like secrets are withheld, control characters dropped. */
    private static JSONObject terminal(Session s) throws JSONException {
        JSONArray lines = new JSONArray();
        int redactions = 0;
        int neutralized = 0;
        int from = Math.max(0, s.pane.size() - PANE_LINES);
        for (String raw : s.pane.subList(from, s.pane.size())) {
            String text = raw.replaceAll("\\p{Cntrl}", "");
            if (!text.equals(raw)) neutralized++;
            boolean secret = SECRET.matcher(text).find();
            if (secret) redactions++;
            JSONArray spans = new JSONArray();
            if (!secret && (text.startsWith("> ") || text.startsWith("$ "))) {
                spans.put(new JSONObject().put("start", 0).put("end", 1).put("fg", 0x5FD7FF).put("bold", true));
            } else if (text.startsWith("✗")) {
                spans.put(new JSONObject().put("start", 0).put("end", text.length()).put("fg", 0xFF5C7A).put("bold", false));
            }
            lines.put(new JSONObject().put("text", secret ? "" : text).put("spans", spans).put("redacted", secret));
        }
        return new JSONObject().put("terminal", new JSONObject().put("lines", lines).put("cwd", s.info.optString("cwd"))
                .put("stream", "pane").put("redactions", redactions).put("neutralized", neutralized)
                .put("truncated", from > 0).put("captured_at", now()));
    }

    /**
     * Which agents a task is for: the online ones whose kind, title, host or project the text
     * names, else every online one. A question is not a task.
     */
    private JSONObject resolve(String text) throws JSONException {
        List<String> words = words(text);
        JSONArray named = new JSONArray();
        JSONArray online = new JSONArray();
        for (Session s : sessions.values()) {
            JSONObject json = sessionJson(s);
            if (!json.getBoolean("online")) continue;
            String project = s.info.optString("cwd").replaceAll(".*/", "");
            JSONObject candidate = new JSONObject().put("session_id", s.id).put("agent", s.info.optString("kind"))
                    .put("machine", json.getString("machine_name")).put("project", project);
            online.put(candidate);
            List<String> names = words(s.info.optString("kind") + " " + s.name() + " " + json.getString("machine_name") + " " + project);
            names.retainAll(words);
            if (!names.isEmpty()) named.put(candidate);
        }
        JSONArray candidates = named.length() > 0 ? named : online;
        JSONObject resolution = new JSONObject().put("instruction", text).put("candidates", candidates);
        if (text.endsWith("?")) {
            return resolution.put("status", "no_match").put("reason", "not_an_operation").put("candidates", new JSONArray())
                    .put("message", "That sounds like a question, not a task.");
        }
        if (candidates.length() == 0) {
            return resolution.put("status", "no_match").put("reason", "no_agent").put("message", "No agent is online to take it.");
        }
        JSONObject first = candidates.getJSONObject(0);
        return resolution.put("status", "resolved").put("session_id", first.get("session_id")).put("agent", first.get("agent"))
                .put("machine", first.get("machine")).put("project", first.get("project"));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Received request = new Received(exchange);
            received.add(request);
            String path = request.path.replaceAll("/+$", "");
            if (path.equals("/v1/events") && request.method.equals("GET") && authorized(request)
                    && request.headers.getOrDefault("accept", "").contains("text/event-stream")) {
                stream(exchange, param(request.query, "cursor"));
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = answer(request, path);
                }
                sendJson(exchange, 200, answer);
            }
        } catch (Refusal e) {
            sendError(exchange, e.status, e.code, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendError(exchange, 500, "stand_in_error", "Stand-in error: " + e);
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean authorized(Received request) {
        return tokens.contains(request.headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""));
    }

    /** The answer to a call other than the event stream; errors are thrown as {@link Refusal}. */
    private JSONObject answer(Received request, String path) throws JSONException {
        String method = request.method;
        if (path.equals("/v1/pair") && method.equals("POST")) return pair(request.json().optString("code").trim());
        if (!authorized(request)) throw new Refusal(401, "unauthorized", "This device isn't paired with the bridge");
        if (path.equals("/v1/snapshot") && method.equals("GET")) return snapshot();
        if (path.equals("/v1/events") && method.equals("GET")) {
            String only = param(request.query, "session_id");
            String limit = param(request.query, "limit");
            JSONArray list = new JSONArray();
            for (JSONObject e : events) {
                if (only == null || only.equals(e.getString("session_id"))) list.put(e);
            }
            while (list.length() > (limit == null ? 100 : Integer.parseInt(limit))) list.remove(0);
            return new JSONObject().put("events", list).put("cursor", String.valueOf(events.size()));
        }
        if (path.equals("/v1/actions") && method.equals("GET")) {
            JSONObject receipt = receipts.get(String.valueOf(param(request.query, "idempotency_key")));
            if (receipt == null) throw new Refusal(404, "action_not_found", "No action under that idempotency key");
            return new JSONObject().put("receipt", receipt);
        }
        if (path.equals("/v1/delegate/resolve") && method.equals("POST")) {
            String text = request.json().optString("text").trim();
            if (text.isEmpty()) throw new Refusal(400, "empty_text", "text is empty");
            return new JSONObject().put("resolution", resolve(text));
        }
        if (!path.startsWith("/v1/sessions/")) throw new Refusal(404, "not_found", "Not found: " + method + " " + path);
        String[] parts = path.substring("/v1/sessions/".length()).split("/", 2);
        Session s = sessions.get(parts[0]);
        String rest = parts.length > 1 ? parts[1] : "";
        if (s == null) throw new Refusal(404, "session_not_found", "No session " + parts[0]);
        if (method.equals("POST")) return write(request, s, rest);
        if (rest.equals("insight")) {
            JSONObject insight = new JSONObject().put("model", s.info.opt("model")).put("effort", s.effort)
                    .put("step", s.info.opt("status_text")).put("subagents", s.subagents).put("tasks", s.tasks)
                    .put("messages", s.messages)
                    .put("context", new JSONObject().put("used", s.used).put("window", s.window <= 0 ? JSONObject.NULL : s.window));
            if (s.limit != null) insight.put("limit", new JSONObject().put("message", s.limit));
            return new JSONObject().put("insight", insight);
        }
        if (rest.equals("terminal")) return terminal(s);
        if (rest.equals("changes")) return changes(repoOf(s));
        if (rest.startsWith("changes/")) return fileDiff(repoOf(s), rest.substring(8), param(request.query, "revision"));
        if (rest.equals("files")) {
            String dir = param(request.query, "path");
            return listing(repoOf(s), dir == null ? "" : dir.replaceAll("^/+|/+$", ""));
        }
        throw new Refusal(404, "not_found", "Not found: " + method + " " + path);
    }

    /** Exchanges the one-time code for a token; the code is gone after one use. */
    private JSONObject pair(String given) throws JSONException {
        if (code == null || !code.equals(given)) {
            throw new Refusal(403, "invalid_code", "That code isn't right. Run enroll again for a new one.");
        }
        boolean expired = Instant.now().isAfter(codeExpires);
        code = null;
        if (expired) throw new Refusal(410, "code_expired", "That code has expired. Run enroll again for a new one.");
        return new JSONObject().put("token", issueToken()).put("scopes", new JSONArray(List.of("read", "act")));
    }

    /** The event stream: the events after the cursor (or from now on), then each new one, until stopped. */
    private void stream(HttpExchange exchange, String cursor) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(": stream open\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        HttpServer mine = server;
        int sent;
        synchronized (this) {
            openStreams++;
            sent = cursor == null || !cursor.matches("\\d{1,9}") ? events.size() : Math.min(events.size(), Integer.parseInt(cursor));
        }
        try {
            while (true) {
                StringBuilder frames = new StringBuilder();
                synchronized (this) {
                    if (events.size() <= sent && server == mine) wait(15000L);
                    if (server != mine) return;
                    for (; sent < events.size(); sent++) {
                        JSONObject e = events.get(sent);
                        frames.append("id: ").append(e.optString("cursor")).append("\nevent: ").append(e.optString("type"))
                                .append("\ndata: ").append(e).append("\n\n");
                    }
                }
                out.write((frames.length() == 0 ? ": keep-alive\n\n" : frames.toString()).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                openStreams--;
            }
        }
    }

    // ---- helpers ----

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JSONArray orEmpty(Object array) {
        return array instanceof JSONArray ? (JSONArray) array : new JSONArray();
    }

    private static List<String> lines(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    /** The data file with each "-35m" / "-2h" / "-1d" string turned into that long before now. */
    private static Object datedFromNow(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.put(key, datedFromNow(json.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) array.put(i, datedFromNow(array.get(i)));
        } else if (value instanceof String) {
            Matcher m = AGO.matcher((String) value);
            if (m.matches()) {
                long n = Long.parseLong(m.group(1));
                Duration back = m.group(2).equals("m") ? Duration.ofMinutes(n) : m.group(2).equals("h") ? Duration.ofHours(n) : Duration.ofDays(n);
                return Instant.now().minus(back).truncatedTo(ChronoUnit.SECONDS).toString();
            }
        }
        return value;
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    private static String firstLine(String text) {
        String line = text.strip().split("\n")[0];
        return line.length() > 60 ? line.substring(0, 59) + "…" : line;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }
}
