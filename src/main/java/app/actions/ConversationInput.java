package app.actions;

/**
 * The text-input side of a screen that takes dictated text and sends typed messages (Home): the
 * {@link DictationTarget} that the turn tracker keeps as a listener and hands dictated text to.
 */
public interface ConversationInput extends DictationTarget {
}
