/*
 * Turns push-to-talk press and release events into calls on the service. Kind 0 passes the pressed
 * flag to setPressed, but only while this service is the current one. Every other kind runs a
 * press/release state machine on the service's DictationState and its TurnTracker. A press either
 * resumes a pending task, refuses the turn, or starts recording: a clip file, or a realtime
 * session that streams microphone audio over a connection set up with a session.update message. A
 * release after a started press submits or discards the recording, while a quick release counts as
 * a tap, and a second tap starts or sends a turn.
 */
package app.actions;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import app.chat.ChatConfig;
import device.DeviceCredentials;
import dev.dalsavik.App;
import dev.dalsavik.PttService;
import dev.dalsavik.dictation.DictationState;
import dev.dalsavik.dictation.DictationTask;
import system.WakeLockController;
import app.ui.BaseActivity;
import core.RealtimeSession;

import java.io.File;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

// Handles press state for the service: kind 0 forwards it, any other kind drives dictation.
public final class PttAction implements kotlin.jvm.functions.Function1 {
  /**
   * Chooses the branch in invoke: 0 forwards the press state, any other value drives dictation.
   */
  public final int kind;
  /**
   * Service whose dictation state and press flag are read and changed on every event.
   */
  public final PttService service;

  public PttAction(PttService service, int kind) {
    this.kind = kind;
    this.service = service;
  }

  /**
   * Receives the pressed flag as a boxed Boolean; a null or non-Boolean argument throws from the
   * cast or unboxing.
   */
  @Override
  public final Object invoke(Object pressed) {
    try {
      switch (kind) {
        case 0: {
          boolean down = ((Boolean) pressed).booleanValue();
          PttService current = service;
          // Events from a service instance that is no longer PttService.current are dropped.
          if (PttService.current == current) {
            current.setPressed(down);
          }
          return kotlin.Unit.INSTANCE;
        }
        default: {
          boolean down = ((Boolean) pressed).booleanValue();
          PttService current = service;
          if (down) {
            DictationState dictationState = current.dictation;
            // Throws when the service's dictation state was never set, so press handling needs it
            // initialized first.
            if (dictationState == null) {
              kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("gestures");
              throw null;
            }
            // pendingStart makes a repeated down without an up a no-op; it is cleared only by the
            // release branch.
            if (!dictationState.pendingStart) {
              dictationState.pendingStart = true;
              // Cancelling the idle timer left by an earlier tap stops it from firing during this
              // press.
              Runnable pendingCallback = dictationState.idleTimer;
              if (pendingCallback != null) {
                dictationState.cancel(pendingCallback);
              }
              dictationState.idleTimer = null;
              TurnTracker turnTracker = dictationState.session;
              SystemClock.elapsedRealtime();
              // currentTask takes over pendingTask, and deferred records whether there was one; a
              // deferred press skips every new-turn step below.
              boolean pendingContinuation = (turnTracker.currentTask = turnTracker.pendingTask) != null;
              turnTracker.deferred = pendingContinuation;
              if (pendingContinuation) {
                WakeLockController wakeLockController = turnTracker.app.getScreen();
                // The hint is true when the controller is not marked interactive or the screen is
                // off.
                wakeLockController.screenOnHint = !wakeLockController.interactive || !wakeLockController.powerManager.isInteractive();
              } else {
                boolean suppressed = false;
                // Restricted when the work queue disallows work or updates are not ready; only the
                // first case reports an error, and the second leaves the press doing nothing here.
                turnTracker.restricted = !turnTracker.app.getWorkQueue().isAllowed() || !turnTracker.app.getUpdates().isReady();
                if (turnTracker.restricted) {
                  if (!turnTracker.app.getWorkQueue().isAllowed()) {
                    turnTracker.stopTurn(true);
                    turnTracker.reportError("Workspace access is restricted on this R1");
                    turnTracker.finish();
                  }
                } else {
                  // The generation is bumped once per attempted turn and is later handed to the
                  // realtime callbacks as their token.
                  turnTracker.generation++;
                  String setupError = turnTracker.app.getStore().getError();
                  if (setupError != null) {
                    turnTracker.stopTurn(true);
                    turnTracker.reportError(setupError);
                    turnTracker.finish();
                  } else {
                    WakeLockController wakeLockController = turnTracker.app.getScreen();
                    wakeLockController.screenOnHint = !wakeLockController.interactive || !wakeLockController.powerManager.isInteractive();
                    // Any running turn is stopped before a new one begins, and whether one was
                    // stopped is kept in wasStopped.
                    turnTracker.wasStopped = turnTracker.stopTurn(true);
                    ChatConfig config = turnTracker.app.getStore().getConfig();
                    BaseActivity activeActivity = turnTracker.activity;
                    // The activity counts as a dictation target only while isActive returns true;
                    // otherwise the press is treated as having no screen.
                    if (activeActivity == null || !((DictationTarget) activeActivity).isActive()) {
                      activeActivity = null;
                    }
                    // The chosen target, or null, travels in the service field of pressTarget,
                    // which the release and tap paths read back.
                    turnTracker.pressTarget = new DeviceCredentials(9, (DictationTarget) activeActivity);
                    turnTracker.intoScreen = activeActivity != null;
                    // A press while an input screen takes text dictates into it ("Release to insert").
                    turnTracker.dictating = turnTracker.intoScreen;
                    turnTracker.fallback = false;
                    // The turn is suppressed while offline, while attachments are pending, or when the input screen takes no free text.
                    checks: {
                      // Offline and pending-attachment checks apply only without an active
                      // activity; the free-text check applies either way.
                      if (activeActivity == null) {
                        if (turnTracker.offline) {
                          suppressed = true;
                          break checks;
                        }
                        App app = turnTracker.app;
                        String conversationId = app.getHistory().currentConversationId();
                        // Fails fast if there is no current conversation id.
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(conversationId, "conversation");
                        // Any chat_attachments row for the conversation suppresses the turn.
                        if (app.getWorkQueue().db.find("chat_attachments", conversationId) != null) {
                          suppressed = true;
                          break checks;
                        }
                      }
                      DictationTarget dictationTarget = (DictationTarget) turnTracker.pressTarget.service;
                      if (dictationTarget != null && !dictationTarget.acceptsText()) {
                        suppressed = true;
                      }
                    }
                    turnTracker.suppressed = suppressed;
                    if (turnTracker.suppressed) {
                      // A suppressed turn is finished at once without touching radio, wake lock or
                      // microphone.
                      turnTracker.finish();
                    } else {
                      turnTracker.config = config;
                      // The config decides between live streaming through a realtime session and
                      // recording a clip file for later submission.
                      turnTracker.realtimeMode = config.isRealtime();
                      // Radio playback is paused and a wake lock held before any audio is
                      // captured.
                      turnTracker.app.getRadio().pause();
                      turnTracker.app.getScreen().acquireWakeLock();
                      if (turnTracker.realtimeMode) {
                        long token;
                        RealtimeSession realtimeSession;
                        kotlin.jvm.internal.Ref.ObjectRef sessionRef = new kotlin.jvm.internal.Ref.ObjectRef();
                        // Both realtime callbacks receive the generation as it stood at this
                        // press.
                        token = turnTracker.generation;
                        // The listener gets sessionRef before it is filled, so it must read
                        // sessionRef.element only after construction returns.
                        RealtimeSession session = new RealtimeSession(turnTracker.app, config, new RealtimeCallback(token, turnTracker, 0), new ActionListener(2, turnTracker, sessionRef), new RealtimeCallback(token, turnTracker, 1));
                        sessionRef.element = session;
                        Metrics.INSTANCE.logEvent("turn_start", session.startedAt, new kotlin.Pair[] {new kotlin.Pair("mode", 1L), new kotlin.Pair("warm", 0L), new kotlin.Pair("ready", 0L), new kotlin.Pair("connection", 0L)});
                        audio.MicCapture mic = session.mic;
                        // Forces a NullPointerException here if the session has no mic object.
                        mic.getClass();
                        // 24000 Hz mono 16-bit PCM; a zero or negative result is an error code and
                        // means no microphone.
                        int minBufferSize = AudioRecord.getMinBufferSize(24000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        if (minBufferSize <= 0) {
                          realtimeSession = null;
                        } else {
                          // A constructor failure is logged and leaves recorder null, which ends
                          // in the unavailable-microphone path.
                          AudioRecord recorder = null;
                          try {
                            // At 48000 bytes per second, the 24000-byte floor buffers at least
                            // half a second.
                            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 24000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 24000));
                          } catch (Exception failure) {
                            Log.w("dalsavik", "AudioRecord failed", failure);
                          }
                          if (recorder == null) {
                            realtimeSession = null;
                          } else if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            // A recorder that did not initialize is released at once so the audio
                            // input is not held.
                            recorder.release();
                            realtimeSession = null;
                          } else {
                            boolean recording;
                            try {
                              // A failed start also releases the recorder, and the session is
                              // treated as having no microphone.
                              recorder.startRecording();
                              recording = true;
                            } catch (Exception failureStart) {
                              recorder.release();
                              recording = false;
                            }
                            if (!recording) {
                              realtimeSession = null;
                            } else {
                              // The mic is marked active with its recorder before the capture
                              // thread starts reading from it.
                              mic.active = true;
                              mic.recorder = recorder;
                              Thread thread = new Thread(new MicStreamTask(session, recorder), "mic-stream");
                              // The highest priority keeps capture ahead of other work.
                              thread.setPriority(Thread.MAX_PRIORITY);
                              thread.start();
                              mic.thread = thread;
                              kotlin.jvm.internal.Ref.ObjectRef connectionRef = new kotlin.jvm.internal.Ref.ObjectRef();
                              realtime.RealtimeConnection connection = new realtime.RealtimeConnection(new ConnectCallback(session, connectionRef));
                              // Filled after construction for the same reason as sessionRef; the
                              // callback sees the connection only through connectionRef.
                              connectionRef.element = connection;
                              session.connection = connection;
                              Metrics metrics = Metrics.INSTANCE;
                              long startedAt = session.startedAt;
                              realtime.RealtimeConnection realtimeConnection = (realtime.RealtimeConnection) connectionRef.element;
                              // Null only if connectionRef was not filled; it was set just above,
                              // so the thread check passes in normal flow.
                              if (realtimeConnection == null) {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("t");
                                throw null;
                              }
                              metrics.logEvent("connect_start", startedAt, new kotlin.Pair[] {new kotlin.Pair("connection", realtimeConnection.handle.id)});
                              String model = config.transcription.model;
                              String delay = RealtimeSession.DEFAULT_DELAY;
                              String lang = RealtimeSession.languages(config);
                              // A blank language setting is treated as none, so the languages key
                              // is left out.
                              if (kotlin.text.StringsKt.isBlank(lang)) {
                                lang = null;
                              }
                              Collection languages;
                              if (lang != null) {
                                // Splits on commas with no trimming, for example "en,fr" gives
                                // ["en","fr"] while "en, fr" gives "en" and " fr".
                                languages = kotlin.text.StringsKt.split(lang, new String[] {","}, false, 0);
                              } else {
                                languages = kotlin.collections.CollectionsKt.emptyList();
                              }
                              kotlin.jvm.internal.Intrinsics.checkNotNullParameter(model, "model");
                              kotlin.jvm.internal.Intrinsics.checkNotNullParameter(delay, "delay");
                              JSONObject transcription = new JSONObject().put("model", model).put("delay", delay);
                              if (!languages.isEmpty()) {
                                transcription.put("languages", new JSONArray(languages));
                              }
                              // The declared PCM rate matches the 24000 Hz recorder, and a JSON
                              // null turn_detection is sent as an explicit null value.
                              JSONObject input = new JSONObject().put("format", new JSONObject().put("type", "audio/pcm").put("rate", 24000)).put("transcription", transcription).put("turn_detection", JSONObject.NULL);
                              JSONObject sessionConfig = new JSONObject().put("type", "transcription").put("audio", new JSONObject().put("input", input));
                              // Produces a message shaped as
                              // {"type":"session.update","session":{"type":"transcription","audio":{"input":{...}}}}.
                              String setup = new JSONObject().put("type", "session.update").put("session", sessionConfig).toString();
                              kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(setup, "toString(...)");
                              realtime.RealtimeConnection setupConnection = (realtime.RealtimeConnection) connectionRef.element;
                              if (setupConnection == null) {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("t");
                                throw null;
                              }
                              // Sends the setup with an elapsedRealtime deadline 30000 ms from
                              // now, using the transcription endpoint and the API key for its URL.
                              session.send(setupConnection, RealtimeSession.endpointFor(config), config.apiKey(config.transcription.url), setup, SystemClock.elapsedRealtime() + 30000);
                              // Posts the session timeout task to run 120000 ms, two minutes,
                              // after setup.
                              session.handler.postDelayed(session.timeoutTask, 120000);
                              RealtimeSession realtimeSession2 = (RealtimeSession) sessionRef.element;
                              if (realtimeSession2 == null) {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("s");
                                throw null;
                              }
                              realtimeSession = realtimeSession2;
                            }
                          }
                        }
                        // Any failure since the buffer-size check reaches here with a null session
                        // and fails it with one message; turnTracker.realtime then stays null and
                        // release only finishes.
                        if (realtimeSession == null) {
                          session.fail("Microphone unavailable");
                        }
                        turnTracker.realtime = realtimeSession;
                      } else {
                        // Clips are written under a clips folder in the app cache directory, with
                        // failures routed to the tracker.
                        audio.ClipRecorder clipRecorder = new audio.ClipRecorder(new File(turnTracker.app.getCacheDir(), "clips"), new FailureHandler(2, turnTracker));
                        // A clip recorder that fails to start is dropped, so release just finishes
                        // the turn.
                        turnTracker.clipRecorder = clipRecorder.start() ? clipRecorder : null;
                      }
                    }
                  }
                }
              }
              // Scheduled for every accepted press, including refused or deferred turns; on
              // release, started decides between the hold and the tap paths.
              dictationState.releaseTimer = dictationState.schedule(dictationState.startDelayMs, new DictationTask(dictationState, 1));
            }
          } else {
            DictationState dictationState = current.dictation;
            if (dictationState == null) {
              kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("gestures");
              throw null;
            }
            // A release with no matching accepted press is ignored.
            if (dictationState.pendingStart) {
              dictationState.pendingStart = false;
              // Cancelling the release timer here keeps it from firing after the finger is lifted.
              Runnable pendingCallback = dictationState.releaseTimer;
              if (pendingCallback != null) {
                dictationState.cancel(pendingCallback);
              }
              dictationState.releaseTimer = null;
              if (dictationState.started) {
                dictationState.started = false;
                TurnTracker turnTracker = dictationState.session;
                // The recording is used only when this press really began a turn: not deferred,
                // restricted, locked or suppressed.
                if (!turnTracker.deferred && !turnTracker.restricted && !turnTracker.app.getUpdates().status.locked && !turnTracker.suppressed) {
                  // A setup error present at release ends the turn without using the audio.
                  if (turnTracker.app.getStore().getError() != null) {
                    turnTracker.finish();
                  } else if (!turnTracker.realtimeMode) {
                    audio.ClipRecorder clipRecorder = turnTracker.clipRecorder;
                    if (clipRecorder == null) {
                      turnTracker.finish();
                    } else {
                      turnTracker.clipRecorder = null;
                      // A null result means the clip could not be finalized, reported as a
                      // recording failure.
                      audio.ClipResult clip = clipRecorder.stop();
                      if (clip == null) {
                        turnTracker.reportError("Recording failed");
                      } else if (clip.durationMs >= 400 && !(clip.peak < 0.002f)) {
                        TurnTracker.submitClip(turnTracker, new ClipSubmitTask(turnTracker, clip, null));
                      } else {
                        DeviceCredentials pressTarget = turnTracker.pressTarget;
                        DictationTarget inputTarget = (DictationTarget) pressTarget.service;
                        // Short or quiet clips still go to sendClip, flagged by whether the target
                        // screen consumes taps.
                        turnTracker.sendClip(clip, inputTarget != null && inputTarget.consumesTap());
                        turnTracker.showMessage("Didn't catch that");
                      }
                      // Runs after every clip outcome, including a failed recording.
                      turnTracker.finish();
                    }
                  } else {
                    RealtimeSession realtimeSession = turnTracker.realtime;
                    if (realtimeSession == null) {
                      turnTracker.finish();
                    } else {
                      // Cleared before close or commit so no later path reuses this session.
                      turnTracker.realtime = null;
                      RealtimeSession session2 = realtimeSession;
                      audio.AudioBuffer buffer = session2.audio;
                      int size;
                      // Reads the buffer size under the buffer's own lock.
                      synchronized (buffer) {
                        size = buffer.samples.size();
                      }
                      // Counts each buffered entry as a byte at 48000 bytes per second. For
                      // example, 19200 entries give 400 ms, just enough to pass the length check.
                      long finalLen = size * 1000L / 48000;
                      if (finalLen < 400 || session2.peakLevel < 0.002f) {
                        realtimeSession.close();
                        DeviceCredentials pressTarget = turnTracker.pressTarget;
                        DictationTarget resumeTarget = (DictationTarget) pressTarget.service;
                        if (resumeTarget != null) {
                          // The target is resumed only if it is still the tracker's current
                          // activity.
                          if (resumeTarget != turnTracker.activity) {
                            resumeTarget = null;
                          }
                          if (resumeTarget != null) {
                            resumeTarget.resume();
                          }
                        }
                        turnTracker.showMessage("Didn't catch that");
                      } else {
                        // Long and loud enough audio is committed with the session start time and
                        // then handled by a RealtimeCommitTask.
                        turnTracker.commitAudio(session2.startedAt, false, new RealtimeCommitTask(turnTracker, realtimeSession, null));
                      }
                      turnTracker.finish();
                    }
                  }
                }
              } else {
                TurnTracker turnTracker = dictationState.session;
                // A quick release discards any recording the press had started, for both realtime
                // and clip modes.
                if (!turnTracker.deferred && !turnTracker.restricted && !turnTracker.app.getUpdates().status.locked && !turnTracker.suppressed) {
                  RealtimeSession realtimeSession = turnTracker.realtime;
                  if (realtimeSession != null) {
                    realtimeSession.close();
                  }
                  turnTracker.realtime = null;
                  audio.ClipRecorder clipRecorder = turnTracker.clipRecorder;
                  if (clipRecorder != null) {
                    clipRecorder.cancel();
                  }
                  turnTracker.clipRecorder = null;
                  turnTracker.finish();
                }
                // phase counts quick taps; the second one resets it to 0 and acts.
                int count = dictationState.phase + 1;
                dictationState.phase = count;
                if (count >= 2) {
                  dictationState.phase = 0;
                  // The double-tap action also needs no pending task, besides the usual deferred,
                  // restricted and locked checks.
                  if (!turnTracker.deferred && turnTracker.pendingTask == null && !turnTracker.restricted && !turnTracker.app.getUpdates().status.locked) {
                    if (!turnTracker.offline) {
                      BaseActivity userActivity = turnTracker.activity;
                      if (userActivity == null) {
                        // With no activity the double tap always starts a turn.
                        turnTracker.startTurn();
                      } else {
                        DictationTarget active = (DictationTarget) userActivity;
                        if (!active.isActive()) {
                          active = null;
                        }
                        // A turn starts unless the active screen sends its typed text; a send or
                        // offline bumps the generation and stops instead.
                        if (active == null || !active.send()) {
                          turnTracker.startTurn();
                        } else {
                          turnTracker.generation++;
                          turnTracker.stopTurn(true);
                          turnTracker.finish();
                        }
                      }
                    } else {
                      // Offline, a double tap only bumps the generation, stops and finishes.
                      turnTracker.generation++;
                      turnTracker.stopTurn(true);
                      turnTracker.finish();
                    }
                  }
                } else {
                  // After a single tap, an idle timer runs after stopDelayMs; the next press
                  // cancels it before starting.
                  dictationState.idleTimer = dictationState.schedule(dictationState.stopDelayMs, new DictationTask(dictationState, 0));
                }
              }
            }
          }
          return kotlin.Unit.INSTANCE;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchanged rather than wrapping it.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so any Throwable leaves as itself; the RuntimeException return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
