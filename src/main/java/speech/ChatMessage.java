package speech;

/** One piece of a reply to be read aloud (a sentence or a line). */
public final class ChatMessage {
    public final String text;

    public ChatMessage(String text) {
        this.text = text;
    }

    public static ChatMessage of(String text) {
        return new ChatMessage(text);
    }
}
