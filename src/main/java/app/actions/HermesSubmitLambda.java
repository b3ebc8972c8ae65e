/*
 * Sends one user request to Hermes as an agent task, or runs a legacy agent turn instead when
 * Hermes is not ready or gives no reply. invoke receives a CallRegistry and builds a relay config
 * with extra instructions. If Hermes reports ready, it claims the single task slot under the
 * service lock, waits out a stopping earlier run, registers and submits a JSON body, then blocks
 * for the reply. A finally block releases the slot. A reply from Hermes goes line by line to the
 * speech sink when the turn is still the active one. Otherwise AgentCompanion.runTurn produces the
 * reply. Checked exceptions escape unwrapped.
 */
package app.actions;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import agent.AgentCompanion;
import app.chat.ChatConfig;
import hermes.HermesClient;
import hermes.HermesHealth;
import hermes.HermesRun;
import hermes.HermesRunState;
import hermes.HermesService;
import hermes.QueuedStatusUpdate;
import hermes.RunStatusUpdate;
import hermes.SubmitResult;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import org.json.JSONObject;
import realtime.CallRegistry;
import realtime.ConnectRequest;
import realtime.HttpStatusException;
import speech.ChatMessage;
import speech.ChatSink;
import speech.StreamBuffer;

/**
 * Captures everything one turn needs, so the submission can run later given only the CallRegistry
 * argument.
 */
public final class HermesSubmitLambda implements Function1 {
    public final TurnRunner runner;
    public final ChatConfig config;
    public final String text;
    public final ConversationTurn turn;
    public final ChatSink sink;
    public final ConnectRequest request;
    public final StreamBuffer buffer;

    public HermesSubmitLambda(TurnRunner runner, ChatConfig config, String text, ConversationTurn turn, ChatSink sink, ConnectRequest request, StreamBuffer buffer) {
        this.runner = runner;
        this.config = config;
        this.text = text;
        this.turn = turn;
        this.sink = sink;
        this.request = request;
        this.buffer = buffer;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            TurnRunner runner = this.runner;
            ChatConfig config = this.config;
            String text = this.text;
            ConversationTurn turn = this.turn;
            ChatSink sink = this.sink;
            ConnectRequest request = this.request;
            StreamBuffer buffer = this.buffer;
            // The argument must be a CallRegistry; any other type fails here with a
            // ClassCastException.
            CallRegistry calls = (CallRegistry) arg;
            Intrinsics.checkNotNullParameter(calls, "calls");
            HermesService timers = runner.app.getHermes();
            // Copies every config field unchanged except the instructions, which get the fixed
            // relay text appended. A blank connection name adds nothing more; any other name adds
            // one sentence naming it.
            ChatConfig relayConfig = config.copy(config.connection, config.speechKey, config.transcription, config.speech, config.showWords, config.quietMode, config.listeningSounds, config.textSize, config.power, config.device, config.getInstructions() + (" You are the agent behind this Rabbit R1 (robotOS); it relays what the user says and speaks your reply. Act on it with your robotos tools, for example to text someone: do what was asked, then say briefly what happened." + (kotlin.text.StringsKt.isBlank(config.connection.name) ? "" : " The user calls you " + config.connection.name + ".")));
            // For example, conversation "abc" gives "dalsavik-abc", so every turn in one conversation
            // shares a Hermes session.
            String sessionId = "dalsavik-" + turn.conversation;
            // Kinds 2 and 3 of StreamTextSink, handed to awaitRun below as its two stream
            // callbacks.
            StreamTextSink streamTextSink = new StreamTextSink(runner, turn, 2);
            StreamTextSink streamTextSink2 = new StreamTextSink(runner, turn, 3);
            timers.getClass();
            Intrinsics.checkNotNullParameter(text, "text");
            Intrinsics.checkNotNullParameter(sessionId, "sessionId");
            // A non-null unavailableReason ends the request with that text as an IOException,
            // before any readiness check or lock.
            String unavailable = timers.unavailableReason;
            if (unavailable != null) {
                throw new IOException(unavailable);
            }
            // health.ready picks the path: the Hermes submission below, or the legacy check
            // further down.
            HermesHealth health = HermesService.ensureReady(timers, relayConfig, calls, false, 4);
            String reply;
            if (health.ready) {
                // The three guards run in order and the first failure throws. compareAndSet claims
                // taskActive only when it is false, so a second concurrent request fails here.
                // These throws come before the try, so the finally never clears a slot this call
                // did not claim.
                synchronized (timers.lock) {
                    if (timers.controlDepth.get() != 0) {
                        throw new IllegalStateException("Finish the current Hermes control before sending another request");
                    }
                    if (timers.resultSaving.get()) {
                        throw new IllegalStateException("The previous Hermes result is being saved");
                    }
                    if (!timers.taskActive.compareAndSet(false, true)) {
                        throw new IllegalStateException("A Hermes task is already active");
                    }
                    kotlinx.coroutines.flow.MutableStateFlow stateHolder = timers.stateHolder;
                    // Sets the fourth state field to true. The finally block writes the same copy
                    // with false.
                    HermesRunState runState = HermesRunState.copy((HermesRunState) stateHolder.getValue(), null, false, null, true, 7);
                    stateHolder.getClass();
                    stateHolder.setValue(runState);
                    CallRegistry pendingCalls = timers.pendingCalls;
                    // Any calls still pending from before are cancelled and dropped once the slot
                    // is held.
                    if (pendingCalls != null) {
                        pendingCalls.cancelAll();
                    }
                    timers.pendingCalls = null;
                }
                // From here on, success or failure always clears taskActive, resets the state flag
                // and calls release.
                try {
                    HermesClient client = (HermesClient) timers.clientFactory.invoke(relayConfig.connection);
                    HermesRun current = ((HermesRunState) timers.runHolder.getValue()).run;
                    // A completed run that is not yet saved blocks any new task. The same check
                    // runs again after the wait loop, because that loop can end on a completed
                    // run.
                    if (Intrinsics.areEqual(current != null ? current.status : null, "completed") && !current.saved) {
                        throw new IOException("Save the previous Hermes result to Chats before starting another task");
                    }
                    if (current != null && current.isRunning()) {
                        HermesService.resolve(current, relayConfig);
                        // A running run needs a submissionId before it can be polled. A blank id
                        // stops the request.
                        if (kotlin.text.StringsKt.isBlank(current.submissionId)) {
                            throw new IOException("Check the previous submission in Hermes before sending another request");
                        }
                        // Give a stopping task up to 15 seconds to finish.
                        long deadline = System.nanoTime() + 15000000000L;
                        // Each pass fetches the remote status, feeds it to poll and re-reads the
                        // run. A finished run ends the wait. Waiting continues only while the
                        // status is "stopping" and the deadline has not passed, with 500 ms
                        // sleeps, so about 30 passes at most. A run still plainly running fails on
                        // the first pass.
                        while (true) {
                            Intrinsics.checkNotNull(current);
                            timers.poll(current.id, client.fetch(current.submissionId, calls));
                            current = ((HermesRunState) timers.runHolder.getValue()).run;
                            if (current != null && current.isFinished()) {
                                break;
                            }
                            if (!Intrinsics.areEqual(current != null ? current.status : null, "stopping") || System.nanoTime() >= deadline) {
                                throw new IOException("The previous Hermes task is still active. Stop or finish it first; your new request was not sent.");
                            }
                            Thread.sleep(500L);
                        }
                    }
                    if (Intrinsics.areEqual(current != null ? current.status : null, "completed") && !current.saved) {
                        throw new IOException("Save the previous Hermes result to Chats before starting another task");
                    }
                    JSONObject submission = new JSONObject().put("input", text).put("session_id", sessionId).put("instructions", relayConfig.getInstructions());
                    // The model is sent when a provider is set or when the model is not
                    // "hermes-agent". For example, a blank provider with model "hermes-agent"
                    // sends neither key, while provider "x" sends both.
                    if (!kotlin.text.StringsKt.isBlank(relayConfig.connection.provider) || !Intrinsics.areEqual(relayConfig.connection.model, "hermes-agent")) {
                        submission.put("model", relayConfig.connection.model);
                    }
                    if (!kotlin.text.StringsKt.isBlank(relayConfig.connection.provider)) {
                        submission.put("provider", relayConfig.connection.provider);
                    }
                    String body = submission.toString();
                    Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
                    // This random UUID is the run id: it is passed to submit and used by the
                    // updateRun calls and awaitRun.
                    String operationId = UUID.randomUUID().toString();
                    Intrinsics.checkNotNullExpressionValue(operationId, "toString(...)");
                    // The run is registered as "submitting" before the network call, so it is
                    // already on record if the submit fails.
                    HermesRun run = new HermesRun(operationId, AgentCompanion.resolveModel(relayConfig), sessionId, body, ((Number) timers.clock.invoke()).longValue(), health.reachable, health.checkedAt, health.secure, health.local, "", "submitting", -1L, "", "", "", null, false, false, "", "");
                    timers.register(run, true);
                    SubmitResult submitResult;
                    try {
                        submitResult = client.submit(body, operationId, calls);
                    } catch (Exception e) {
                        // Statuses 400, 401, 403, 404, 405, 413, 422 and 429 count as rejected and
                        // are rethrown unchanged. Any other failure, such as a 500 or a timeout,
                        // is wrapped in an IOException saying the submission is unconfirmed. In
                        // both cases the run is first updated with the outcome.
                        boolean rejected = (e instanceof HttpStatusException) && kotlin.collections.ArraysKt.asList(new Integer[]{400, 401, 403, 404, 405, 413, 422, 429}).contains(Integer.valueOf(((HttpStatusException) e).statusCode));
                        timers.updateRun(run.id, new RunStatusUpdate(rejected, e));
                        if (rejected) {
                            throw e;
                        }
                        throw new IOException("Hermes submission could not be confirmed. Open Hermes to check it before retrying.", e);
                    }
                    timers.updateRun(operationId, new QueuedStatusUpdate(submitResult, 0));
                    HermesRun submitted = ((HermesRunState) runner.app.getHermes().runHolder.getValue()).run;
                    // The turn records whichever run the holder now reports, or null if none.
                    turn.runId = submitted != null ? submitted.id : null;
                    runner.app.getHistory().clearDraft(text, turn.conversation);
                    // If the turn was stopped while submitting, the new run is stopped at once
                    // instead of being awaited normally.
                    if (turn.stopped) {
                        runner.app.getHermes().stopRun();
                    }
                    // Blocks until the run ends, and yields the reply the legacy check below sees.
                    reply = timers.awaitRun(operationId, client, calls, streamTextSink, streamTextSink2);
                } finally {
                    synchronized (timers.lock) {
                        timers.taskActive.set(false);
                        kotlinx.coroutines.flow.MutableStateFlow stateHolder = timers.stateHolder;
                        HermesRunState runState = HermesRunState.copy((HermesRunState) stateHolder.getValue(), null, false, null, false, 7);
                        stateHolder.getClass();
                        stateHolder.setValue(runState);
                    }
                    timers.release();
                }
            } else {
                // When Hermes is not ready, a saved run that is still running blocks the legacy
                // path. Otherwise reply stays null so the legacy turn runs.
                HermesRun saved = ((HermesRunState) timers.runHolder.getValue()).run;
                if (saved != null && saved.isRunning()) {
                    throw new IllegalStateException("Resolve the saved Hermes task before using legacy chat");
                }
                reply = null;
            }
            if (reply != null) {
                // The Hermes reply is spoken only if this turn is still the runner's active turn,
                // quiet mode is off, speech is enabled and a sink exists. The reply is appended to
                // the buffer, and each line from takeLines becomes one chat message.
                if (runner.activeTurn == turn && !runner.app.getStore().current().getQuiet() && runner.app.getStore().current().getTts().enabled && sink != null) {
                    buffer.text.append(reply);
                    for (String line : (ArrayList<String>) buffer.takeLines()) {
                        sink.add(ChatMessage.of(line));
                    }
                }
            } else {
                // The legacy path: runTurn gets a ThreeArgAction of kind 0, which clears the
                // conversation draft.
                reply = AgentCompanion.runTurn(runner.context, request, calls, new StreamEventHandler(runner, turn, sink, buffer, 0), new StreamTextSink(runner, turn, 0), new ThreeArgAction(runner, text, turn, 0), 48);
            }
            return reply;
        } catch (Throwable thrown) {
            // Rethrows any failure, checked or not, with its original type, so an IOException from
            // the Hermes calls reaches the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
