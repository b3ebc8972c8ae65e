// Stand-in for an outside server: the workspace host an R1 pairs with (Settings, "Host & devices":
// the host address and a device token, sent as "Authorization: Bearer <token>"). It serves the
// device policy (GET /device, POST /device/ringing), the changes feed (GET /changes?since=),
// notes (GET/POST /notes, GET/PUT /notes/{id}, POST /notes/{id}/transcribe), prompts with
// revisions and leases (GET/POST /prompts, GET/PUT /prompts/{id}, POST/DELETE /prompts/{id}/lease,
// POST /prompts/{id}/run), runs (GET /runs, GET /runs/{id}, POST /runs/{id}/{approval|stop|reconcile})
// and the resume point (GET/PUT /resume), plus an operator console under /admin. Data lives in
// memory; run output and transcripts are computed from what was sent. Only for tests and the start
// runner, on 127.0.0.1.
package stubs.workspace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.StubHttp;
import stubs.StubHttp.RequestLog;

import static stubs.StubHttp.daemon;
import static stubs.StubHttp.pieces;
import static stubs.StubHttp.sendJson;
import static stubs.StubHttp.words;

/**
 * A small workspace host for tests. Start it with {@link #start()} (ephemeral port) and pair the
 * app with {@code baseUrl} and {@link #deviceToken()}; every device call must carry that token
 * as a bearer token (an unknown token gets 401, which the app takes as "revoked").
 *
 * <p>The rules it keeps, as the app expects them:
 * <ul>
 * <li>Errors are JSON {@code {"error": message, "code": name, ...}}; the app shows "error".</li>
 * <li>Revisions: PUT /notes/{id}, POST /notes/{id}/transcribe, PUT /prompts/{id} and PUT /resume
 * carry {@code base_revision}; a stale one is refused with 409 {@code code: "revision_conflict"}
 * (with the current copy under "current"). POST /prompts/{id}/run with a stale {@code revision}
 * is refused the same way.</li>
 * <li>Leases: POST /prompts/{id}/lease gives this device its lease token (the same token again
 * while it holds the lease); a lease held by another device is refused with 423
 * {@code code: "lease_held"} unless {@code takeover} is true. PUT /prompts/{id} without the
 * current {@code lease_token} is refused with 423 ({@code lease_required} / {@code lease_lost}).</li>
 * <li>Runs: POST /prompts/{id}/run snapshots the prompt (title, instruction, blocks) and runs its
 * text: queued, running, the output streamed into "output" a few words a step, then completed.
 * The output is computed from the text (word count, words reversed, last word). A text with a
 * word such as "approve", "approval" or "permission" first waits for an approval
 * ({@code status: "waiting_for_approval"}, {@code approval.id}) until POST /runs/{id}/approval
 * allows it ("allow_once") or denies it ("deny", the run fails); the word "fail" makes it fail
 * at the end; the word "unconfirmed" leaves it in "submission_unknown" until "reconcile". A
 * "stop" moves it to "stopping" and then "cancelled". A repeated request_id returns the same run
 * (or does nothing again), and without {@code run_again} a revision already run is refused
 * with 409 {@code already_run}.</li>
 * <li>Transcription answers with text computed from the stored recording: for a WAV file its
 * length in seconds and its peak level, otherwise its size.</li>
 * <li>The changes feed lists the kinds (note, prompt, run, resume) changed after the client's
 * clock; a clock from the future (a restarted host) gets no "kinds", which means "sync all".</li>
 * <li>Policy: {@link #markLost}, {@link #markFound}, {@link #revoke}, {@link #wipe} change what
 * GET /device answers. A revoked device gets 403 everywhere but /device; a lost device may read
 * but its writes are refused with 423 {@code device_lost}.</li>
 * </ul>
 * Tests read what arrived with {@link #requests()} and change the host's data with the methods
 * below (or, from outside, the /admin endpoints with "Authorization: Bearer " + {@link #adminKey()}).
 */
public final class WorkspaceStubServer {

    /** Name of the host as GET /device reports it (the app shows "Paired with ..."). */
    public static final String HOST_NAME = "Workspace host (stand-in)";

    private static final Set<String> TERMINAL = Set.of("completed", "failed", "cancelled", "canceled", "interrupted");

    /** One request the server received, with the status code it was answered. */
    public static final class Received extends StubHttp.Received {
        /** The status code answered (0 until answered). */
        public volatile int status;

        Received(HttpExchange exchange) throws IOException {
            super(exchange);
        }

        /** The bearer token sent, or "". */
        public String token() {
            String auth = headers.getOrDefault("authorization", "");
            return auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }

        @Override
        public String toString() {
            return super.toString() + " -> " + status;
        }
    }

    /** A paired device and the policy the host holds for it. */
    public static final class Device {
        public final String token;
        public final String name;
        boolean lost;
        boolean revoked;
        boolean wipe;
        boolean ring;
        boolean managed;
        String lostMessage = "";
        String returnMessage = "";

        Device(String token, String name) {
            this.token = token;
            this.name = name;
        }

        JSONObject policy() {
            return obj("name", HOST_NAME, "device_name", name, "lost", lost, "revoked", revoked, "wipe", wipe,
                    "ring", ring, "managed", managed, "lost_message", lostMessage, "return_message", returnMessage);
        }
    }

    private static final class Lease {
        final String token;
        /** The holder's device token, or "console" for a lease taken by the operator. */
        final String holder;
        long expiresAt;

        Lease(String token, String holder, long expiresAt) {
            this.token = token;
            this.holder = holder;
            this.expiresAt = expiresAt;
        }
    }

    /** A run of a prompt; guarded by the server's monitor. */
    private static final class Run {
        final String id;
        final String promptId;
        final long revision;
        final String requestId;
        final String device;
        final JSONObject snapshot;
        final String text;
        final List<String> pieces;
        final boolean wantsApproval;
        final boolean failsAtEnd;
        final long createdAt;
        String status = "queued";
        final StringBuilder output = new StringBuilder();
        String error = "";
        JSONObject approval;
        int approvals;
        int nextPiece;
        boolean approvalAnswered;
        long updatedAt;

        Run(String id, String promptId, long revision, String requestId, String device, JSONObject snapshot, long now) {
            this.id = id;
            this.promptId = promptId;
            this.revision = revision;
            this.requestId = requestId;
            this.device = device;
            this.snapshot = snapshot;
            this.text = promptText(snapshot);
            this.pieces = pieces(replyFor(text), 3);
            List<String> words = words(text);
            this.wantsApproval = words.stream().anyMatch(w -> w.startsWith("approv") || w.startsWith("permission"));
            this.failsAtEnd = words.contains("fail");
            this.createdAt = now;
            this.updatedAt = now;
        }

        boolean terminal() {
            return TERMINAL.contains(status);
        }

        JSONObject json() {
            JSONObject json = obj("id", id, "prompt_id", promptId, "revision", revision, "request_id", requestId,
                    "status", status, "output", output.toString(), "error", error, "snapshot", copy(snapshot),
                    "device", device, "created_at", createdAt, "updated_at", updatedAt);
            if (approval != null && status.equals("waiting_for_approval")) {
                put(json, "approval", copy(approval));
            }
            return json;
        }
    }

    private final String adminKey = randomToken();
    private final String defaultToken;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> notes = new LinkedHashMap<>();
    private final Map<String, byte[]> audio = new LinkedHashMap<>();
    private final Map<String, JSONObject> prompts = new LinkedHashMap<>();
    private final Map<String, Lease> leases = new LinkedHashMap<>();
    private final Map<String, Run> runs = new LinkedHashMap<>();
    private final Map<String, String> runsByRequest = new LinkedHashMap<>();
    /** Run actions already applied, by their request_id, so a retried action is not applied twice. */
    private final Set<String> actionsDone = new LinkedHashSet<>();
    private final TreeMap<Long, String> changeLog = new TreeMap<>();
    private final RequestLog<Received> received = new RequestLog<>();
    private JSONObject resume = obj("revision", 0L, "prompt_id", null, "block_id", null, "scroll_y", 0, "updated_at", 0L);
    private long clock;
    private long lastTime;
    private int counter;
    private volatile long stepDelayMs = 200L;
    private volatile long leaseTtlMs = 5 * 60_000L;
    private volatile boolean acceptAnyToken;
    private volatile boolean resumeDown;
    private volatile HttpServer server;
    private ExecutorService handlers;
    private ScheduledExecutorService ticker;
    private String baseUrl;

    /** A host with one paired device ("Test R1") whose token is {@link #deviceToken()}. */
    public WorkspaceStubServer() {
        defaultToken = randomToken();
        devices.put(defaultToken, new Device(defaultToken, "Test R1"));
    }

    // ---- lifecycle -------------------------------------------------------------------------

    /** Starts on 127.0.0.1 with an ephemeral port; returns the base URL (no trailing slash). */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1:port (0: ephemeral); returns the base URL (no trailing slash). */
    public synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl;
        }
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handlers = Executors.newCachedThreadPool(r -> daemon(r, "workspace-stub-http"));
        ticker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "workspace-stub-runs"));
        created.setExecutor(handlers);
        created.createContext("/", this::handle);
        created.start();
        server = created;
        baseUrl = "http://127.0.0.1:" + created.getAddress().getPort();
        return baseUrl;
    }

    /** Stops the server and its run clock. The data stays (a later start serves it again). */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        ticker.shutdownNow();
        handlers.shutdownNow();
        server = null;
    }

    public synchronized String baseUrl() {
        return baseUrl;
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    // ---- settings and devices ----------------------------------------------------------------

    /** The token of the device paired from the start (32 hex characters). */
    public String deviceToken() {
        return defaultToken;
    }

    /** The key of the /admin endpoints ("Authorization: Bearer " + key). */
    public String adminKey() {
        return adminKey;
    }

    /** Time between two steps of a run (default 200 ms). */
    public WorkspaceStubServer setStepDelayMs(long ms) {
        this.stepDelayMs = Math.max(0L, ms);
        return this;
    }

    /** How long a lease keeps other devices out without a takeover (default 5 minutes). */
    public WorkspaceStubServer setLeaseTtlMs(long ms) {
        this.leaseTtlMs = Math.max(0L, ms);
        return this;
    }

    /** With true, any unknown bearer token of 16 or more characters pairs a new device on first use. */
    public WorkspaceStubServer setAcceptAnyToken(boolean accept) {
        this.acceptAnyToken = accept;
        return this;
    }

    /** With true, the resume point answers 503, as while the host's store for it is briefly down. */
    public WorkspaceStubServer setResumeDown(boolean down) {
        this.resumeDown = down;
        return this;
    }

    /** Pairs another device; returns its token. */
    public synchronized String addDevice(String name) {
        return addDevice(randomToken(), name);
    }

    /** Pairs another device with the given token; returns the token. */
    public synchronized String addDevice(String token, String name) {
        devices.put(token, new Device(token, name));
        return token;
    }

    /** The policy GET /device answers for a device (the default one when token is null). */
    public synchronized JSONObject policy(String token) {
        return device(token).policy();
    }

    public JSONObject policy() {
        return policy(null);
    }

    /** Marks the default device lost: it locks, shows message and rings when ring is true. */
    public WorkspaceStubServer markLost(String message, boolean ring) {
        return markLost(null, message, ring);
    }

    public synchronized WorkspaceStubServer markLost(String token, String message, boolean ring) {
        Device device = device(token);
        device.lost = true;
        device.ring = ring;
        device.lostMessage = message == null ? "" : message;
        device.returnMessage = "";
        return this;
    }

    /** Ends the lost state of the default device; returnMessage is shown afterwards. */
    public WorkspaceStubServer markFound(String returnMessage) {
        return markFound(null, returnMessage);
    }

    public synchronized WorkspaceStubServer markFound(String token, String returnMessage) {
        Device device = device(token);
        device.lost = false;
        device.ring = false;
        device.lostMessage = "";
        device.returnMessage = returnMessage == null ? "" : returnMessage;
        return this;
    }

    /** Revokes the default device's shared access: /device says so, everything else answers 403. */
    public WorkspaceStubServer revoke() {
        return revoke(null);
    }

    public synchronized WorkspaceStubServer revoke(String token) {
        device(token).revoked = true;
        return this;
    }

    /** Gives a revoked device its access back (the app has to pair again). */
    public synchronized WorkspaceStubServer restoreAccess(String token) {
        Device device = device(token);
        device.revoked = false;
        device.wipe = false;
        return this;
    }

    /** Asks the default device to clear its local workspace (policy "wipe"); implies revoked. */
    public WorkspaceStubServer wipe() {
        return wipe(null);
    }

    public synchronized WorkspaceStubServer wipe(String token) {
        Device device = device(token);
        device.wipe = true;
        device.revoked = true;
        return this;
    }

    /** Whether the host also manages the device's Hermes connection (policy "managed"). */
    public synchronized WorkspaceStubServer setManaged(boolean managed) {
        device(null).managed = managed;
        return this;
    }

    // ---- data, for tests -----------------------------------------------------------------------

    /** Adds a text note as if written on another device; returns it. */
    public synchronized JSONObject addNote(String title, String text) {
        return createNote("note-" + (++counter), title, text, "text", null, null, "console");
    }

    /** Adds a voice note (e.g. {@link #wav}) as if recorded on another device; returns it. */
    public synchronized JSONObject addVoiceNote(String title, byte[] recording, String format) {
        return createNote("note-" + (++counter), title, "", "audio", recording, format, "console");
    }

    /** Edits a note as another device would (its revision goes up). */
    public synchronized JSONObject editNote(String id, String title, String text) {
        JSONObject note = require(notes, id);
        put(note, "title", title);
        put(note, "text", text);
        bump(note, "note", "console");
        return copy(note);
    }

    public synchronized JSONObject note(String id) {
        JSONObject note = notes.get(id);
        return note == null ? null : copy(note);
    }

    public synchronized List<JSONObject> notes() {
        return copies(notes.values());
    }

    /** The recording stored with a note, or null. */
    public synchronized byte[] audio(String noteId) {
        byte[] bytes = audio.get(noteId);
        return bytes == null ? null : bytes.clone();
    }

    /** Adds a prompt with one text block a text; returns it. */
    public synchronized JSONObject addPrompt(String id, String title, String instruction, String... texts) {
        JSONArray blocks = new JSONArray();
        for (String text : texts) {
            blocks.put(obj("id", "block-" + (++counter), "kind", "text", "text", text));
        }
        String promptId = id == null ? "prompt-" + (++counter) : id;
        return copy(createPrompt(promptId, title, instruction, blocks, "console"));
    }

    /** Edits a prompt as another device would: its revision goes up (a later base_revision is stale). */
    public synchronized JSONObject editPrompt(String id, String title, String instruction) {
        JSONObject prompt = require(prompts, id);
        put(prompt, "title", title);
        put(prompt, "instruction", instruction);
        bump(prompt, "prompt", "console");
        return copy(prompt);
    }

    public synchronized JSONObject prompt(String id) {
        JSONObject prompt = prompts.get(id);
        return prompt == null ? null : copy(prompt);
    }

    public synchronized List<JSONObject> prompts() {
        return copies(prompts.values());
    }

    /**
     * Another device of the workspace ("console") starts a shared chat: a "shared-" prompt holding
     * the question as its one text block, and a run of it; returns the run.
     */
    public synchronized JSONObject startSharedChat(String question) {
        String id = "shared-" + (++counter);
        String title = question.replace('\n', ' ');
        createPrompt(id, title.substring(0, Math.min(80, title.length())), "",
                new JSONArray().put(obj("id", "block-" + (++counter), "kind", "text", "text", question)), "console");
        try {
            return (JSONObject) startRun(id, prompts.get(id), new JSONObject(), new Device("console", "console"))[1];
        } catch (Refusal refused) {
            throw new IllegalArgumentException(refused.getMessage());
        }
    }

    /** Another device ("console") takes the prompt's lease; returns its token. */
    public synchronized String holdLease(String promptId) {
        require(prompts, promptId);
        Lease lease = new Lease("lease-" + randomToken(), "console", System.currentTimeMillis() + leaseTtlMs);
        leases.put(promptId, lease);
        return lease.token;
    }

    /** The current lease token of a prompt, or null. */
    public synchronized String leaseToken(String promptId) {
        Lease lease = leases.get(promptId);
        return lease == null ? null : lease.token;
    }

    public synchronized void releaseLease(String promptId) {
        leases.remove(promptId);
    }

    public synchronized JSONObject run(String id) {
        Run run = runs.get(id);
        return run == null ? null : run.json();
    }

    public synchronized List<JSONObject> runs() {
        List<JSONObject> list = new ArrayList<>();
        for (Run run : runs.values()) {
            list.add(run.json());
        }
        return list;
    }

    /** Waits until the run has the status (or timeoutMs passed); returns the run as it then is. */
    public JSONObject awaitRunStatus(String runId, String status, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (true) {
                Run run = runs.get(runId);
                long left = end - System.currentTimeMillis();
                if (run != null && run.status.equals(status) || left <= 0) {
                    return run == null ? null : run.json();
                }
                wait(left);
            }
        }
    }

    /** Puts a run into "submission_unknown", as when Hermes did not confirm it ("reconcile" resumes it). */
    public synchronized void markSubmissionUnknown(String runId) {
        Run run = require(runs, runId);
        if (!run.terminal()) {
            setStatus(run, "submission_unknown");
        }
    }

    public synchronized JSONObject resume() {
        return copy(resume);
    }

    /** The host's change clock (the "clock" of GET /changes). */
    public synchronized long clock() {
        return clock;
    }

    /** The kinds changed after the clock since (what GET /changes?since= lists). */
    public synchronized Set<String> changedSince(long since) {
        return new LinkedHashSet<>(changeLog.tailMap(since, false).values());
    }

    /** Every request received so far, oldest first. */
    public List<Received> requests() {
        return received.all();
    }

    /** The requests with this method whose path ends with pathSuffix. */
    public List<Received> requests(String method, String pathSuffix) {
        return received.matching(method, pathSuffix);
    }

    public void clearRequests() {
        received.clear();
    }

    // ---- computed answers ----------------------------------------------------------------------

    /** The output of a run of text: its word count, its words reversed and its last word. */
    public static String replyFor(String text) {
        return StubHttp.replyFor(text);
    }

    /** The text a prompt runs: its instruction, then each block's text, joined by blank lines. */
    public static String promptText(JSONObject prompt) {
        List<String> parts = new ArrayList<>();
        String instruction = prompt.optString("instruction").trim();
        if (!instruction.isEmpty() && !instruction.equals("null")) {
            parts.add(instruction);
        }
        JSONArray blocks = prompt.optJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null) {
                continue;
            }
            String text = block.optString("text").trim();
            if (!text.isEmpty() && !text.equals("null")) {
                parts.add(text);
            } else if (block.optString("kind").equals("audio")) {
                parts.add("[Voice note · transcript pending]");
            }
        }
        return String.join("\n\n", parts);
    }

    /**
     * What the host "hears" in a recording: for a 8/16-bit PCM WAV file its length and peak level,
     * e.g. "Voice note: 1.5 seconds, peak level 0.50."; otherwise its size and format.
     */
    public static String transcriptFor(byte[] recording, String format) {
        double[] measure = measureWav(recording);
        if (measure == null) {
            return String.format(Locale.ROOT, "Voice note: %d bytes of %s audio, not WAV, so not measured.",
                    recording.length, format == null || format.isBlank() ? "unknown" : format);
        }
        return String.format(Locale.ROOT, "Voice note: %.1f seconds, peak level %.2f.", measure[0], measure[1]);
    }

    /** {seconds, peak 0..1} of a PCM WAV file, or null when it is not one. */
    public static double[] measureWav(byte[] wav) {
        if (wav == null || wav.length < 12 || !ascii(wav, 0, "RIFF") || !ascii(wav, 8, "WAVE")) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int rate = 0;
        int bits = 0;
        int offset = 12;
        while (offset + 8 <= wav.length) {
            int size = buffer.getInt(offset + 4);
            int body = offset + 8;
            if (ascii(wav, offset, "fmt ") && body + 16 <= wav.length) {
                int encoding = buffer.getShort(body) & 0xffff;
                channels = buffer.getShort(body + 2) & 0xffff;
                rate = buffer.getInt(body + 4);
                bits = buffer.getShort(body + 14) & 0xffff;
                if (encoding != 1 && encoding != 0xfffe) {
                    return null;
                }
            } else if (ascii(wav, offset, "data")) {
                if (channels <= 0 || rate <= 0 || (bits != 16 && bits != 8)) {
                    return null;
                }
                // A recorder stopped early may leave the size 0 or too large: then the rest is data.
                int length = size <= 0 || body + (long) size > wav.length ? wav.length - body : size;
                int bytesPerSample = bits / 8;
                int samples = length / bytesPerSample;
                int peak = 0;
                for (int i = 0; i < samples; i++) {
                    int at = body + i * bytesPerSample;
                    int value = bits == 16 ? Math.abs((int) buffer.getShort(at)) : Math.abs((wav[at] & 0xff) - 128) << 8;
                    peak = Math.max(peak, value);
                }
                double seconds = samples / (double) channels / rate;
                return new double[] {seconds, Math.min(1.0, peak / 32768.0)};
            }
            if (size < 0) {
                return null;
            }
            offset = body + size + (size & 1);
        }
        return null;
    }

    /** A 16-bit mono WAV file of a tone lasting seconds whose peak is level (0..1), for tests. */
    public static byte[] wav(double seconds, double level, int sampleRate) {
        int samples = (int) Math.round(seconds * sampleRate);
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        int amplitude = (int) Math.round(Math.max(0.0, Math.min(1.0, level)) * 32767);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) Math.round(amplitude * Math.sin(2 * Math.PI * 440.0 * i / sampleRate)));
        }
        return buffer.array();
    }

    // ---- state changes (callers hold the monitor) ----------------------------------------------

    private Device device(String token) {
        Device device = devices.get(token == null ? defaultToken : token);
        if (device == null) {
            throw new IllegalArgumentException("No device with this token");
        }
        return device;
    }

    private static <T> T require(Map<String, T> map, String id) {
        T value = map.get(id);
        if (value == null) {
            throw new IllegalArgumentException("Not on the host: " + id);
        }
        return value;
    }

    /** A wall-clock time that never repeats or goes back, so updated_at always grows. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** Records that a kind changed; wakes {@link #awaitRunStatus} waiters. */
    private void changed(String kind) {
        changeLog.put(++clock, kind);
        notifyAll();
    }

    /** Raises an item's revision and updated_at and records the change. */
    private void bump(JSONObject item, String kind, String by) {
        put(item, "revision", item.optLong("revision") + 1);
        put(item, "updated_at", now());
        put(item, "updated_by", by);
        changed(kind);
    }

    private JSONObject createNote(String id, String title, String text, String kind, byte[] recording, String format, String by) {
        long at = now();
        JSONObject note = obj("id", id, "title", title, "text", text, "kind", kind, "revision", 1L,
                "created_at", at, "updated_at", at, "updated_by", by);
        notes.put(id, note);
        storeAudio(note, recording, format);
        changed("note");
        return copy(note);
    }

    private void storeAudio(JSONObject note, byte[] recording, String format) {
        if (recording == null) {
            return;
        }
        audio.put(note.optString("id"), recording);
        put(note, "kind", "audio");
        put(note, "format", format == null || format.isBlank() ? "audio/wav" : format);
        put(note, "audio_bytes", recording.length);
        double[] measure = measureWav(recording);
        if (measure != null) {
            put(note, "duration_ms", Math.round(measure[0] * 1000));
        }
    }

    private JSONObject createPrompt(String id, String title, String instruction, JSONArray blocks, String by) {
        long at = now();
        JSONObject prompt = obj("id", id, "title", title, "instruction", instruction, "blocks", blocks,
                "revision", 1L, "created_at", at, "updated_at", at, "updated_by", by, "last_run_id", null);
        prompts.put(id, prompt);
        changed("prompt");
        return prompt;
    }

    private void setStatus(Run run, String status) {
        run.status = status;
        run.updatedAt = now();
        changed("run");
    }

    // ---- the run clock ---------------------------------------------------------------------------

    private void schedule(Run run, long delayMs) {
        ScheduledExecutorService t = ticker;
        if (t != null && !t.isShutdown()) {
            t.schedule(() -> step(run), delayMs, TimeUnit.MILLISECONDS);
        }
    }

    /** One step of a run: start, ask for approval, add a piece of output, finish, or end a stop. */
    private synchronized void step(Run run) {
        if (run.terminal()) {
            return;
        }
        switch (run.status) {
            case "waiting_for_approval":
            case "submission_unknown":
                return;
            case "stopping":
                run.error = "Stopped before it finished";
                setStatus(run, "cancelled");
                return;
            case "queued":
                setStatus(run, words(run.text).contains("unconfirmed") ? "submission_unknown" : "running");
                break;
            default:
                if (run.wantsApproval && !run.approvalAnswered && run.approval == null) {
                    int n = words(run.text).size();
                    run.approval = obj("id", "approval-" + run.id + "-" + (++run.approvals),
                            "description", "Allow Hermes to reverse " + n + " words?",
                            "command", "reverse-words " + n, "choices", new JSONArray().put("allow_once").put("deny"));
                    setStatus(run, "waiting_for_approval");
                    return;
                }
                if (run.nextPiece < run.pieces.size()) {
                    run.output.append(run.pieces.get(run.nextPiece++));
                    run.updatedAt = now();
                    changed("run");
                } else if (run.failsAtEnd) {
                    run.error = "Asked to fail after " + words(run.text).size() + " words";
                    setStatus(run, "failed");
                    return;
                } else {
                    setStatus(run, "completed");
                    return;
                }
        }
        schedule(run, stepDelayMs);
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    /** A refusal: HTTP status, error code name, message and extra fields. */
    private static final class Refusal extends Exception {
        final int status;
        final JSONObject body;

        Refusal(int status, String code, String message, Object... extra) {
            super(message);
            this.status = status;
            this.body = obj(extra);
            put(body, "error", message);
            put(body, "code", code);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received request = null;
        try {
            request = new Received(exchange);
            received.add(request);
            Object[] answer;
            try {
                answer = route(request);
            } catch (Refusal refusal) {
                answer = new Object[] {refusal.status, refusal.body};
            } catch (IllegalArgumentException | JSONException e) {
                answer = new Object[] {400, obj("error", "Bad request: " + e.getMessage(), "code", "bad_request")};
            }
            request.status = (Integer) answer[0];
            sendJson(exchange, (Integer) answer[0], (JSONObject) answer[1]);
        } catch (IOException e) {
            // The client went away.
        } catch (RuntimeException e) {
            if (request != null) {
                request.status = 500;
            }
            sendJson(exchange, 500, obj("error", "Stand-in error: " + e, "code", "internal"));
        } finally {
            exchange.close();
        }
    }

    private static Object[] ok(JSONObject json) {
        return new Object[] {200, json};
    }

    private static Object[] created(JSONObject json) {
        return new Object[] {201, json};
    }

    private static JSONObject items(List<JSONObject> list) {
        return obj("items", new JSONArray(list));
    }

    private Object[] route(Received request) throws Refusal, JSONException {
        String path = request.path;
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] parts = path.substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        String method = request.method;
        if (path.equals("/health")) {
            return ok(obj("ok", true, "name", HOST_NAME));
        }
        if (parts[0].equals("admin")) {
            if (!adminKey.equals(request.token())) {
                throw new Refusal(401, "unauthorized", "Wrong admin key");
            }
            return admin(method, parts, request.json());
        }
        synchronized (this) {
            Device device = authenticate(request.token());
            JSONObject body = request.json();
            if (path.equals("/device")) {
                if (method.equals("GET")) {
                    return ok(device.policy());
                }
                throw notAllowed();
            }
            if (path.equals("/device/ringing") && method.equals("POST")) {
                device.ring = body.optBoolean("ringing", false) && device.lost;
                return ok(device.policy());
            }
            if (device.revoked) {
                throw new Refusal(403, "device_revoked", "Shared access of this R1 was revoked on the host");
            }
            boolean release = method.equals("DELETE") && parts.length == 3 && parts[2].equals("lease");
            if (device.lost && !method.equals("GET") && !release) {
                throw new Refusal(423, "device_lost", "This R1 is marked lost on the host");
            }
            switch (parts[0]) {
                case "changes":
                    return ok(changes(request.query));
                case "resume":
                    return resume(method, body, device);
                case "notes":
                    return notesRoute(method, parts, body, device);
                case "prompts":
                    return promptsRoute(method, parts, body, device);
                case "runs":
                    return runsRoute(method, parts, body);
                default:
                    throw notFound(path);
            }
        }
    }

    private Device authenticate(String token) throws Refusal {
        Device device = devices.get(token);
        if (device == null && acceptAnyToken && token.length() >= 16) {
            device = new Device(token, "R1 " + token.substring(0, 4));
            devices.put(token, device);
        }
        if (device == null) {
            throw new Refusal(401, "unknown_device", token.isEmpty() ? "Pair this R1 with the host first"
                    : "This device token is not paired with the host");
        }
        return device;
    }

    private static Refusal notFound(String what) {
        return new Refusal(404, "not_found", "Not found: " + what);
    }

    private static Refusal notAllowed() {
        return new Refusal(405, "method_not_allowed", "Method not allowed");
    }

    private static Refusal stale(String what, long base, JSONObject current) {
        return new Refusal(409, "revision_conflict", "This " + what + " changed on another device (revision "
                + current.optLong("revision") + ", edited from " + base + ")", "revision", current.optLong("revision"),
                "current", copy(current));
    }

    private static long baseRevision(JSONObject body) throws Refusal {
        if (!body.has("base_revision") || body.isNull("base_revision")) {
            throw new Refusal(428, "base_revision_required", "Send the base_revision this edit started from");
        }
        return body.optLong("base_revision", -1L);
    }

    private JSONObject changes(String query) {
        long since = 0L;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("since=")) {
                    try {
                        since = Long.parseLong(pair.substring(6));
                    } catch (NumberFormatException e) {
                        since = Long.MAX_VALUE;
                    }
                }
            }
        }
        JSONObject answer = obj("clock", clock);
        if (since <= clock) {
            put(answer, "kinds", new JSONArray(changedSince(since)));
        }
        return answer;
    }

    private Object[] resume(String method, JSONObject body, Device device) throws Refusal {
        if (resumeDown) {
            throw new Refusal(503, "unavailable", "The resume point is briefly unavailable");
        }
        if (method.equals("GET")) {
            return ok(copy(resume));
        }
        if (!method.equals("PUT")) {
            throw notAllowed();
        }
        long base = baseRevision(body);
        if (base != resume.optLong("revision")) {
            throw stale("resume point", base, resume);
        }
        resume = obj("revision", resume.optLong("revision") + 1, "prompt_id", body.opt("prompt_id"),
                "block_id", body.opt("block_id"), "scroll_y", body.optInt("scroll_y"), "updated_at", now(),
                "updated_by", device.name);
        changed("resume");
        return ok(copy(resume));
    }

    private Object[] notesRoute(String method, String[] parts, JSONObject body, Device device) throws Refusal {
        if (parts.length == 1) {
            if (method.equals("GET")) {
                List<JSONObject> list = copies(notes.values());
                list.sort((a, b) -> Long.compare(b.optLong("updated_at"), a.optLong("updated_at")));
                return ok(items(list));
            }
            if (!method.equals("POST")) {
                throw notAllowed();
            }
            String id = body.optString("id").trim();
            byte[] recording = decodeAudio(body);
            String format = body.optString("audio_format", body.optString("format", ""));
            JSONObject existing = notes.get(id);
            if (existing != null) {
                // A create sent again (its answer was lost): the same note, with this content.
                if (!existing.optString("title").equals(body.optString("title"))
                        || !existing.optString("text").equals(body.optString("text")) || recording != null) {
                    put(existing, "title", body.optString("title"));
                    put(existing, "text", body.optString("text"));
                    storeAudio(existing, recording, format);
                    bump(existing, "note", device.name);
                }
                return ok(copy(existing));
            }
            if (id.isEmpty()) {
                id = "note-" + (++counter);
            }
            String kind = recording != null || body.optString("kind").equals("audio") ? "audio" : "text";
            return created(createNote(id, body.optString("title"), body.optString("text"), kind, recording, format, device.name));
        }
        JSONObject note = notes.get(parts[1]);
        if (note == null) {
            throw notFound("note " + parts[1]);
        }
        if (parts.length == 2) {
            if (method.equals("GET")) {
                return ok(copy(note));
            }
            if (method.equals("PUT")) {
                long base = baseRevision(body);
                if (base != note.optLong("revision")) {
                    throw stale("note", base, note);
                }
                byte[] recording = decodeAudio(body);
                put(note, "title", body.optString("title", note.optString("title")));
                put(note, "text", body.optString("text", note.optString("text")));
                storeAudio(note, recording, body.optString("audio_format", body.optString("format", "")));
                bump(note, "note", device.name);
                return ok(copy(note));
            }
            throw notAllowed();
        }
        if (parts.length == 3 && parts[2].equals("transcribe") && method.equals("POST")) {
            if (body.has("base_revision") && body.optLong("base_revision", -1L) != note.optLong("revision")) {
                throw stale("note", body.optLong("base_revision", -1L), note);
            }
            byte[] recording = audio.get(note.optString("id"));
            if (recording == null) {
                throw new Refusal(422, "no_audio", "This note has no recording on the host to transcribe");
            }
            put(note, "text", transcriptFor(recording, note.optString("format")));
            put(note, "transcribed_at", now());
            bump(note, "note", device.name);
            return ok(copy(note));
        }
        throw notFound(String.join("/", parts));
    }

    private static byte[] decodeAudio(JSONObject body) throws Refusal {
        String encoded = body.optString("audio", "");
        if (encoded.isEmpty() || encoded.equals("null")) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "bad_audio", "audio is not base64");
        }
    }

    private Object[] promptsRoute(String method, String[] parts, JSONObject body, Device device) throws Refusal {
        if (parts.length == 1) {
            if (method.equals("GET")) {
                List<JSONObject> list = copies(prompts.values());
                list.sort((a, b) -> Long.compare(b.optLong("updated_at"), a.optLong("updated_at")));
                return ok(items(list));
            }
            if (!method.equals("POST")) {
                throw notAllowed();
            }
            String id = body.optString("id").trim();
            JSONArray blocks = blocksOf(body, new JSONArray());
            JSONObject existing = prompts.get(id);
            if (existing != null) {
                boolean same = existing.optLong("revision") == 1
                        && existing.optString("title").equals(body.optString("title"))
                        && existing.optString("instruction").equals(body.optString("instruction"))
                        && existing.optJSONArray("blocks").toString().equals(blocks.toString());
                if (same) {
                    return ok(copy(existing));
                }
                throw new Refusal(409, "exists", "A prompt with this id already exists", "current", copy(existing));
            }
            if (id.isEmpty()) {
                id = "prompt-" + (++counter);
            }
            return created(copy(createPrompt(id, body.optString("title"), body.optString("instruction"), blocks, device.name)));
        }
        String id = parts[1];
        JSONObject prompt = prompts.get(id);
        if (prompt == null) {
            throw notFound("prompt " + id);
        }
        if (parts.length == 2) {
            if (method.equals("GET")) {
                return ok(copy(prompt));
            }
            if (!method.equals("PUT")) {
                throw notAllowed();
            }
            String token = body.optString("lease_token", "");
            Lease lease = leases.get(id);
            if (token.isEmpty() || token.equals("null")) {
                throw new Refusal(423, "lease_required", "Take this prompt's lease before publishing it");
            }
            if (lease == null || !lease.token.equals(token)) {
                throw new Refusal(423, "lease_lost", "Editing moved to another device; this lease is no longer current",
                        "holder", lease == null ? null : holderName(lease));
            }
            long base = baseRevision(body);
            if (base != prompt.optLong("revision")) {
                throw stale("prompt", base, prompt);
            }
            put(prompt, "title", body.optString("title", prompt.optString("title")));
            put(prompt, "instruction", body.optString("instruction", prompt.optString("instruction")));
            put(prompt, "blocks", blocksOf(body, prompt.optJSONArray("blocks")));
            bump(prompt, "prompt", device.name);
            lease.expiresAt = System.currentTimeMillis() + leaseTtlMs;
            return ok(copy(prompt));
        }
        if (parts.length == 3 && parts[2].equals("lease")) {
            return lease(method, id, prompt, body, device);
        }
        if (parts.length == 3 && parts[2].equals("run") && method.equals("POST")) {
            return startRun(id, prompt, body, device);
        }
        throw notFound(String.join("/", parts));
    }

    private static JSONArray blocksOf(JSONObject body, JSONArray otherwise) throws Refusal {
        if (!body.has("blocks") || body.isNull("blocks")) {
            return otherwise == null ? new JSONArray() : otherwise;
        }
        JSONArray blocks = body.optJSONArray("blocks");
        if (blocks == null) {
            throw new Refusal(400, "bad_blocks", "blocks must be a list");
        }
        for (int i = 0; i < blocks.length(); i++) {
            if (blocks.optJSONObject(i) == null) {
                throw new Refusal(400, "bad_blocks", "block " + i + " is not an object");
            }
        }
        try {
            return new JSONArray(blocks.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object[] lease(String method, String id, JSONObject prompt, JSONObject body, Device device) throws Refusal {
        Lease lease = leases.get(id);
        long nowMs = System.currentTimeMillis();
        if (method.equals("DELETE")) {
            boolean mine = lease != null && lease.token.equals(body.optString("lease_token"));
            if (mine) {
                leases.remove(id);
            }
            return ok(obj("released", mine, "prompt_id", id));
        }
        if (!method.equals("POST")) {
            throw notAllowed();
        }
        if (lease != null && lease.holder.equals(device.token)) {
            // The holder asking again keeps its token, even after expiry, as nobody took it meanwhile.
            lease.expiresAt = nowMs + leaseTtlMs;
        } else {
            if (lease != null && lease.expiresAt > nowMs && !body.optBoolean("takeover", false)) {
                throw new Refusal(423, "lease_held", "Another device (" + holderName(lease) + ") is editing this prompt",
                        "holder", holderName(lease), "expires_at", lease.expiresAt);
            }
            lease = new Lease("lease-" + randomToken(), device.token, nowMs + leaseTtlMs);
            leases.put(id, lease);
        }
        return ok(obj("lease_token", lease.token, "prompt_id", id, "expires_at", lease.expiresAt,
                "revision", prompt.optLong("revision")));
    }

    /** The name of a lease's holder (never its token). */
    private String holderName(Lease lease) {
        Device holder = devices.get(lease.holder);
        return holder == null ? lease.holder : holder.name;
    }

    private Object[] startRun(String id, JSONObject prompt, JSONObject body, Device device) throws Refusal {
        String requestId = body.optString("request_id", "");
        if (!requestId.isEmpty() && runsByRequest.containsKey(requestId)) {
            return ok(runs.get(runsByRequest.get(requestId)).json());
        }
        long revision = body.has("revision") ? body.optLong("revision", -1L) : prompt.optLong("revision");
        if (revision != prompt.optLong("revision")) {
            throw stale("prompt", revision, prompt);
        }
        String lastRunId = prompt.optString("last_run_id", "");
        Run last = runs.get(lastRunId);
        if (last != null && last.revision == revision && !body.optBoolean("run_again", false)) {
            throw new Refusal(409, "already_run", "This revision of the prompt was already run; send run_again to run it again",
                    "run", last.json());
        }
        JSONObject snapshot = obj("title", prompt.optString("title"), "instruction", prompt.optString("instruction"),
                "blocks", copyArray(prompt.optJSONArray("blocks")));
        JSONArray blocks = snapshot.optJSONArray("blocks");
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block.optString("kind").equals("audio") && block.optString("text").isBlank()) {
                throw new Refusal(422, "transcript_missing", "Transcribe or type the voice notes before running this prompt");
            }
        }
        if (promptText(snapshot).isBlank()) {
            throw new Refusal(422, "empty_prompt", "Add an instruction or note first");
        }
        Run run = new Run("run-" + (++counter), id, revision, requestId.isEmpty() ? "req-" + counter : requestId,
                device.name, snapshot, now());
        runs.put(run.id, run);
        runsByRequest.put(run.requestId, run.id);
        put(prompt, "last_run_id", run.id);
        changed("prompt");
        changed("run");
        schedule(run, Math.min(stepDelayMs, 50L));
        return created(run.json());
    }

    private Object[] runsRoute(String method, String[] parts, JSONObject body) throws Refusal {
        if (parts.length == 1) {
            if (!method.equals("GET")) {
                throw notAllowed();
            }
            List<JSONObject> list = new ArrayList<>();
            for (Run run : runs.values()) {
                list.add(run.json());
            }
            list.sort((a, b) -> Long.compare(b.optLong("updated_at"), a.optLong("updated_at")));
            return ok(items(list));
        }
        Run run = runs.get(parts[1]);
        if (run == null) {
            throw notFound("run " + parts[1]);
        }
        if (parts.length == 2) {
            if (method.equals("GET")) {
                return ok(run.json());
            }
            throw notAllowed();
        }
        if (parts.length != 3 || !method.equals("POST")) {
            throw notFound(String.join("/", parts));
        }
        String action = parts[2];
        if (!action.equals("approval") && !action.equals("stop") && !action.equals("reconcile")) {
            throw new Refusal(404, "unknown_action", "Unknown run action: " + action);
        }
        String requestId = body.optString("request_id", "");
        String key = run.id + "/" + action + "/" + requestId;
        if (!requestId.isEmpty() && actionsDone.contains(key)) {
            return ok(run.json());
        }
        switch (action) {
            case "approval": {
                String approvalId = body.optString("approval_id", "");
                if (!run.status.equals("waiting_for_approval") || run.approval == null
                        || !run.approval.optString("id").equals(approvalId)) {
                    throw new Refusal(409, "approval_stale", "This approval is no longer pending", "run", run.json());
                }
                String choice = body.optString("choice", "").toLowerCase(Locale.ROOT);
                if (choice.startsWith("allow") || choice.equals("approve") || choice.equals("once")) {
                    run.approvalAnswered = true;
                    run.approval = null;
                    setStatus(run, "running");
                    schedule(run, stepDelayMs);
                } else if (choice.equals("deny") || choice.equals("reject")) {
                    run.approvalAnswered = true;
                    run.error = "Denied: " + run.approval.optString("command");
                    run.approval = null;
                    setStatus(run, "failed");
                } else {
                    throw new Refusal(400, "bad_choice", "choice must be allow_once or deny");
                }
                break;
            }
            case "stop":
                if (!run.terminal() && !run.status.equals("stopping")) {
                    setStatus(run, "stopping");
                    schedule(run, stepDelayMs);
                }
                break;
            default:
                if (run.status.equals("submission_unknown")) {
                    setStatus(run, "running");
                    schedule(run, stepDelayMs);
                }
        }
        if (!requestId.isEmpty()) {
            actionsDone.add(key);
        }
        return ok(run.json());
    }

    // ---- operator console ------------------------------------------------------------------------

    /**
     * /admin: GET /admin/state (devices, notes, prompts, runs, resume, leases, clock);
     * POST /admin/device {token?, lost, ring, lost_message, return_message, revoked, wipe, managed}
     * (a missing token is the default device); POST /admin/devices {name} pairs another device and
     * answers its token; POST /admin/notes {title, text} adds a note;
     * PUT /admin/prompts/{id} {title, instruction} edits a prompt as another device;
     * POST /admin/prompts/{id}/lease takes its lease for the console; GET /admin/requests.
     */
    private Object[] admin(String method, String[] parts, JSONObject body) throws Refusal {
        String what = parts.length > 1 ? parts[1] : "";
        try {
            if (what.equals("state") && method.equals("GET")) {
                return ok(state());
            }
            if (what.equals("requests") && method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (Received r : received.all()) {
                    list.put(r.toString());
                }
                return ok(obj("requests", list));
            }
            if (what.equals("device") && method.equals("POST")) {
                synchronized (this) {
                    Device device = device(body.has("token") ? body.optString("token") : null);
                    if (body.has("lost")) {
                        if (body.optBoolean("lost")) {
                            markLost(device.token, body.optString("lost_message", ""), body.optBoolean("ring", false));
                        } else {
                            markFound(device.token, body.optString("return_message", ""));
                        }
                    }
                    if (body.has("revoked")) {
                        device.revoked = body.optBoolean("revoked");
                    }
                    if (body.has("wipe")) {
                        device.wipe = body.optBoolean("wipe");
                        device.revoked |= device.wipe;
                    }
                    if (body.has("managed")) {
                        device.managed = body.optBoolean("managed");
                    }
                    return ok(device.policy());
                }
            }
            if (what.equals("devices") && method.equals("POST")) {
                synchronized (this) {
                    String name = body.optString("name", "");
                    return created(obj("token", addDevice(name.isBlank() ? "R1 " + (devices.size() + 1) : name)));
                }
            }
            if (what.equals("notes") && method.equals("POST")) {
                return created(addNote(body.optString("title"), body.optString("text")));
            }
            if (what.equals("prompts") && parts.length == 3 && method.equals("PUT")) {
                return ok(editPrompt(parts[2], body.optString("title"), body.optString("instruction")));
            }
            if (what.equals("prompts") && parts.length == 4 && parts[3].equals("lease") && method.equals("POST")) {
                return ok(obj("lease_token", holdLease(parts[2])));
            }
        } catch (IllegalArgumentException e) {
            throw new Refusal(404, "not_found", e.getMessage());
        }
        throw notFound(String.join("/", parts));
    }

    /** Everything the host holds, as JSON (for the console and for debugging tests). */
    public synchronized JSONObject state() {
        JSONArray deviceList = new JSONArray();
        for (Device device : devices.values()) {
            deviceList.put(put(device.policy(), "token", device.token));
        }
        JSONObject leaseMap = new JSONObject();
        for (Map.Entry<String, Lease> e : leases.entrySet()) {
            put(leaseMap, e.getKey(), obj("lease_token", e.getValue().token, "expires_at", e.getValue().expiresAt));
        }
        return obj("clock", clock, "devices", deviceList, "notes", new JSONArray(notes()), "prompts",
                new JSONArray(prompts()), "runs", new JSONArray(runs()), "resume", copy(resume), "leases", leaseMap);
    }

    // ---- JSON and IO helpers ---------------------------------------------------------------------

    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray copyArray(JSONArray array) {
        try {
            return array == null ? new JSONArray() : new JSONArray(array.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(Iterable<JSONObject> items) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : items) {
            list.add(copy(item));
        }
        return list;
    }

    private static boolean ascii(byte[] bytes, int offset, String text) {
        if (offset + text.length() > bytes.length) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (bytes[offset + i] != (byte) text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
