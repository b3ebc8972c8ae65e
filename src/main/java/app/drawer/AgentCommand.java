package app.drawer;

/** A command the user picked to send to an agent as a message: its label and the text sent. */
public final class AgentCommand {
    public final String label;
    public final String text;

    public AgentCommand(String label, String text) {
        this.label = label;
        this.text = text;
    }

    /** A command shown as the text it sends. */
    public AgentCommand(String text) {
        this(text, text);
    }

    @Override
    public String toString() {
        return label;
    }
}
