/*
 * Immutable value carrying a notice message that may be null; VoiceSession queues one when it
 * shuts down and later passes its message to the notice callback.
 */
package realtime;

import kotlin.jvm.internal.Intrinsics;

public final class NoticeEvent {
    public final String message;

    public NoticeEvent(String message) {
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NoticeEvent)) {
            return false;
        }
        return Intrinsics.areEqual(this.message, ((NoticeEvent) obj).message);
    }

    /**
     * A null message hashes to 0, and equals treats two null messages as equal, keeping both
     * consistent.
     */
    public final int hashCode() {
        String message = this.message;
        if (message == null) {
            return 0;
        }
        return message.hashCode();
    }

    public final String toString() {
        return new StringBuilder("Notice(message=").append(this.message).append(")").toString();
    }
}
