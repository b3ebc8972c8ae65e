package app.actions;

import android.content.Context;

import agent.AgentCompanion;

import app.chat.ChatConfig;
import app.chat.ConversationStore;
import app.json.HerdUtils;

import audio.ClipResult;

import audio.MicCapture;

import core.RealtimeSession;

import dev.dalsavik.App;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sync.SharedChatSupport;
import app.sync.SharedChats;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import org.json.JSONObject;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import android.os.SystemClock;

import kotlin.jvm.functions.Function1;

import realtime.CallRegistry;
import realtime.CompletedEvent;
import realtime.ConnectRequest;
import realtime.FailedEvent;
import realtime.QueueStats;
import realtime.RealtimeClock;
import realtime.RealtimeConnection;
import realtime.TextDeltaEvent;
import realtime.TranscriptEntry;
import realtime.VoiceSession;
import realtime.VoiceTickTask;

import speech.ChatSink;
import speech.StreamBuffer;

/**
 * Runs the turns of {@link TurnTracker} on the "turns" thread, one at a time: the user's text is
 * added to the conversation, sent to Hermes ({@link HermesSubmitLambda}: the run API when the
 * server is ready, else the legacy streaming chat), the reply streams into
 * {@link #statusNotifier} (by {@link StreamEventHandler} / {@link StreamTextSink}), is read aloud
 * when voice is on, and is kept in the conversation. Stopping cancels the turn's calls.
 */
public final class TurnRunner {
    public final App app;
    public final Context context;
    public final TurnTracker tracker;
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "turns"));
    /** The turn in flight, or null. Stream pieces of any other turn are dropped. */
    public volatile ConversationTurn activeTurn;
    /** The state the screens render. */
    public final MutableStateFlow<TurnState> statusNotifier = StateFlowKt.MutableStateFlow(new TurnState());
    /** Bumped whenever a turn ends. */
    public volatile long revision;
    /** True while dictated text goes to an input screen instead of the status line. */
    public volatile boolean dictatesToInput;
    /** The input screen taking dictated text, or null. */
    public final MutableStateFlow<ConversationInput> dictationInput = StateFlowKt.MutableStateFlow(null);
    /** The screen that had the input when dictation began. */
    public volatile app.ui.BaseActivity dictationScreen;
    /** The open live-talk session, or null; its utterance's {@link #sendUtterance} state. */
    public volatile VoiceSession live;
    public volatile UtteranceContinuation liveFrame;
    private final StringBuilder liveHeard = new StringBuilder();
    private final MicCapture liveMic = new MicCapture();

    public TurnRunner(App app, TurnTracker tracker) {
        this.app = app;
        this.context = app;
        this.tracker = tracker;
        app.getHermes().resultSaver = this::saveResult;
    }

    /**
     * A run's result that completed after its turn ended (approved in the panel): added to the
     * conversation the run began in and marked saved ({@link RunSavedMarker}), with the service's
     * resultSaving held meanwhile.
     */
    public Object saveResult(hermes.HermesRun run) {
        executor.execute(() -> {
            try {
                app.getHistory().appendMessage("assistant", run.result, kotlin.text.StringsKt.removePrefix(run.sessionId, "dalsavik-"), "");
                new RunSavedMarker(this, run.runId, 0).invoke(new CallRegistry());
            } finally {
                app.getHermes().resultSaving.set(false);
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * Starts a turn for text in the given conversation; returns null (and sends nothing) while
     * another turn is in flight or the text is blank.
     */
    public synchronized ConversationTurn start(String text, String promptId, String conversation) {
        ConversationTurn current = activeTurn;
        if (current != null && !current.finished) {
            return null;
        }
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        ChatConfig config = app.getStore().current();
        ConversationTurn turn = new ConversationTurn(Metrics.turnCounter.incrementAndGet(), conversation, new CallRegistry(), config);
        activeTurn = turn;
        statusNotifier.setValue(new TurnState(VoiceState.THINKING, 0f, text, "", "", false));
        Metrics.INSTANCE.logEvent("turn_start", turn.turnId);
        turn.pendingTask = executor.submit(() -> {
            runTurn(turn, text, promptId);
        });
        return turn;
    }

    /** Runs one turn to its end on the calling thread; returns the reply or null. */
    public String runTurn(ConversationTurn turn, String text, String promptId) {
        ConversationStore history = app.getHistory();
        String reply = null;
        ChatSink sink = null;
        try {
            history.appendMessage("user", text, turn.conversation, "turn-" + turn.turnId);
            ChatConfig config = turn.config;
            String session = "dalsavik-" + turn.conversation;
            ConnectRequest request = HerdUtils.buildChatRequest(config,
                    Collections.singletonList(new app.chat.ChatMessage("user", text, System.currentTimeMillis(), null, promptId, null, 0L)),
                    turn.conversation, session);
            app.speech.SpeechPlayer speaker = tracker.speaker();
            if (speaker != null) {
                tracker.stopSpeaking();
                tracker.player = speaker;
                speaker.start();
                sink = new ChatSink(speaker);
                turn.speechSink = sink;
            }
            StreamBuffer buffer = new StreamBuffer();
            boolean shared = turn.conversation.startsWith("shared-");
            if (shared) {
                // A shared chat's question goes to the workspace host, whose run answers it.
                reply = askHost(turn, text);
                buffer.text.append(reply);
            } else {
                reply = (String) new HermesSubmitLambda(this, config, text, turn, sink, request, buffer).invoke(turn.calls);
            }
            if (sink != null) {
                for (String rest : buffer.drainAll()) {
                    sink.add(speech.ChatMessage.of(rest));
                }
            }
            if (reply == null || reply.isEmpty()) {
                reply = turn.transcript.toString();
            }
            if (!reply.isEmpty()) {
                // A shared chat's reply carries its run's key, so the host's copy of the chat
                // (SharedChatSupport.syncChats) does not add it twice.
                String key = shared && turn.runId != null ? SharedChatSupport.replyKey(turn.runId) : "";
                history.appendMessage("assistant", reply, turn.conversation, key);
            }
            boolean speaking = sink != null && !turn.stopped;
            statusNotifier.setValue(new TurnState(speaking ? VoiceState.SPEAKING : VoiceState.IDLE, 0f, "", "",
                    turn.stopped ? "Stopped" : "", false));
            if (speaker != null && !speaking) {
                speaker.stop();
            }
            if (speaking) {
                speaker.finish(() -> {
                    // Ended or stopped, not replaced by newer speech (Read reply): back to idle.
                    if ((activeTurn == null || activeTurn == turn) && (tracker.player == speaker || tracker.player == null)) {
                        TurnState now = statusNotifier.getValue();
                        if (now.phase == VoiceState.SPEAKING) {
                            statusNotifier.setValue(new TurnState());
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                });
            }
        } catch (Throwable e) {
            String partial = turn.transcript.toString();
            if (!partial.isEmpty()) {
                history.appendMessage("assistant", partial, turn.conversation, "");
            }
            if (sink != null) {
                tracker.stopSpeaking();
            }
            if (turn.stopped) {
                statusNotifier.setValue(new TurnState(VoiceState.IDLE, 0f, "", "", "Stopped", false));
            } else {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                turn.errorText = message;
                statusNotifier.setValue(new TurnState(VoiceState.ERROR, 0f, "", "", message, false));
            }
        } finally {
            turn.finished = true;
            synchronized (this) {
                if (activeTurn == turn) {
                    activeTurn = null;
                }
            }
            revision++;
        }
        return reply;
    }

    /**
     * Asks text in the shared chat of the turn through the workspace host
     * ({@link SharedChats#askSharedChat}) and waits for the run's output. A retry of the chat's
     * linked question is sent with the link's instruction and prompt, so the same run is found
     * again. The run's id is kept in the turn's runId; progress lines go to the status line.
     */
    private String askHost(ConversationTurn turn, String text) throws InterruptedException {
        JSONObject link = app.getWorkQueue().store.findById("shared_chat_links", turn.conversation);
        boolean retry = link != null && text.equals(link.optString("text"));
        String instruction = retry ? link.optString("instruction") : "";
        JSONObject prompt = retry ? link.optJSONObject("prompt") : null;
        return (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                SharedChats.askSharedChat(app, turn.conversation, text, instruction, prompt,
                        runId -> {
                            turn.runId = runId;
                            // Sent: the input's draft is cleared, as after a Hermes submit.
                            app.getHistory().clearDraft(text, turn.conversation);
                            return Unit.INSTANCE;
                        },
                        line -> {
                            if (activeTurn == turn) {
                                statusNotifier.setValue(new TurnState(VoiceState.THINKING, 0f, text, "", line, false));
                            }
                            return Unit.INSTANCE;
                        },
                        continuation));
    }

    /** Stops the turn in flight and live talk (Disconnect); false when neither was running. */
    public boolean stop() {
        VoiceSession session = live;
        if (session != null) {
            endLive(session, null);
            statusNotifier.setValue(new TurnState());
        }
        ConversationTurn turn = activeTurn;
        if (turn == null || turn.finished) {
            return session != null;
        }
        turn.stopped = true;
        turn.cancelled = true;
        turn.calls.cancelAll();
        hermes.HermesRun run = app.getHermes().state.getValue().run;
        if (run != null && run.isLive()) {
            app.getHermes().enqueue(app.getHermes()::stopRun);
        }
        return true;
    }

    /**
     * Clears the state shown and makes a new, empty conversation the current one in the history;
     * a current conversation that is still empty (no messages, no draft) is kept instead.
     */
    public void newConversation() {
        statusNotifier.setValue(new TurnState());
        ConversationStore history = app.getHistory();
        app.chat.ChatSnapshot current = history.snapshots.getValue();
        if (!current.messages.isEmpty() || !current.draft.trim().isEmpty()) {
            history.newConversation();
        }
    }

    /** Runs a voice task (ClipSubmitTask, RealtimeCommitTask) on the turns thread. */
    public void submit(Object task) {
        statusNotifier.setValue(new TurnState(VoiceState.TRANSCRIBING, 0f, "", "", "", false));
        executor.execute((Runnable) task);
    }

    /**
     * Transcribes a clip with the transcription server; returns the text. The continuation is
     * not used: the call blocks the calling (background) thread.
     */
    public static Object transcribeClip(TurnRunner vm, ConversationState state, ClipResult clip, Continuation continuation) {
        ChatConfig config = state != null ? state.config : vm.app.getStore().current();
        try {
            return AgentCompanion.transcribe(config, clip, state != null ? state.calls : new CallRegistry());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The utterance of a live session: the first call keeps its state in a
     * {@link UtteranceContinuation} and suspends until the session's transcript is complete; resumed
     * ({@link UtteranceContinuation#invokeSuspend}) with the text, it sends it as a turn of the
     * conversation live talk began in and returns the turn.
     */
    public static Object sendUtterance(TurnRunner vm, ConversationState state, VoiceSession session, Continuation continuation) {
        if (!(continuation instanceof UtteranceContinuation) || (((UtteranceContinuation) continuation).label & Integer.MIN_VALUE) == 0) {
            UtteranceContinuation frame = new UtteranceContinuation(vm, null);
            frame.chat = vm;
            frame.state = state;
            frame.session = session;
            vm.liveFrame = frame;
            return kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        UtteranceContinuation frame = (UtteranceContinuation) continuation;
        frame.label &= Integer.MAX_VALUE;
        String text = ((String) frame.result).trim();
        if (text.isEmpty()) {
            vm.tracker.showMessage("Didn't catch that");
            return null;
        }
        return frame.chat.start(text, null, frame.state.conversation);
    }

    // ---- live talk ----

    /**
     * Live talk ({@link TurnTracker#startLive}): opens a {@link VoiceSession} on the transcription
     * websocket with server turn detection and streams the microphone into it; the words heard
     * show as they come ({@link TranscriptLambda} 0) with the level (1). The next call, or the
     * server at a pause, ends the utterance, which {@link #sendUtterance} sends as a turn.
     */
    public synchronized void startLive() {
        VoiceSession open = live;
        if (open != null) {
            if (open.active) {
                endUtterance(open);
            }
            return;
        }
        ChatConfig config = app.getStore().current();
        VoiceSession session = new VoiceSession(RealtimeClock.INSTANCE,
                new BoundCallback(0, this, TurnRunner.class, "onLiveReady", "onLiveReady()V", 0, 11),
                new BoundCallback(1, this, TurnRunner.class, "onLiveNotice", "onLiveNotice(Ljava/lang/String;)V", 0, 12),
                (name, stats) -> {
                    Metrics.INSTANCE.logEvent((String) name, liveId(), new kotlin.Pair("queued_bytes", ((QueueStats) stats).queuedBytes),
                            new kotlin.Pair("max_queue_ms", ((QueueStats) stats).maxQueueMs));
                    return Unit.INSTANCE;
                });
        live = session;
        liveHeard.setLength(0);
        Function1 onText = new TranscriptLambda(revision, this, 0);
        Function1 onLevel = new TranscriptLambda(revision, this, 1);
        sendUtterance(this, new ConversationState(app.getHistory().currentId(), config, new CallRegistry()), session, null);
        // Connecting: the button offers Disconnect until the server is there (onLiveReady).
        statusNotifier.setValue(new TurnState(VoiceState.TRANSCRIBING, 0f, "", "", "", false));
        int size = android.media.AudioRecord.getMinBufferSize(24000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
        android.media.AudioRecord recorder = null;
        try {
            recorder = size <= 0 ? null : new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION, 24000,
                    android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 24000));
            if (recorder != null && recorder.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
            } else if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        } catch (RuntimeException e) {
            recorder = null;
        }
        if (recorder == null) {
            session.fail("Microphone unavailable");
            return;
        }
        // What the microphone hears before the server is there waits in the session's queue.
        liveMic.active = true;
        liveMic.recorder = recorder;
        session.active = true;
        android.media.AudioRecord source = recorder;
        liveMic.thread = new Thread(() -> streamMic(session, source, onLevel), "live-mic");
        liveMic.thread.start();
        try {
            // The transcription languages go as push-to-talk's (PttAction) do: only when set.
            String languages = RealtimeSession.languages(config);
            JSONObject input = new JSONObject().put("format", new JSONObject().put("type", "audio/pcm").put("rate", 24000))
                    .put("transcription", new JSONObject().put("model", config.transcription.model).put("delay", RealtimeSession.DEFAULT_DELAY)
                            .putOpt("languages", kotlin.text.StringsKt.isBlank(languages) ? null
                                    : new org.json.JSONArray(kotlin.text.StringsKt.split(languages, new String[] {","}, false, 0))))
                    .put("turn_detection", new JSONObject().put("type", "server_vad").put("silence_duration_ms", 500));
            String setup = new JSONObject().put("type", "session.update").put("session",
                    new JSONObject().put("type", "transcription").put("audio", new JSONObject().put("input", input))).toString();
            RealtimeConnection connection = new RealtimeConnection(event -> {
                onLiveEvent(session, (JSONObject) event, setup, onText);
                return Unit.INSTANCE;
            });
            synchronized (session.state) {
                connection.connect(RealtimeSession.endpointFor(config), config.apiKey(config.transcription.url));
                session.pendingSocket = connection.socket;
                session.state.attach(connection.socket);
            }
        } catch (org.json.JSONException | IllegalArgumentException e) {
            session.fail("Voice connection failed");
            return;
        }
        session.scheduleTick();
    }

    /** Reads the microphone into the live session in 20 ms chunks while it listens. */
    private void streamMic(VoiceSession session, android.media.AudioRecord recorder, Function1 onLevel) {
        short[] chunk = new short[480];
        while (liveMic.active && session.active && !session.closed) {
            int read = recorder.read(chunk, 0, chunk.length);
            if (read < 0) {
                break;
            }
            byte[] bytes = new byte[read * 2];
            float level = 0f;
            for (int i = 0; i < read; i++) {
                bytes[2 * i] = (byte) chunk[i];
                bytes[2 * i + 1] = (byte) (chunk[i] >> 8);
                level = Math.max(level, Math.abs(chunk[i] / 32768f));
            }
            onLevel.invoke(level);
            String message = "{\"type\":\"input_audio_buffer.append\",\"audio\":\"" + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP) + "\"}";
            TranscriptEntry entry = new TranscriptEntry(message, message.length(), SystemClock.elapsedRealtime(), "input_audio_buffer.append");
            session.runLocked(() -> {
                session.state.enqueue(entry);
                return Unit.INSTANCE;
            });
            session.scheduleTick();
        }
    }

    /** One event of the live socket ({@link RealtimeConnection}'s JSON). */
    private void onLiveEvent(VoiceSession session, JSONObject json, String setup, Function1 onText) {
        String type = json.optString("type");
        JSONObject error = json.optJSONObject("error");
        Object event = type.equals("open") ? null
                : type.endsWith("input_audio_transcription.delta") ? new TextDeltaEvent(json.optString("delta"))
                : type.endsWith("input_audio_transcription.completed") ? new CompletedEvent(json.optString("transcript"))
                : type.equals("error") || type.endsWith(".failed") ? new FailedEvent(error != null ? error.optString("message", "Transcription failed") : "Transcription failed")
                : type.equals("closed") ? new FailedEvent("Voice connection closed") : "";
        if (event == null) {
            // Open: the setup goes out first, then what the microphone queued meanwhile.
            new ThreeArgAction(9, session, session.pendingSocket, setup).invoke();
            if ((Boolean) new VoiceTickTask(session, 0).invoke()) {
                session.onReady.invoke();
            }
            session.flushNotice();
        } else if (session != live) {
            // Disconnected, failed or done: nothing more is shown.
        } else if (event instanceof TextDeltaEvent) {
            onText.invoke(liveHeard.append(((TextDeltaEvent) event).delta).toString());
        } else if (event instanceof CompletedEvent) {
            String text = ((CompletedEvent) event).text;
            onText.invoke(text);
            UtteranceContinuation frame = liveFrame;
            endLive(session, null);
            if (frame != null) {
                executor.execute(() -> frame.invokeSuspend(text));
            }
        } else if (event instanceof FailedEvent) {
            String message = ((FailedEvent) event).message;
            if (session.closed) {
                onLiveNotice(message);
            } else {
                session.fail(message);
            }
        }
    }

    /** The server is there: the stage listens. */
    public void onLiveReady() {
        VoiceSession session = live;
        if (session != null && session.active) {
            statusNotifier.setValue(new TurnState(VoiceState.LISTENING, 0f, liveHeard.toString(), "", "", false));
        }
    }

    /** A live session failed: its notice shows, and the talk button falls back to push-to-talk. */
    public void onLiveNotice(String message) {
        VoiceSession session = live;
        if (session == null) {
            return;
        }
        endLive(session, null);
        tracker.fallback = true;
        tracker.reportError(message);
    }

    /** The utterance is over (a tap): commits what was sent and closes, leaving 3 s for the transcript. */
    private void endUtterance(VoiceSession session) {
        session.active = false;
        liveMic.stop();
        statusNotifier.setValue(new TurnState(VoiceState.TRANSCRIBING, 0f, liveHeard.toString(), "", "", false));
        new DispatchAction(26, session, session.state.connected ? "{\"type\":\"input_audio_buffer.commit\"}" : null).invoke();
        if (!session.state.connected) {
            onLiveNotice("Voice connection failed");
        }
    }

    /** Ends the live session (finalText, when given, goes out before the close). */
    private void endLive(VoiceSession session, String finalText) {
        if (live == session) {
            live = null;
            liveFrame = null;
        }
        session.active = false;
        liveMic.stop();
        new DispatchAction(26, session, finalText).invoke();
    }

    private long liveId() {
        VoiceSession session = live;
        return session == null ? 0L : session.sessionId;
    }

    /** Runs a turn for the text (blocking); returns the reply or null. */
    public Object handleTurn(ConversationTurn turn, Object text, Continuation continuation) {
        return runTurn(turn, (String) text, null);
    }
}
