package app.drawer;

import java.util.List;

/**
 * Prompts to send to an agent after the user confirms: {@link #description} says in words what
 * will happen, {@link #commands} are sent as messages in order (e.g. "/model sonnet", "continue").
 */
public final class SendPrompt {
    public final String description;
    public final List<String> commands;

    @SuppressWarnings("unchecked")
    public SendPrompt(String description, List commands) {
        this.description = description;
        this.commands = commands;
    }

    @Override
    public String toString() {
        return "SendPrompt(description=" + description + ", commands=" + commands + ")";
    }
}
