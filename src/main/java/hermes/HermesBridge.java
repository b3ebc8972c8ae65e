package hermes;

/**
 * The text relay between the agent and the phone's messages (App's {@code textRelay}, as the panel
 * reads it): its status line for the Hermes panel.
 */
public class HermesBridge {
    /** One line for the panel, e.g. "Ready" or the last failure. */
    public volatile String status = "Ready";
}
