/*
 * Immutable value carrying one non-null text delta; equality, hash and string form are all derived
 * from that delta.
 */
package realtime;

import kotlin.jvm.internal.Intrinsics;

public final class TextDeltaEvent {
    public final String delta;

    public TextDeltaEvent(String delta) {
        // Rejects a null delta at construction, which is what lets hashCode call delta.hashCode
        // without a null check.
        Intrinsics.checkNotNullParameter(delta, "delta");
        this.delta = delta;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextDeltaEvent)) {
            return false;
        }
        TextDeltaEvent textDeltaEvent = (TextDeltaEvent) other;
        return Intrinsics.areEqual(this.delta, textDeltaEvent.delta);
    }

    @Override
    public final int hashCode() {
        return this.delta.hashCode();
    }

    @Override
    public final String toString() {
        // For example, delta "ab" renders as Text(delta=ab).
        return new StringBuilder("Text(delta=").append(this.delta).append(")").toString();
    }
}
