package app.actions;

import android.content.Context;

import agent.AgentCompanion;

import app.chat.ChatConfig;
import app.chat.ConversationStore;
import app.json.HerdUtils;

import audio.ClipResult;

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

import realtime.CallbackRegistry;
import realtime.ConnectRequest;

import speech.ChatSink;
import speech.StreamBuffer;

/**
 * Runs the turns of {@link TurnTracker} on the "turns" thread, one at a time: the user's text is
 * added to the conversation, sent to Hermes ({@link HermesSubmitLambda}: the run API when the
 * server is ready, else the legacy streaming chat), the reply streams into
 * {@link #statusNotifier} (by {@link StreamEventHandler} / {@link StreamTextSink}), is read aloud
 * when voice is on, and is kept in the conversation. Stopping cancels the turn's calls.
 */
public final class ChatViewModel {
    public final App app;
    public final Context context;
    public final TurnTracker store;
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "turns"));
    /** The turn in flight, or null. Stream pieces of any other turn are dropped. */
    public volatile ConversationTurn activeTurn;
    /** The state the screens render. */
    public final MutableStateFlow<TurnState> statusNotifier = StateFlowKt.MutableStateFlow(new TurnState());
    /** Same flow under its older name. */
    public final MutableStateFlow<TurnState> notifier = statusNotifier;
    /** Bumped whenever a turn ends. */
    public volatile long revision;
    /** True while dictated text goes to an input screen instead of the status line. */
    public volatile boolean usesCredentials;
    /** The input screen taking dictated text, or null. */
    public final MutableStateFlow<ConversationInput> credentials = StateFlowKt.MutableStateFlow(null);
    /** The screen that had the input when dictation began. */
    public volatile app.ui.RecoveryActivity recovery;

    public ChatViewModel(App app, TurnTracker tracker) {
        this.app = app;
        this.context = app;
        this.store = tracker;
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
        ConversationTurn turn = new ConversationTurn(Metrics.turnCounter.incrementAndGet(), conversation, new CallbackRegistry(), config);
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
            ChatConfig config = turn.sttConfig;
            String session = "dalsavik-" + turn.conversation;
            ConnectRequest request = HerdUtils.buildChatRequest(config,
                    Collections.singletonList(new app.chat.ChatMessage("user", text, System.currentTimeMillis(), null, promptId, null, 0L)),
                    turn.conversation, session);
            app.speech.ChatViewModel speaker = store.speaker();
            if (speaker != null) {
                store.stopSpeaking();
                store.player = speaker;
                speaker.start();
                sink = new ChatSink(speaker);
                turn.inputState = sink;
            }
            StreamBuffer buffer = new StreamBuffer();
            boolean shared = turn.conversation.startsWith("shared-");
            if (shared) {
                // A shared chat's question goes to the workspace host, whose run answers it.
                reply = askHost(turn, text);
                buffer.text.append(reply);
            } else {
                reply = (String) new HermesSubmitLambda(this, config, text, turn, sink, request, buffer).invoke(turn.input);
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
                String key = shared && turn.draftText != null ? SharedChatSupport.replyKey(turn.draftText) : "";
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
                    if (activeTurn == null || activeTurn == turn) {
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
                store.stopSpeaking();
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
     * again. The run's id is kept in the turn's draftText; progress lines go to the status line.
     */
    private String askHost(ConversationTurn turn, String text) throws InterruptedException {
        JSONObject link = app.getWorkQueue().store.findById("shared_chat_links", turn.conversation);
        boolean retry = link != null && text.equals(link.optString("text"));
        String instruction = retry ? link.optString("instruction") : "";
        JSONObject prompt = retry ? link.optJSONObject("prompt") : null;
        return (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                SharedChats.askSharedChat(app, turn.conversation, text, instruction, prompt,
                        runId -> {
                            turn.draftText = runId;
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

    /** Stops the turn in flight; false when none was running. */
    public boolean stop() {
        ConversationTurn turn = activeTurn;
        if (turn == null || turn.finished) {
            return false;
        }
        turn.stopped = true;
        turn.cancelled = true;
        turn.input.cancelAll();
        hermes.HermesRun run = app.getTimers().state.getValue().run;
        if (run != null && run.isLive()) {
            app.getTimers().enqueue(app.getTimers()::stopRun);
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
    public static Object stepOne(ChatViewModel vm, ConversationState state, ClipResult clip, Continuation continuation) {
        ChatConfig config = state != null ? state.config : vm.app.getStore().current();
        try {
            return AgentCompanion.transcribe(config, clip, state != null ? state.calls : new CallbackRegistry());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Commits a realtime recording and waits for its final transcript. */
    public static Object stepTwo(ChatViewModel vm, ConversationState state, RealtimeSession session, Continuation continuation) {
        return session.commit();
    }

    /** Runs a turn for the text (blocking); returns the reply or null. */
    public Object handleTurn(ConversationTurn turn, Object text, Continuation continuation) {
        return runTurn(turn, (String) text, null);
    }
}
