package app.actions;

/**
 * A screen that a push-to-talk press dictates into, as the press and dictation code see it.
 * Callers read state through the boolean queries and change it through the others.
 */
public interface DictationTarget {
    void begin();

    boolean isActive();

    /** True when the screen wants a single tap for itself. */
    boolean consumesTap();

    /** True when the screen wants the scroll wheel for itself. */
    boolean consumesWheel();

    /** False while an attached prompt takes the place of free text. */
    boolean acceptsText();

    /** Sends the typed text; false when there was nothing to send (a double tap tries this first). */
    boolean send();

    void pause();

    /** Tells the user that the attached prompt is edited elsewhere. */
    void showAttachmentHint();

    void resume();

    void say(String text);

    void showError(String message);

    /** Hides the soft keyboard and drops input focus. */
    void hideKeyboard();
}
