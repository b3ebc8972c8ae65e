/*
 * Serves as a TurnRunner callback for transcript text (kind 0) and for a float value (kind 1), and
 * also copies lost, revoked, message and name fields from one JSON object into another (kind 2).
 * Kinds 0 and 1 act only while the stored revision still equals runner.revision, so callbacks from
 * an older turn are dropped. Kind 0 either passes text to the active dictation input or puts it in
 * the status flow. Kind 1 puts its float in the status flow. Status flow writes use a
 * compareAndSet retry loop, so concurrent updates are not lost.
 */
package app.actions;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import dev.dalsavik.dictation.ComposeMode;
import org.json.JSONObject;
import app.ui.BaseActivity;

public final class TranscriptLambda implements Function1 {
    public final int kind;
    public final long revision;
    public final Object target;

    /**
     * Kind must be 0 or 1 here. Any other value reaches the default branch, which casts the runner
     * to JSONObject and fails.
     */
    public TranscriptLambda(long revision, TurnRunner runner, int kind) {
        this.kind = kind;
        this.revision = revision;
        this.target = runner;
    }

    /**
     * Always kind 2, and revision is written out as policy_revision.
     */
    public TranscriptLambda(JSONObject source, long revision) {
        this.kind = 2;
        this.target = source;
        this.revision = revision;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.kind) {
                case 0:
                    long turnRevision = this.revision;
                    TurnRunner runner = (TurnRunner) this.target;
                    String delta = (String) arg;
                    Intrinsics.checkNotNullParameter(delta, "it");
                    if (turnRevision == runner.revision) {
                        if (runner.dictatesToInput) {
                            kotlinx.coroutines.flow.MutableStateFlow inputFlow = runner.dictationInput;
                            boolean screenActive = true;
                            BaseActivity screen = runner.dictationScreen;
                            BaseActivity dictationScreen = runner.dictationScreen;
                            // screenActive ends false when there is no dictation screen or it is
                            // not active.
                            if (dictationScreen == null || !((ConversationInput) dictationScreen).isActive()) {
                                screenActive = false;
                            }
                            ConversationInput input = (ConversationInput) inputFlow.getValue();
                            // No input gives CHAT. The dictation screen, while active, gives DRAFT.
                            // Any other input gives DISCARDED. Only DRAFT appends the delta.
                            if ((input == null ? ComposeMode.CHAT : input == screen && screenActive ? ComposeMode.DRAFT : ComposeMode.DISCARDED) == ComposeMode.DRAFT) {
                                // The input is read again and checked for null, since it may have
                                // changed since the mode check.
                                ConversationInput current = (ConversationInput) runner.dictationInput.getValue();
                                if (current != null) {
                                    current.say(delta);
                                }
                            }
                        } else {
                            String str = delta;
                            kotlinx.coroutines.flow.MutableStateFlow statusNotifier = runner.statusNotifier;
                            // Reads the state and puts the text in only during LISTENING or
                            // TRANSCRIBING; otherwise it writes the state back unchanged. The loop
                            // repeats if another writer replaced the state in between.
                            while (true) {
                                Object previous = statusNotifier.getValue();
                                TurnState chatUiState = (TurnState) previous;
                                VoiceState voiceState = chatUiState.phase;
                                if (voiceState == VoiceState.LISTENING || voiceState == VoiceState.TRANSCRIBING) {
                                    chatUiState = TurnState.copy(chatUiState, null, 0.0f, str, null, null, false, 59);
                                }
                                if (statusNotifier.compareAndSet(previous, chatUiState)) {
                                    break;
                                }
                                str = delta;
                            }
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                case 1:
                    // The argument must be a Float, or the cast fails.
                    float floatValue = ((Float) arg).floatValue();
                    TurnRunner runner2 = (TurnRunner) this.target;
                    long currentRevision = runner2.revision;
                    long turnRevision2 = this.revision;
                    if (turnRevision2 == currentRevision) {
                        kotlinx.coroutines.flow.MutableStateFlow statusNotifier2 = runner2.statusNotifier;
                        while (true) {
                            Object previousState = statusNotifier2.getValue();
                            TurnState chatUiState2 = (TurnState) previousState;
                            VoiceState voiceState2 = chatUiState2.phase;
                            // Unlike kind 0, this accepts LISTENING or DICTATING, not
                            // TRANSCRIBING.
                            if (voiceState2 == VoiceState.LISTENING || voiceState2 == VoiceState.DICTATING) {
                                chatUiState2 = TurnState.copy(chatUiState2, null, floatValue, null, null, null, false, 61);
                            }
                            if (statusNotifier2.compareAndSet(previousState, chatUiState2)) {
                                break;
                            }
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                default:
                    JSONObject it = (JSONObject) arg;
                    Intrinsics.checkNotNullParameter(it, "it");
                    JSONObject source = (JSONObject) this.target;
                    // getBoolean throws if lost or revoked is missing or not a boolean, and that
                    // failure is rethrown unchecked. A missing lost_message becomes an empty
                    // string.
                    it.put("lost", source.getBoolean("lost")).put("revoked", source.getBoolean("revoked")).put("lost_message", source.optString("lost_message")).put("policy_revision", this.revision);
                    // name is copied only when the source has it; otherwise any name already in
                    // the target stays.
                    if (source.has("name")) {
                        it.put("name", source.getString("name"));
                        return kotlin.Unit.INSTANCE;
                    }
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
