package realtime;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value object: equal when the messages are equal, and hashCode uses that same field.
 */
public final class FailedNotice {
    public final String message;

    public FailedNotice(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FailedNotice)) {
            return false;
        }
        FailedNotice failedNotice = (FailedNotice) other;
        return Intrinsics.areEqual(this.message, failedNotice.message);
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("Failed(message=").append(this.message).append(")").toString();
    }
}
