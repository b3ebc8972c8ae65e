/*
 * Immutable value carrying one piece of incremental text; equals, hashCode and toString are all
 * derived from that text alone.
 */
package realtime;

import kotlin.jvm.internal.Intrinsics;

public final class DeltaEvent {
    public final String text;

    public DeltaEvent(String text) {
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeltaEvent)) {
            return false;
        }
        DeltaEvent deltaEvent = (DeltaEvent) other;
        return Intrinsics.areEqual(this.text, deltaEvent.text);
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        // For example, text "he" renders as Delta(text=he).
        return new StringBuilder("Delta(text=").append(this.text).append(")").toString();
    }
}
