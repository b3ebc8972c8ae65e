package app.actions;

import dev.dalsavik.dictation.ComposeMode;
import org.json.JSONObject;
import app.ui.RecoveryActivity;

public final class TranscriptLambda implements L.l_2 {
    public final int kind;
    public final long revision;
    public final Object target;

    public TranscriptLambda(long revision, ChatViewModel chatViewModel, int kind) {
        this.kind = kind;
        this.revision = revision;
        this.target = chatViewModel;
    }

    /**
     * Objects built this way always run the JSON-copy branch, kind 2.
     */
    public TranscriptLambda(JSONObject source, long revision) {
        this.kind = 2;
        this.target = source;
        this.revision = revision;
    }

    @Override
    public final Object d(Object arg) {
        try {
            switch (this.kind) {
                case 0:
                    long j = this.revision;
                    ChatViewModel chatViewModel = (ChatViewModel) this.target;
                    String delta = (String) arg;
                    M.l_2.e(delta, "it");
                    // Deltas from an older revision are dropped, so a superseded turn cannot write
                    // into the current one.
                    if (j == chatViewModel.revision) {
                        if (chatViewModel.usesCredentials) {
                            U.f_2 credentials = chatViewModel.credentials;
                            boolean turnActive = true;
                            RecoveryActivity recoveryActivity = chatViewModel.recovery;
                            RecoveryActivity recoveryActivity2 = chatViewModel.recovery;
                            if (recoveryActivity2 == null || !((ActiveTurn) recoveryActivity2).isActive()) {
                                turnActive = false;
                            }
                            ActiveTurn activeTurn = (ActiveTurn) credentials.b_3;
                            // No turn gives CHAT. The recovery turn, while active, gives DRAFT.
                            // Any other turn gives DISCARDED. Only DRAFT appends the delta.
                            if ((activeTurn == null ? ComposeMode.CHAT : activeTurn == recoveryActivity && turnActive ? ComposeMode.DRAFT : ComposeMode.DISCARDED) == ComposeMode.DRAFT) {
                                ActiveTurn activeTurn2 = (ActiveTurn) chatViewModel.credentials.b_3;
                                if (activeTurn2 != null) {
                                    activeTurn2.appendDraft(delta);
                                }
                            }
                        } else {
                            String str = delta;
                            U.n_2 statusNotifier = chatViewModel.notifier;
                            // Compare-and-set loop: it retries until no other writer changed the
                            // state in between. The text is replaced only while LISTENING or
                            // TRANSCRIBING; otherwise the unchanged state is written back.
                            while (true) {
                                Object previous = statusNotifier.h();
                                ChatUiState chatUiState = (ChatUiState) previous;
                                VoiceState voiceState = chatUiState.phase;
                                if (voiceState == VoiceState.LISTENING || voiceState == VoiceState.TRANSCRIBING) {
                                    chatUiState = ChatUiState.copy(chatUiState, (VoiceState) null, 0.0f, str, (String) null, (String) null, false, 59);
                                }
                                if (statusNotifier.g(previous, chatUiState)) {
                                    break;
                                }
                                str = delta;
                            }
                        }
                    }
                    return x.g_2.a;
                case 1:
                    float floatValue = ((Float) arg).floatValue();
                    ChatViewModel chatViewModel2 = (ChatViewModel) this.target;
                    long currentRevision = chatViewModel2.revision;
                    long j2 = this.revision;
                    if (j2 == currentRevision) {
                        U.n_2 statusNotifier2 = chatViewModel2.notifier;
                        while (true) {
                            Object previousState = statusNotifier2.h();
                            ChatUiState chatUiState2 = (ChatUiState) previousState;
                            VoiceState voiceState2 = chatUiState2.phase;
                            // The level is applied only while LISTENING or DICTATING, again
                            // retried until the compare-and-set succeeds.
                            if (voiceState2 == VoiceState.LISTENING || voiceState2 == VoiceState.DICTATING) {
                                chatUiState2 = ChatUiState.copy(chatUiState2, (VoiceState) null, floatValue, (String) null, (String) null, (String) null, false, 61);
                            }
                            if (statusNotifier2.g(previousState, chatUiState2)) {
                                break;
                            }
                        }
                    }
                    return x.g_2.a;
                default:
                    JSONObject it = (JSONObject) arg;
                    M.l_2.e(it, "it");
                    JSONObject source = (JSONObject) this.target;
                    // getBoolean throws if "lost" or "revoked" is missing. A missing lost_message
                    // is copied as "". The revision goes in as policy_revision.
                    it.put("lost", source.getBoolean("lost")).put("revoked", source.getBoolean("revoked")).put("lost_message", source.optString("lost_message")).put("policy_revision", this.revision);
                    // "name" is copied only when the source has it.
                    if (source.has("name")) {
                        it.put("name", source.getString("name"));
                        return x.g_2.a;
                    }
                    return x.g_2.a;
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged and is not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
