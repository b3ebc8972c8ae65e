/*
 * Immutable value carrying the text of a completed event; equality, hash and string form all come
 * from that one text field, so two instances with equal text compare equal and hash alike.
 */
package realtime;

import kotlin.jvm.internal.Intrinsics;

public final class CompletedEvent {
    public final String text;

    public CompletedEvent(String text) {
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CompletedEvent)) {
            return false;
        }
        CompletedEvent completedEvent = (CompletedEvent) other;
        return Intrinsics.areEqual(this.text, completedEvent.text);
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        // For example, text "done" renders as Completed(text=done).
        return new StringBuilder("Completed(text=").append(this.text).append(")").toString();
    }
}
