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
 * Sends the text to Hermes when it reports ready; otherwise it runs a legacy chat turn. Either way
 * it returns the reply text.
 */
public final class HermesSubmitLambda implements Function1 {
    public final ChatViewModel session;
    public final ChatConfig sttConfig;
    public final String text;
    public final ConversationTurn turn;
    public final ChatSink sessionState;
    public final ConnectRequest voiceTask;
    public final StreamBuffer recognizer;

    public HermesSubmitLambda(ChatViewModel chatViewModel, ChatConfig chatConfig, String str, ConversationTurn conversationTurn, ChatSink chatSink, ConnectRequest connectRequest, StreamBuffer streamBuffer) {
        this.session = chatViewModel;
        this.sttConfig = chatConfig;
        this.text = str;
        this.turn = conversationTurn;
        this.sessionState = chatSink;
        this.voiceTask = connectRequest;
        this.recognizer = streamBuffer;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            ChatViewModel chatViewModel = this.session;
            ChatConfig chatConfig = this.sttConfig;
            String str = this.text;
            ConversationTurn conversationTurn = this.turn;
            ChatSink chatSink = this.sessionState;
            ConnectRequest connectRequest = this.voiceTask;
            StreamBuffer streamBuffer = this.recognizer;
            CallRegistry calls = (CallRegistry) arg;
            Intrinsics.checkNotNullParameter(calls, "calls");
            HermesService timers = chatViewModel.app.getHermes();
            // Adds the fixed relay instructions to the existing ones. A sentence naming what the
            // user calls the agent is added only when callerName passes the check.
            ChatConfig chatConfig2 = chatConfig.copy(chatConfig.connection, chatConfig.speechKey, chatConfig.transcription, chatConfig.speech, chatConfig.showWords, chatConfig.quietMode, chatConfig.listeningSounds, chatConfig.textSize, chatConfig.power, chatConfig.device, chatConfig.getInstructions() + (" You are the agent behind this Rabbit R1 (robotOS); it relays what the user says and speaks your reply. Act on it with your robotos tools, for example to text someone: do what was asked, then say briefly what happened." + (kotlin.text.StringsKt.isBlank(chatConfig.connection.name) ? "" : " The user calls you " + chatConfig.connection.name + ".")));
            // For example, conversation "abc" gives "dalsavik-abc", so every turn in one conversation
            // shares a Hermes session.
            String sessionId = "dalsavik-" + conversationTurn.conversation;
            StreamTextSink streamTextSink = new StreamTextSink(chatViewModel, conversationTurn, 2);
            StreamTextSink streamTextSink2 = new StreamTextSink(chatViewModel, conversationTurn, 3);
            timers.getClass();
            Intrinsics.checkNotNullParameter(str, "text");
            Intrinsics.checkNotNullParameter(sessionId, "sessionId");
            String str2 = timers.unavailableReason;
            // A known unavailable reason fails fast, before any health check.
            if (str2 != null) {
                throw new IOException(str2);
            }
            HermesHealth hermesHealthEnsureReady = HermesService.ensureReady(timers, chatConfig2, calls, false, 4);
            String reply;
            if (hermesHealthEnsureReady.ready) {
                synchronized (timers.lock) {
                    if (timers.controlDepth.get() != 0) {
                        throw new IllegalStateException("Finish the current Hermes control before sending another request");
                    }
                    if (timers.resultSaving.get()) {
                        throw new IllegalStateException("The previous Hermes result is being saved");
                    }
                    // The three guards and the claim on taskActive run under one lock, so only one
                    // submission can get past this point at a time.
                    if (!timers.taskActive.compareAndSet(false, true)) {
                        throw new IllegalStateException("A Hermes task is already active");
                    }
                    kotlinx.coroutines.flow.MutableStateFlow stateHolder = timers.stateHolder;
                    HermesRunState runState = HermesRunState.copy((HermesRunState) stateHolder.getValue(), null, false, null, true, 7);
                    stateHolder.getClass();
                    stateHolder.setValue(runState);
                    CallRegistry pendingCalls = timers.pendingCalls;
                    if (pendingCalls != null) {
                        pendingCalls.cancelAll();
                    }
                    timers.pendingCalls = null;
                }
                try {
                    HermesClient client = (HermesClient) timers.clientFactory.invoke(chatConfig2.connection);
                    HermesRun current = ((HermesRunState) timers.runHolder.getValue()).run;
                    // A completed result that was not saved blocks a new task. The check is
                    // repeated after the wait below.
                    if (Intrinsics.areEqual(current != null ? current.status : null, "completed") && !current.saved) {
                        throw new IOException("Save the previous Hermes result to Chats before starting another task");
                    }
                    if (current != null && current.isRunning()) {
                        HermesService.resolve(current, chatConfig2);
                        if (kotlin.text.StringsKt.isBlank(current.submissionId)) {
                            throw new IOException("Check the previous submission in Hermes before sending another request");
                        }
                        // Give a stopping task up to 15 seconds to finish.
                        long deadline = System.nanoTime() + 15000000000L;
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
                    // The wait above may have just finished the previous run as completed, so it
                    // is checked again.
                    if (Intrinsics.areEqual(current != null ? current.status : null, "completed") && !current.saved) {
                        throw new IOException("Save the previous Hermes result to Chats before starting another task");
                    }
                    JSONObject jSONObjectPut = new JSONObject().put("input", str).put("session_id", sessionId).put("instructions", chatConfig2.getInstructions());
                    // The model is left out only when the provider fails the check and the model
                    // is "hermes-agent".
                    if (!kotlin.text.StringsKt.isBlank(chatConfig2.connection.provider) || !Intrinsics.areEqual(chatConfig2.connection.model, "hermes-agent")) {
                        jSONObjectPut.put("model", chatConfig2.connection.model);
                    }
                    if (!kotlin.text.StringsKt.isBlank(chatConfig2.connection.provider)) {
                        jSONObjectPut.put("provider", chatConfig2.connection.provider);
                    }
                    String str4 = jSONObjectPut.toString();
                    Intrinsics.checkNotNullExpressionValue(str4, "toString(...)");
                    String operationId = UUID.randomUUID().toString();
                    Intrinsics.checkNotNullExpressionValue(operationId, "toString(...)");
                    // The run is registered as "submitting" before the request goes out, so it is
                    // on record even if the submit fails.
                    HermesRun hermesRun2 = new HermesRun(operationId, AgentCompanion.resolveModel(chatConfig2), sessionId, str4, ((Number) timers.clock.invoke()).longValue(), hermesHealthEnsureReady.reachable, hermesHealthEnsureReady.checkedAt, hermesHealthEnsureReady.secure, hermesHealthEnsureReady.local, "", "submitting", -1L, "", "", "", null, false, false, "", "");
                    timers.register(hermesRun2, true);
                    SubmitResult submitResultSubmit;
                    try {
                        submitResultSubmit = client.submit(str4, operationId, calls);
                    } catch (Exception e) {
                        // These status codes count as a definite rejection and are rethrown as
                        // they are. Any other failure leaves the outcome unknown, so the user is
                        // told to check Hermes before retrying.
                        boolean rejected = (e instanceof HttpStatusException) && kotlin.collections.ArraysKt.asList(new Integer[]{400, 401, 403, 404, 405, 413, 422, 429}).contains(Integer.valueOf(((HttpStatusException) e).statusCode));
                        timers.updateRun(hermesRun2.id, new RunStatusUpdate(rejected, e));
                        if (rejected) {
                            throw e;
                        }
                        throw new IOException("Hermes submission could not be confirmed. Open Hermes to check it before retrying.", e);
                    }
                    timers.updateRun(operationId, new QueuedStatusUpdate(submitResultSubmit, 0));
                    HermesRun hermesRun3 = ((HermesRunState) chatViewModel.app.getHermes().runHolder.getValue()).run;
                    conversationTurn.draftText = hermesRun3 != null ? hermesRun3.id : null;
                    chatViewModel.app.getHistory().clearDraft(str, conversationTurn.conversation);
                    // If the turn was stopped while it was being submitted, the new run is stopped
                    // right away.
                    if (conversationTurn.stopped) {
                        chatViewModel.app.getHermes().stopRun();
                    }
                    reply = timers.awaitRun(operationId, client, calls, streamTextSink, streamTextSink2);
                } finally {
                    // Always frees taskActive and clears the busy flag, even when the submit or
                    // wait throws.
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
                HermesRun hermesRun4 = ((HermesRunState) timers.runHolder.getValue()).run;
                // Legacy chat is refused while a saved Hermes run is still running.
                if (hermesRun4 != null && hermesRun4.isRunning()) {
                    throw new IllegalStateException("Resolve the saved Hermes task before using legacy chat");
                }
                reply = null;
            }
            if (reply != null) {
                // The reply is spoken only if this turn is still the active one, the app is
                // enabled, voice is on and a sink exists.
                if (chatViewModel.activeTurn == conversationTurn && !chatViewModel.app.getStore().current().getQuiet() && chatViewModel.app.getStore().current().getTts().enabled && chatSink != null) {
                    streamBuffer.text.append(reply);
                    for (String line : (ArrayList<String>) streamBuffer.takeLines()) {
                        chatSink.add(ChatMessage.of(line));
                    }
                }
            } else {
                reply = AgentCompanion.runTurn(chatViewModel.context, connectRequest, calls, new StreamEventHandler(chatViewModel, conversationTurn, chatSink, streamBuffer, 0), new StreamTextSink(chatViewModel, conversationTurn, 0), new CaseLambda(chatViewModel, str, conversationTurn, 0), 48);
            }
            return reply;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
