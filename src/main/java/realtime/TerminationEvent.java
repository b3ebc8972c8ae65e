/*
 * Immutable value holding the socket handed back when a VoiceSession shuts down; the socket may be
 * null when none was pending, and fail cancels it when present.
 */
package realtime;

import kotlin.jvm.internal.Intrinsics;

public final class TerminationEvent {
    public final okhttp3.WebSocket socket;

    public TerminationEvent(okhttp3.WebSocket socket) {
        this.socket = socket;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TerminationEvent)) {
            return false;
        }
        return Intrinsics.areEqual(this.socket, ((TerminationEvent) obj).socket);
    }

    @Override
    public final int hashCode() {
        // A null socket hashes to 0, matching equals, which treats two null sockets as equal.
        okhttp3.WebSocket value = this.socket;
        if (value == null) {
            return 0;
        }
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return "Termination(socket=" + this.socket + ")";
    }
}
