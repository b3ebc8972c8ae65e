package dev.dalsavik.dictation;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import app.actions.FailureHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import audio.AudioBuffer;
import audio.RefreshTask;

import app.chat.ChatConfig;

import app.actions.Metrics;
import core.RealtimeSession;
import app.actions.DictationTarget;
import app.actions.TurnState;
import app.actions.TurnTracker;
import app.actions.VoiceState;

import dev.dalsavik.HomeActivity;



import network.AgentCompanion;

import realtime.RealtimeConnection;
import realtime.HttpDefaults;



import system.WakeLockController;

import app.ui.BaseActivity;

import kotlin.Pair;
import kotlin.Unit;

/**
 * Runs one of two timer callbacks against shared DictationState. Type 0 is the idle timer; any
 * other type is the release timer.
 */
public final class DictationTask implements Function0 {
    public final int type;
    public final DictationState state;

    public DictationTask(DictationState state, int type) {
        this.type = type;
        this.state = state;
    }

    private void handleIdleTimer() {
        final DictationState dictationState = this.state;
        // Clears the handle first, so the state no longer refers to a timer that has already
        // fired.
        dictationState.idleTimer = null;
        // Acts only in phase 1 with no start pending. Otherwise this firing is stale and ignored.
        if (dictationState.phase != 1 || dictationState.pendingStart) {
            return;
        }
        dictationState.phase = 0;
        final TurnTracker turnTracker = dictationState.session;
        if (turnTracker.approvalPending) {
            final WakeLockController wakeLock = turnTracker.app.getScreen();
            // Does nothing while the screen-on hint is set or the wake lock changed less than 1000
            // ms ago.
            if (wakeLock.screenOnHint || SystemClock.elapsedRealtime() - wakeLock.lastChangeTime < 1000) {
                return;
            }
            final Function0 action = turnTracker.action;
            if (action != null) {
                action.invoke();
                return;
            }
            return;
        }
        if (turnTracker.suspended || turnTracker.app.getUpdates().status.locked) {
            return;
        }
        final BaseActivity baseActivity = turnTracker.activity;
        // suppressNext swallows exactly one idle firing and is then reset.
        if (turnTracker.suppressNext) {
            turnTracker.suppressNext = false;
            return;
        }
        final WakeLockController wakeLock = turnTracker.app.getScreen();
        if (wakeLock.screenOnHint || SystemClock.elapsedRealtime() - wakeLock.lastChangeTime < 1000) {
            return;
        }
        // If the activity is active and wants the wheel, nothing happens. If it is active but does
        // not, its keyboard is hidden.
        if (baseActivity != null && ((DictationTarget) baseActivity).isActive()) {
            if (((DictationTarget) baseActivity).consumesWheel()) {
                return;
            }
            ((DictationTarget) baseActivity).hideKeyboard();
            return;
        }
        final FailureHandler failureHandler = new FailureHandler(16, wakeLock);
        wakeLock.sleepScreen.invoke(failureHandler);
    }

    private void handleReleaseTimer() {
        final DictationState dictationState = this.state;
        dictationState.releaseTimer = null;
        // Runs only for a pending start not yet begun. The started flag stops a second firing from
        // repeating it.
        if (!dictationState.pendingStart || dictationState.started) {
            return;
        }
        // Set before any check, so even an early return below uses up this start.
        dictationState.started = true;
        dictationState.phase = 0;
        final TurnTracker turnTracker = dictationState.session;
        if (turnTracker.approvalPending) {
            turnTracker.reportError("Resolve the pending request first");
            return;
        }
        if (turnTracker.suspended || turnTracker.app.getUpdates().status.locked) {
            return;
        }
        if (turnTracker.resetPending) {
            final BaseActivity baseActivity = turnTracker.activity;
            if (baseActivity != null) {
                ((DictationTarget) baseActivity).showAttachmentHint();
            }
            return;
        }
        final String inputError = turnTracker.inputError();
        if (inputError != null) {
            turnTracker.announce(inputError);
            turnTracker.finish();
            return;
        }
        final ChatConfig config = turnTracker.app.getStore().getConfig();
        // The session that must exist depends on realtimeMode: realtime in realtime mode,
        // the clip recorder otherwise (a recorder that failed to start is null).
        if (turnTracker.realtimeMode ? (turnTracker.realtime == null) : (turnTracker.clipRecorder == null)) {
            turnTracker.announce("Microphone unavailable");
            turnTracker.finish();
            return;
        }
        final Object timeout = turnTracker.timeout;
        if (timeout != null) {
            ((kotlinx.coroutines.Job) timeout).cancel(null);
        }
        // The earcon plays only when earcons are enabled and quiet is off.
        if (config.getEarcons() && !config.getQuiet()) {
            new Thread(new RefreshTask(24, 60), "earcon").start();
        }
        if (!turnTracker.dictating) {
            final boolean resumed = HomeActivity.Companion.isForeground();
            final Context context = turnTracker.app;
            Intrinsics.checkNotNullParameter(context, "ctx");
            // Launches HomeActivity only when not dictating and it is not resumed. A launch
            // failure is logged instead of being thrown.
            if (!resumed) {
                try {
                    context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
                catch (final Throwable t) {
                    android.util.Log.w("dalsavik", "Home did not open", t);
                }
            }
        }
        final kotlinx.coroutines.flow.MutableStateFlow<TurnState> status = turnTracker.stateFlow;
        final TurnState turnState = new TurnState(turnTracker.dictating ? VoiceState.DICTATING : VoiceState.LISTENING, null, false, 62);
        status.setValue(turnState);
        if (!turnTracker.realtimeMode) {
            final String baseUrl = config.transcription.url;
            Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
            try {
                final OkHttpClient httpClient = HttpDefaults.httpClient;
                final Request.Builder builder = new Request.Builder();
                builder.url(baseUrl);
                // In non-realtime mode, enqueues an asynchronous bodiless HEAD request to the base
                // URL and returns without waiting.
                builder.method("HEAD", null);
                final Request request = builder.build();
                httpClient.newCall(request).enqueue(new AgentCompanion());
            }
            catch (final Throwable t) {
                android.util.Log.w("dalsavik", "warm-up request failed", t);
            }
            return;
        }
        final RealtimeSession realtime = turnTracker.realtime;
        if (realtime != null) {
            if (realtime.closed) {
                return;
            }
            final Metrics metrics = Metrics.INSTANCE;
            final long holdStart = realtime.holdStart;
            final RealtimeConnection connection = realtime.connection;
            long connectionId;
            if (connection != null) {
                connectionId = connection.handle.id;
            }
            else {
                // 0 is recorded as the connection id when there is no connection.
                connectionId = 0L;
            }
            metrics.logEvent("hold_start", holdStart, new Pair[] { new Pair("connection", connectionId) });
            final AudioBuffer buffer = realtime.buffer;
            // Drains under the buffer lock, sending queued chunks in order until the queue empties
            // or the sender returns false.
            synchronized (buffer) {
                if (buffer.open) {
                    while (true) {
                        // An empty queue means every chunk was sent. The buffer is marked flushed
                        // and the method returns without failing.
                        if (buffer.queue.isEmpty()) {
                            buffer.pending = 0;
                            buffer.flushed = true;
                            return;
                        }
                        if (!(Boolean) buffer.sender.invoke(buffer.queue.removeFirst())) {
                            break;
                        }
                    }
                    // The rejected chunk was already removed. Later chunks stay queued, and the
                    // closed buffer turns later calls into failures.
                    buffer.open = false;
                    buffer.failed = true;
                }
            }
            // Reached when the buffer was already closed or a queued chunk could not be sent.
            realtime.fail("Dictation send failed; input may be partial");
        }
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                handleIdleTimer();
                return Unit.INSTANCE;
            default:
                handleReleaseTimer();
                return Unit.INSTANCE;
        }
    }
}
