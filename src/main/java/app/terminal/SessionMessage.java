package app.terminal;

/** One message of a session as the bridge's insight lists it; {@link #photo} is a photo URL or null. */
public final class SessionMessage {
    public final boolean fromYou;
    public final String text;
    public final String at;
    public final String photo;

    public SessionMessage(boolean fromYou, String text, String at, String photo) {
        this.fromYou = fromYou;
        this.text = text;
        this.at = at;
        this.photo = photo;
    }

    @Override
    public String toString() {
        return "SessionMessage(fromYou=" + fromYou + ", text=" + text + ", at=" + at + ")";
    }
}
