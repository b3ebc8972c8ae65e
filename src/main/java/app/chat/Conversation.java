package app.chat;

import java.util.Collections;
import java.util.List;

/**
 * One stored conversation: its id, title, the kept messages, the unsent draft, when it last
 * changed and where its list was scrolled ({@code followLatest} keeps it at the newest message).
 */
public final class Conversation {
    public final String id;
    public final String title;
    public final List<ChatMessage> messages;
    public final String draft;
    public final long updated;
    public final int scrollY;
    public final boolean followLatest;

    public Conversation(String id, String title, List<ChatMessage> messages, String draft, long updated, int scrollY, boolean followLatest) {
        this.id = id;
        this.title = title;
        this.messages = messages;
        this.draft = draft;
        this.updated = updated;
        this.scrollY = scrollY;
        this.followLatest = followLatest;
    }

    /**
     * A new conversation. Set bits of {@code defaults} take the default instead of the argument:
     * 2 title "New chat", 4 no messages, 8 empty draft, 16 updated now, 32 scroll 0, 64 follow
     * the latest message.
     */
    public Conversation(String id, List<ChatMessage> messages, int defaults) {
        this(id, "New chat",
                (defaults & 4) != 0 || messages == null ? Collections.<ChatMessage>emptyList() : messages,
                "", System.currentTimeMillis(), 0, true);
    }

    /**
     * A copy with some fields replaced. Each set bit of {@code defaults} keeps the source's value:
     * 1 id, 2 title, 4 messages, 8 draft, 16 updated, 32 scrollY, 64 followLatest.
     */
    public static Conversation copy(Conversation source, String title, List<ChatMessage> messages, String draft, long updated, int scrollY, boolean followLatest, int defaults) {
        return new Conversation(
                source.id,
                (defaults & 2) != 0 ? source.title : title,
                (defaults & 4) != 0 ? source.messages : messages,
                (defaults & 8) != 0 ? source.draft : draft,
                (defaults & 16) != 0 ? source.updated : updated,
                (defaults & 32) != 0 ? source.scrollY : scrollY,
                (defaults & 64) != 0 ? source.followLatest : followLatest);
    }
}
