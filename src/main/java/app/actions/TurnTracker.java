package app.actions;

import android.os.Handler;
import android.os.Looper;

import app.chat.ChatConfig;
import app.ui.BaseActivity;

import audio.ClipRecorder;
import audio.ClipResult;

import core.RealtimeSession;

import dev.dalsavik.App;
import dev.dalsavik.PttService;

import device.DeviceCredentials;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

import realtime.TtsRequestBuilder;

/**
 * The app's turn engine (App's {@code turns}).
 * It owns the {@link TurnState} flow the screens render, sends typed and spoken text as turns
 * through its {@link TurnRunner}, and holds the push-to-talk bookkeeping that
 * {@link PttAction} and the dictation classes read and write.
 */
public final class TurnTracker {
    public final App app;
    /** Runs the turns; its statusNotifier is {@link #stateFlow}. */
    public final TurnRunner runner;
    /** Current state of the visible turn. */
    public final MutableStateFlow<TurnState> stateFlow;
    /** Screens taking dictated text, most recent last. */
    public final CopyOnWriteArrayList<ConversationInput> listeners = new CopyOnWriteArrayList<>();
    /** Screen listening for run changes (the Hermes panel clears it when it leaves). */
    public Object listener;
    /** Answers approval requests while the shared chat screen shows one; null otherwise. */
    public Object approvalHandler;
    private final Handler main = new Handler(Looper.getMainLooper());

    // ---- push-to-talk bookkeeping (PttAction, DictationTask) ----
    /** Bumped for every press; realtime callbacks carry the value of their turn. */
    public long generation;
    public boolean deferred;
    public boolean restricted;
    public boolean suppressed;
    public boolean offline;
    /** True when the press began over an active input screen, which then takes the transcript. */
    public boolean intoScreen;
    public boolean fallback;
    public boolean wasStopped;
    public boolean realtimeMode;
    public boolean suspended;
    public boolean suppressNext;
    public boolean resetPending;
    public boolean dictating;
    /** True while an approval or prompt waits for the user; presses are refused meanwhile. */
    public boolean approvalPending;
    /** The screen that had the input when the press began. */
    public BaseActivity activity;
    /** The press's target: the input screen (or null) wrapped for the gesture code. */
    public DeviceCredentials pressTarget;
    /** A queued continuation of an earlier turn; taken as the current task by the next press. */
    public Object pendingTask;
    public Object currentTask;
    public ChatConfig config;
    public RealtimeSession realtime;
    public ClipRecorder clipRecorder;
    /** Action run when a press wakes the screen (set by the service). */
    public Function0 action;
    /** The shell that reads the side button, when one runs. */
    public Object shellSession;
    /** The pending stop timer of a dictation, if any. */
    public Object timeout;
    /** The player of the last spoken reply. */
    public app.speech.SpeechPlayer player;

    public TurnTracker(App app) {
        this.app = app;
        this.runner = new TurnRunner(app, this);
        this.stateFlow = runner.statusNotifier;
        audio.AudioRouteCheck.init(app);
    }

    // ---- text turns (Home) ----

    /** True while a turn is being sent or answered. */
    public boolean isSending() {
        ConversationTurn turn = runner.activeTurn;
        return turn != null && !turn.finished;
    }

    /** The turn in flight, or null. */
    public ConversationTurn getCurrentTurn() {
        return runner.activeTurn;
    }

    /** True while a turn is being sent or answered, or a voice phase is under way. */
    public boolean isActive() {
        return isSending() || stateFlow.getValue().phase.isActive();
    }

    /**
     * Sends text as a new turn in the current conversation; promptId names the attached prompt
     * the text was built from, or null for typed text.
     */
    public void send(String text, String promptId) {
        runner.start(text, promptId, app.getHistory().currentId());
    }

    /**
     * Sends text as a turn of the current conversation (the continuation form of {@link #send});
     * attachment is the attached prompt's record or null. Returns the turn, or null when none
     * started.
     */
    public Object runTurn(Object context, String text, org.json.JSONObject attachment, kotlin.coroutines.Continuation continuation) {
        String promptId = attachment != null ? attachment.optString("prompt_id", null) : null;
        return runner.start(text, promptId, app.getHistory().currentId());
    }

    /** Stops the turn in flight, recording and any speech. */
    public void cancel() {
        stopTurn(true);
        finish();
    }

    /** Cancels the turn and puts its text back in the input for editing. */
    public void edit() {
        ConversationTurn turn = runner.activeTurn;
        String heard = stateFlow.getValue().heard;
        cancel();
        String text = turn != null && turn.transcript.length() == 0 && !heard.isEmpty() ? heard : null;
        if (text != null) {
            for (ConversationInput input : listeners) {
                input.say(text);
            }
        }
    }

    /** Starts an empty conversation. */
    public void startNewChat() {
        cancel();
        runner.newConversation();
    }

    public void addListener(ConversationInput input) {
        listeners.remove(input);
        listeners.add(input);
        // The newest input screen is the one a press dictates into (when it is active then).
        if (input instanceof BaseActivity) {
            activity = (BaseActivity) input;
        }
    }

    public void removeListener(ConversationInput input) {
        listeners.remove(input);
        if (activity == input) {
            activity = null;
        }
    }

    /** The newest registered input screen, or null. */
    public ConversationInput currentInput() {
        int size = listeners.size();
        return size == 0 ? null : listeners.get(size - 1);
    }

    // ---- voice turns ----

    /**
     * Ends the turn in flight. Returns true when something was running. With {@code silent}
     * no note is left on the state.
     */
    public boolean stopTurn(boolean silent) {
        boolean stopped = runner.stop();
        if (realtime != null) {
            realtime.close();
            realtime = null;
        }
        if (clipRecorder != null) {
            clipRecorder.cancel();
            clipRecorder = null;
        }
        stopSpeaking();
        if (!silent && stopped) {
            showMessage("Stopped");
        }
        return stopped;
    }

    /**
     * A double tap of the side button with nothing typed to send: a new chat (Home's gesture
     * legend, "2× tap: New chat"; the same as the menu's New chat).
     */
    public void startTurn() {
        startNewChat();
    }

    /**
     * Live talk (from the Home talk button with a headset or the Quick controls switch): opens a
     * live session ({@link TurnRunner#startLive}); the next tap sends what it heard. After a
     * live session failed, or while a push-to-talk press is held, the button does push-to-talk
     * (a press clears {@link #fallback}).
     */
    public void startLive() {
        PttService service = PttService.instance;
        boolean held = service != null && service.dictation != null && service.dictation.pendingStart;
        if (fallback || held) {
            startPushToTalk();
        } else {
            runner.startLive();
        }
    }

    /**
     * Push-to-talk from the Home talk button: starts a press when none is held, else releases it
     * (the recording is then transcribed and sent).
     */
    public void startPushToTalk() {
        PttService service = PttService.instance;
        if (service == null) {
            PttService.start(app);
            reportError("Push to talk is starting; try again");
            return;
        }
        boolean held = service.dictation != null && service.dictation.pendingStart;
        service.setPressed(!held);
    }

    /** Releases what a press took (radio pause, wake lock) and settles an idle state. */
    public void finish() {
        try {
            app.getScreen().releaseWakeLock();
        } catch (RuntimeException ignored) {
            // Not taken.
        }
        try {
            app.getRadio().resume();
        } catch (RuntimeException ignored) {
            // Not paused.
        }
        TurnState state = stateFlow.getValue();
        if (!isSending() && (state.phase == VoiceState.LISTENING || state.phase == VoiceState.DICTATING)) {
            stateFlow.setValue(new TurnState(VoiceState.IDLE, state.note, false, 0));
        }
    }

    /** Shows an error on the status line. */
    public void reportError(String message) {
        stateFlow.setValue(new TurnState(VoiceState.ERROR, 0f, "", "", message, false));
    }

    /** Leaves a short note on an idle status line. */
    public void showMessage(String message) {
        stateFlow.setValue(new TurnState(VoiceState.IDLE, 0f, "", "", message, false));
    }

    /** Says a message aloud when speech is on, and shows it. */
    public void announce(String message) {
        say(message, null);
        showMessage(message);
    }

    /** Why the microphone cannot be used now, or null. */
    public String inputError() {
        if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return "Allow the microphone first";
        }
        return null;
    }

    /**
     * A clip too short or too quiet to send: dropped (its file deleted). When the input screen is
     * busy the clip is still dropped; nothing is sent.
     */
    public void sendClip(ClipResult clip, boolean busy) {
        if (clip != null && clip.file != null) {
            clip.file.delete();
        }
    }

    /** Transcribes a recorded clip and sends the text as a turn. */
    public static void submitClip(TurnTracker tracker, Object task) {
        tracker.runner.submit(task);
    }

    /** Commits a realtime recording that started at {@code startedAt}. */
    public void commitAudio(long startedAt, boolean retry, Object task) {
        runner.submit(task);
    }

    /** Hands the text of a finished recording to the input screen or sends it as a turn. */
    public void deliverTranscript(String text) {
        if (text == null || text.trim().isEmpty()) {
            showMessage("Didn't catch that");
            return;
        }
        ConversationInput input = pressTarget != null && pressTarget.service instanceof ConversationInput ? (ConversationInput) pressTarget.service : null;
        if (input != null && intoScreen) {
            main.post(() -> input.say(text.trim()));
            stateFlow.setValue(new TurnState(VoiceState.IDLE, 0f, "", "", "", false));
            return;
        }
        main.post(() -> send(text.trim(), null));
    }

    // ---- reading aloud ----

    /**
     * Reads text aloud through the speech server; done runs when playback ends (also on
     * failure). Returns false when speech is off, quiet mode is on or nothing can be played.
     */
    public boolean say(String text, Function0 done) {
        stopSpeaking();
        app.speech.SpeechPlayer next = app.getStore().current().getQuiet() ? null : speaker();
        if (next == null || text == null || text.trim().isEmpty()) {
            if (done != null) {
                done.invoke();
            }
            return false;
        }
        player = next;
        next.start();
        next.speak(text);
        // Speaking, as a voice turn's reply: Home offers "Stop speech" and the wheel sets the volume.
        audio.AudioRouteCheck.acquire(next);
        stateFlow.setValue(new TurnState(VoiceState.SPEAKING, 0f, "", "", "", false));
        next.finish(() -> {
            // Ended or stopped (not replaced by newer speech): back to idle.
            if (player == next || player == null) {
                player = null;
                if (stateFlow.getValue().phase == VoiceState.SPEAKING) {
                    stateFlow.setValue(new TurnState());
                }
            }
            if (done != null) {
                done.invoke();
            }
            return kotlin.Unit.INSTANCE;
        });
        return true;
    }

    /** A new speech player for the current config, or null when speech is off. */
    public app.speech.SpeechPlayer speaker() {
        ChatConfig current = app.getStore().current();
        if (!current.getTts().enabled) {
            return null;
        }
        TtsRequestBuilder builder = new TtsRequestBuilder(() -> app.getStore().current());
        return new app.speech.SpeechPlayer(current.getTts().voice, text -> {
            try {
                return builder.createRequest(text);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Stops any speech now playing. */
    public void stopSpeaking() {
        app.speech.SpeechPlayer current = player;
        player = null;
        if (current != null) {
            current.stop();
        }
    }

    /**
     * Drops queued work (speech now playing, a queued continuation) and, when no turn runs, the
     * state shown for the last one.
     */
    public void clear() {
        stopSpeaking();
        pendingTask = null;
        if (!isSending()) {
            stateFlow.setValue(new TurnState());
        }
    }

    /** Removes a screen from the listeners (any screen may call it when it goes away). */
    public void unregister(Object screen) {
        if (screen instanceof ConversationInput) {
            removeListener((ConversationInput) screen);
        }
        if (listener == screen) {
            listener = null;
        }
    }

    /** Cancels the turn ({@link #cancel()}) and then drops what was queued ({@link #clear()}). */
    public void reset() {
        cancel();
        clear();
    }
}
