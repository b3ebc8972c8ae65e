/*
 * Immutable value for one conversation: the peer, the last message and an unread flag. Equality,
 * hashing and the string form all use these three fields.
 */
package sms;


public final class SmsThread {
    public final String peer;
    public final TextMessage last;
    public final boolean unread;

    public SmsThread(String peer, TextMessage last, boolean unread) {
        this.peer = peer;
        this.last = last;
        this.unread = unread;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SmsThread)) return false;
        SmsThread that = (SmsThread) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.peer, that.peer)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.last, that.last)) return false;
        return this.unread == that.unread;
    }

    @Override
    public final int hashCode() {
        // Combines peer, then last, then unread with the multiplier 31, using the same fields
        // equals compares, so equal threads hash alike.
        return Boolean.hashCode(this.unread) + ((this.last.hashCode() + (this.peer.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SmsThread(peer=" + this.peer + ", last=" + this.last + ", unread=" + this.unread + ")";
    }
}
