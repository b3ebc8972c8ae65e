package speech;

/** Where the pieces of a reply go to be read aloud: a speech player. */
public final class ChatSink {
    public final app.speech.ChatViewModel player;

    public ChatSink(app.speech.ChatViewModel player) {
        this.player = player;
    }

    public void add(ChatMessage message) {
        player.speak(message.text);
    }
}
