/*
 * Immutable value for one chat message: sender role, text, time in epoch milliseconds, a delivery
 * key and optional prompt details (id, title, revision), with value equality over all seven
 * fields. The five-argument constructor fills in defaults chosen by a bit mask and leaves the
 * prompt fields empty, while the seven-argument one stores every value as given.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;


public final class ChatMessage {
    public final String role;
    public final String text;
    public final long timestamp;
    public final String deliveryKey;
    public final String promptId;
    public final String promptTitle;
    public final long promptRevision;

    /**
     * Bit 4 of defaults swaps the timestamp for the current clock time and bit 8 swaps the
     * delivery key for an empty string; other bits are ignored. Example: defaults 116 has bit 4
     * set and bit 8 clear, so the given timestamp is discarded and the key is kept.
     */
    public ChatMessage(String role, String text, long timestamp, String deliveryKey, int defaults) {
        this(role, text, (defaults & 4) != 0 ? System.currentTimeMillis() : timestamp, (defaults & 8) != 0 ? "" : deliveryKey, "", "", 0L);
    }

    public ChatMessage(String role, String text, long timestamp, String deliveryKey, String promptId, String promptTitle, long promptRevision) {
        this.deliveryKey = deliveryKey;
        this.promptId = promptId;
        this.promptTitle = promptTitle;
        this.promptRevision = promptRevision;
        this.role = role;
        this.text = text;
        this.timestamp = timestamp;
    }

    /** The text, under the name the request builder reads. */
    public final String getContent() {
        return text;
    }

    /** When the message was written, in epoch milliseconds (the same as {@link #timestamp}). */
    public final long getCreatedAt() {
        return timestamp;
    }

    @Override
    public final String toString() {
        return "Msg(role=" + this.role + ", text=" + this.text + ", at=" + this.timestamp + ", deliveryKey=" + this.deliveryKey + ", promptId=" + this.promptId + ", promptTitle=" + this.promptTitle + ", promptRevision=" + this.promptRevision + ")";
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier hash over the same seven fields that equals compares, so equal
        // messages hash alike; role is dereferenced directly and so must not be null here.
        int result = this.role.hashCode() * 31;
        result = (result + java.util.Objects.hashCode(this.text)) * 31;
        result = (Long.hashCode(this.timestamp) + result) * 31;
        result = (result + java.util.Objects.hashCode(this.deliveryKey)) * 31;
        result = (result + java.util.Objects.hashCode(this.promptId)) * 31;
        result = (result + java.util.Objects.hashCode(this.promptTitle)) * 31;
        return Long.hashCode(this.promptRevision) + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ChatMessage) {
                ChatMessage message = (ChatMessage) other;
                if (Intrinsics.areEqual(this.role, message.role) && Intrinsics.areEqual(this.text, message.text) && this.timestamp == message.timestamp && Intrinsics.areEqual(this.deliveryKey, message.deliveryKey) && Intrinsics.areEqual(this.promptId, message.promptId) && Intrinsics.areEqual(this.promptTitle, message.promptTitle) && this.promptRevision == message.promptRevision) {
                    return true;
                }

                return false;
            }

            return false;
        } else {
            return true;
        }
    }
}
