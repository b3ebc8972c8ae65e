package app.actions;

/**
 * The text-input side of a screen that takes dictated text and sends typed messages (Home). It is
 * the same contract as {@link ServiceController}, which the dictation code casts the current
 * activity to: the controller's extra queries map onto the input's own methods below.
 */
public interface ConversationInput extends ServiceController {
    /** True when the screen wants the scroll wheel for itself. */
    boolean consumesWheel();

    /** True when the screen wants a single tap for itself. */
    boolean consumesTap();

    /** Hides the soft keyboard and drops input focus. */
    void hideKeyboard();

    /** False while an attached prompt takes the place of free text. */
    boolean acceptsText();

    /** Sends the typed text; false when there was nothing to send. */
    boolean send();

    /** Tells the user that the attached prompt is edited elsewhere. */
    void showAttachmentHint();

    @Override
    default boolean isBusy() {
        return consumesTap();
    }

    @Override
    default boolean isConnected() {
        return consumesWheel();
    }

    @Override
    default boolean isEnabled() {
        return acceptsText();
    }

    /** A double tap first tries to send typed text; true means it was sent. */
    @Override
    default boolean isPaused() {
        return send();
    }

    @Override
    default void reset() {
        showAttachmentHint();
    }

    @Override
    default void stop() {
        hideKeyboard();
    }
}
