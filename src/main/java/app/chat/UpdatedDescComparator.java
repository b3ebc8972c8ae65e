package app.chat;

import java.util.Comparator;

/** Orders conversations newest first by their {@code updated} time. */
public final class UpdatedDescComparator implements Comparator<Conversation> {
    @Override
    public int compare(Conversation a, Conversation b) {
        return Long.compare(b.updated, a.updated);
    }
}
