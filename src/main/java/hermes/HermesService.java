package hermes;

import android.app.Activity;

import app.actions.StreamEventHandler;
import app.chat.ChatConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.json.JSONException;
import org.json.JSONObject;

import realtime.CallRegistry;

/**
 * Tracks the one Hermes run the phone follows (App's {@code hermes}): submission bookkeeping for
 * chat turns, the event stream, and the panel's actions (refresh, stop, approval, archive). The
 * run record is kept in files/hermes-run.json so an unfinished run survives a restart. While a
 * screen showing the run is visible, the run is polled every few seconds.
 */
public final class HermesService {
    /** Set when Hermes cannot be used at all (e.g. access revoked); submissions fail with it. */
    public volatile String unavailableReason;
    public final Object lock = new Object();
    /** Number of panel actions in flight (stop, approval answer, refresh). */
    public final AtomicInteger controlDepth = new AtomicInteger();
    /** True while a completed result is written to the chat history. */
    public final AtomicBoolean resultSaving = new AtomicBoolean();
    /** True from a chat turn's submission until its run ends. */
    public final AtomicBoolean taskActive = new AtomicBoolean();
    /** True while a panel action runs on the queue. */
    public final AtomicBoolean busy = new AtomicBoolean();
    /** The run state; also published as runHolder, runState, state and visibleState. */
    public final MutableStateFlow<HermesRunState> stateHolder = StateFlowKt.MutableStateFlow(new HermesRunState(null, false, "", false));
    public final MutableStateFlow<HermesRunState> runHolder = stateHolder;
    public final MutableStateFlow<HermesRunState> runState = stateHolder;
    public final MutableStateFlow<HermesRunState> state = stateHolder;
    public final MutableStateFlow<HermesRunState> visibleState = stateHolder;
    /** Calls of the request in flight, cancelled by a newer submission or by stop. */
    public CallRegistry pendingCalls;
    /** Adds a result that completes after its turn ended to its chat (TurnRunner.saveResult). */
    public Function1<HermesRun, Object> resultSaver;
    /** Builds a client for a connection (the argument is ignored: the current config is read). */
    public final Function1<Object, HermesClient> clientFactory;
    /** Wall clock in ms. */
    public final Function0<Long> clock = System::currentTimeMillis;
    /** The app's current config. */
    public final Function0<Object> configProvider;
    private final File file;
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> new Thread(r, "hermes"));
    private final Set<Activity> visible = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private volatile Thread poller;

    public HermesService(File filesDir, Function0 configProvider) {
        this.configProvider = configProvider;
        this.file = new File(filesDir, "hermes-run.json");
        this.clientFactory = ignored -> new HermesClient(baseUrl(), apiKey());
        load();
    }

    private ChatConfig config() {
        return (ChatConfig) configProvider.invoke();
    }

    private String baseUrl() {
        return config().connection.getBaseUrl();
    }

    private String apiKey() {
        return config().connection.getApiKey();
    }

    public HermesClient client() {
        return clientFactory.invoke(null);
    }

    // ---- state ----

    private HermesRun run() {
        return stateHolder.getValue().run;
    }

    private void setState(HermesRun run, String message) {
        HermesRunState current = stateHolder.getValue();
        stateHolder.setValue(new HermesRunState(run, current.loading, message == null ? current.message : message, current.working));
    }

    private void setWorking(boolean working) {
        HermesRunState current = stateHolder.getValue();
        stateHolder.setValue(new HermesRunState(current.run, current.loading, current.message, working));
    }

    /** Publishes a changed run; with persist the record is saved too. */
    public void publish(HermesRun run, boolean persist) {
        synchronized (lock) {
            setState(run, null);
            if (persist) {
                save(run);
            }
            if (run != null && "completed".equals(run.status) && !run.saved && !taskActive.get() && resultSaver != null
                    && resultSaving.compareAndSet(false, true)) {
                resultSaver.invoke(run);
            }
        }
    }

    /** Starts tracking a new run (status submitting), replacing the previous record. */
    public void register(HermesRun run, boolean persist) {
        synchronized (lock) {
            stateHolder.setValue(new HermesRunState(run, false, "", stateHolder.getValue().working));
            if (persist) {
                save(run);
            }
        }
    }

    /** Applies fn to the tracked run when its id matches; returns the new run or null. */
    public HermesRun updateRun(String runId, Function1 fn) {
        synchronized (lock) {
            HermesRun current = run();
            if (current == null || !current.runId.equals(runId)) {
                return null;
            }
            HermesRun updated = (HermesRun) fn.invoke(current);
            publish(updated, true);
            return updated;
        }
    }

    /** Frees what a finished chat submission held. */
    public void release() {
        synchronized (lock) {
            pendingCalls = null;
        }
    }

    // ---- health ----

    /**
     * Checks the server for a chat turn. The mask and flag are kept from the callers' form; the
     * check is always made.
     */
    public static HermesHealth ensureReady(HermesService service, ChatConfig config, CallRegistry calls, boolean force, int mask) {
        HermesHealth health = service.client().health(calls);
        service.unavailableReason = null;
        return health;
    }

    /** Makes sure a running record can be followed: throws when its submission is unknown. */
    public static void resolve(HermesRun run, ChatConfig config) throws IOException {
        if ("submission_unknown".equals(run.status)) {
            throw new IOException("Check the previous submission in Hermes before sending another request");
        }
    }

    /** Applies the server's record of a run (from {@link HermesClient#fetch}). */
    public void poll(String runId, JSONObject json) {
        updateRun(runId, run -> applyRecord((HermesRun) run, json));
    }

    private static HermesRun applyRecord(HermesRun run, JSONObject json) {
        String status = json.optString("status", run.status);
        String output = json.has("output") && !json.isNull("output") ? json.optString("output") : run.result;
        String error = json.optString("error", run.error);
        long sequence = Math.max(run.sequence, json.optLong("sequence", run.sequence));
        ApprovalInfo approval = "waiting_for_approval".equals(status)
                ? app.json.HerdUtils.parsePromptRequest(json.optJSONObject("approval")) : null;
        JSONObject runtime = json.optJSONObject("runtime");
        String provider = runtime != null ? runtime.optString("provider") : run.provider;
        String model = runtime != null ? runtime.optString("model") : run.runtimeModel;
        return HermesRun.copyWith(run, null, status, sequence, output, error, null, approval, false, false, provider, model,
                512 | 16384 | 65536 | 131072 | 0x1FF);
    }

    /**
     * Follows a submitted run until it ends or waits for approval: delta text goes to onDelta,
     * a status line to onStatus. Returns the final output, or "" when the run did not complete (it
     * waits for an approval, was stopped or is no longer tracked): the text was submitted to the run
     * API, so the caller must not send it again through the legacy chat, which it does for null.
     */
    public String awaitRun(String runId, HermesClient client, CallRegistry calls, Function1 onDelta, Function1 onStatus) throws IOException {
        StreamEventHandler handler = new StreamEventHandler(this, runId, onDelta, onStatus, 3);
        int attempts = 0;
        boolean fetched = false;
        while (true) {
            HermesRun run = run();
            if (run == null || !run.runId.equals(runId)) {
                return "";
            }
            if (run.isTerminal() || "waiting_for_approval".equals(run.status)) {
                // A run already over in the submit answer has brought no event and no output yet:
                // its record is read once.
                if (run.sequence < 0 && !fetched && !run.submissionId.isEmpty()) {
                    fetched = true;
                    poll(runId, client.fetch(run.submissionId, calls));
                    continue;
                }
                break;
            }
            if (calls.closed) {
                throw new IOException("Stopped");
            }
            try {
                client.events(run.submissionId, run.sequence, calls, event -> (Boolean) handler.invoke(event));
            } catch (IOException e) {
                if (calls.closed || ++attempts > 5) {
                    throw e;
                }
            }
            // The stream ended or broke: read the record, then follow again if still running.
            HermesRun after = run();
            if (after != null && after.runId.equals(runId) && !after.isTerminal()) {
                poll(runId, client.fetch(after.submissionId, calls));
                after = run();
                if (after != null && !after.isTerminal() && !"waiting_for_approval".equals(after.status)) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        throw new IOException("Stopped");
                    }
                }
            }
        }
        HermesRun done = run();
        if (done == null || !"completed".equals(done.status)) {
            if (done != null && "waiting_for_approval".equals(done.status)) {
                onStatus.invoke("Waiting for your approval in Hermes");
            }
            if (done != null && "failed".equals(done.status)) {
                throw new IOException(done.error.isEmpty() ? "The Hermes task failed" : done.error);
            }
            return "";
        }
        updateRun(runId, new QueuedStatusUpdate(null, 1));
        return done.result;
    }

    // ---- panel actions ----

    /** Runs a panel action on the Hermes thread. */
    public void enqueue(Runnable task) {
        queue.execute(() -> {
            busy.set(true);
            controlDepth.incrementAndGet();
            setWorking(true);
            try {
                task.run();
            } catch (RuntimeException e) {
                setState(run(), message(e));
            } finally {
                controlDepth.decrementAndGet();
                busy.set(false);
                setWorking(false);
            }
        });
    }

    private static String message(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Reads the tracked run's record from the server. */
    public void refresh() {
        enqueue(() -> {
            HermesRun run = run();
            if (run == null || run.submissionId.isEmpty()) {
                return;
            }
            try {
                poll(run.runId, client().fetch(run.submissionId, null));
                setState(run(), "");
            } catch (IOException e) {
                setState(run(), "Could not reach Hermes: " + message(e));
            }
        });
    }

    /** Asks the server for a run whose submission was not confirmed (by its operation id). */
    public void checkSubmission() {
        enqueue(() -> {
            HermesRun run = run();
            if (run == null) {
                return;
            }
            try {
                JSONObject json = client().fetch(run.runId, null);
                String id = json.optString("run_id", json.optString("id", run.runId));
                updateRun(run.runId, r -> HermesRun.copyWith((HermesRun) r, id, null, 0L, null, null, "", null, false, false, null, null,
                        0xFFFFF & ~512 & ~16384));
                poll(run.runId, json);
                setState(run(), "");
            } catch (realtime.HttpStatusException e) {
                if (e.statusCode == 404) {
                    updateRun(run.runId, new RunStatusUpdate(true, new IOException("Hermes never received this request")));
                    setState(run(), "");
                } else {
                    setState(run(), message(e));
                }
            } catch (IOException e) {
                setState(run(), "Could not reach Hermes: " + message(e));
            }
        });
    }

    /** Stops the tracked run from the panel. */
    public void stop() {
        enqueue(this::stopRun);
    }

    /** Asks the server to stop the tracked run and cancels the local stream. */
    public void stopRun() {
        HermesRun run = run();
        if (run == null || run.isTerminal()) {
            return;
        }
        updateRun(run.runId, r -> HermesRun.copyWith((HermesRun) r, null, "stopping", 0L, null, null, null, null, false, false, null, null,
                0xFFFFF & ~1024));
        if (run.submissionId.isEmpty()) {
            return;
        }
        try {
            poll(run.runId, client().stop(run.submissionId, null));
        } catch (IOException e) {
            setState(run(), "Could not stop: " + message(e));
        }
    }

    /** Sends an approval answer (queued through {@link ApprovalAnswerTask}). */
    public void answerApproval(String runId, String approvalId, boolean approve) {
        HermesRun run = run();
        if (run == null || !run.runId.equals(runId) || run.approval == null || !run.approval.getId().equals(approvalId)) {
            setState(run, "This approval is no longer current");
            return;
        }
        try {
            poll(runId, client().answer(run.submissionId, approvalId, approve, null));
            HermesRun after = run();
            if (after != null && "waiting_for_approval".equals(after.status) && after.approval != null
                    && after.approval.getId().equals(approvalId)) {
                updateRun(runId, r -> HermesRun.copyWith((HermesRun) r, null, "running", 0L, null, null, null, null, false, false, null, null,
                        0xFFFFF & ~1024 & ~32768));
            }
            setState(run(), approve ? "Approved" : "Denied");
        } catch (IOException e) {
            setState(run(), "Could not answer: " + message(e));
        }
    }

    /** Forgets a finished (or abandoned) run record. */
    public void archive() {
        synchronized (lock) {
            stateHolder.setValue(new HermesRunState(null, false, "", false));
            file.delete();
        }
    }

    /** The models offered by the server; the current one first when the server gives none. */
    public List<ModelOption> models() {
        try {
            java.util.concurrent.Future<List<ModelOption>> future = Executors.newSingleThreadExecutor().submit(() -> client().models(null));
            List<ModelOption> options = future.get(15, java.util.concurrent.TimeUnit.SECONDS);
            if (!options.isEmpty()) {
                return options;
            }
        } catch (Exception e) {
            // Falls back to the configured model.
        }
        ArrayList<ModelOption> fallback = new ArrayList<>();
        String model = config().connection.model;
        fallback.add(new ModelOption(config().connection.provider, model, model));
        return fallback;
    }

    // ---- visibility and polling ----

    /** A screen showing the run became (in)visible; visible screens keep the run polled. */
    public void setVisible(Activity activity, boolean shown) {
        synchronized (visible) {
            if (shown) {
                visible.add(activity);
            } else {
                visible.remove(activity);
            }
        }
        updatePolling();
    }

    /** Same as {@link #setVisible}, used by Home. */
    public void track(Activity activity, boolean shown) {
        setVisible(activity, shown);
    }

    private void updatePolling() {
        boolean any;
        synchronized (visible) {
            any = !visible.isEmpty();
        }
        if (!any || poller != null) {
            return;
        }
        Thread thread = new Thread(() -> {
            while (true) {
                synchronized (visible) {
                    if (visible.isEmpty()) {
                        break;
                    }
                }
                HermesRun run = run();
                if (run != null && run.isLive() && !taskActive.get() && controlDepth.get() == 0 && !run.submissionId.isEmpty()) {
                    try {
                        poll(run.runId, client().fetch(run.submissionId, null));
                    } catch (IOException ignored) {
                        // Tried again next round.
                    }
                }
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException e) {
                    break;
                }
            }
            poller = null;
        }, "hermes-poll");
        poller = thread;
        thread.setDaemon(true);
        thread.start();
    }

    // ---- persistence ----

    private void save(HermesRun run) {
        if (run == null) {
            file.delete();
            return;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("run_id", run.runId).put("model", run.model).put("session_id", run.sessionId)
                    .put("request", run.request).put("created_at", run.createdAt).put("reachable", run.reachable)
                    .put("updated_at", run.updatedAt).put("secure", run.secure).put("local", run.local)
                    .put("submission_id", run.submissionId).put("status", run.status).put("sequence", run.sequence)
                    .put("result", run.result).put("error", run.error).put("saved", run.saved)
                    .put("provider", run.provider).put("runtime_model", run.runtimeModel);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Kept in memory.
        }
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            HermesRun run = new HermesRun(json.optString("run_id"), json.optString("model"),
                    json.isNull("session_id") ? null : json.optString("session_id"), json.optString("request"),
                    json.optLong("created_at"), json.optBoolean("reachable"), json.optLong("updated_at"),
                    json.optBoolean("secure"), json.optBoolean("local"), json.optString("submission_id"),
                    json.optString("status"), json.optLong("sequence", -1L), json.optString("result"),
                    json.optString("error"), "", null, false, json.optBoolean("saved"),
                    json.optString("provider"), json.optString("runtime_model"));
            stateHolder.setValue(new HermesRunState(run, false, "", false));
        } catch (IOException | JSONException e) {
            file.delete();
        }
    }
}
