package speech;

/** Where the pieces of a reply go to be read aloud: a speech player. */
public final class ChatSink {
    public final app.speech.SpeechPlayer player;

    public ChatSink(app.speech.SpeechPlayer player) {
        this.player = player;
    }

    public void add(ChatMessage message) {
        player.speak(message.text);
    }
}
