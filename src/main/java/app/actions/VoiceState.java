/*
 * Phases of a voice turn. isActive is true for every phase except IDLE and ERROR.
 */
package app.actions;

public enum VoiceState {
    IDLE,
    LISTENING,
    DICTATING,
    TRANSCRIBING,
    THINKING,
    ANSWERING,
    SPEAKING,
    ERROR;

    public final boolean isActive() {
        return this != IDLE && this != ERROR;
    }
}
