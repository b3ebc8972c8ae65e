/*
 * Immutable record of one piece of queued voice input: its text, a byte count, the time it was
 * queued and an optional marker. VoiceTickTask reads the timestamp of the oldest queued entry to
 * decide when queued input has expired.
 */
package realtime;

import kotlin.jvm.internal.Intrinsics;

public final class TranscriptEntry {
    public final String text;
    public final long bytes;
    public final long timestamp;
    public final String marker;

    public TranscriptEntry(String text, long bytes, long timestamp, String marker) {
        // Only text is null-checked; marker may be null and is handled as such in equals and
        // hashCode.
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.bytes = bytes;
        this.timestamp = timestamp;
        this.marker = marker;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TranscriptEntry)) {
            return false;
        }
        TranscriptEntry transcriptEntry = (TranscriptEntry) obj;
        if (!Intrinsics.areEqual(this.text, transcriptEntry.text)) {
            return false;
        }
        if (this.bytes != transcriptEntry.bytes) {
            return false;
        }
        if (this.timestamp != transcriptEntry.timestamp) {
            return false;
        }
        return Intrinsics.areEqual(this.marker, transcriptEntry.marker);
    }

    public final int hashCode() {
        // Folds the four fields in order with multiplier 31; for text "a" (hash 97), bytes 1,
        // timestamp 2 and a null marker: 97 * 31 = 3007, (1 + 3007) * 31 = 93248, (2 + 93248) * 31
        // = 2890750, plus 0 for the marker.
        int textHash = this.text.hashCode() * 31;
        int bytesHash = (Long.hashCode(this.bytes) + textHash) * 31;
        return (this.marker == null ? 0 : this.marker.hashCode()) + ((Long.hashCode(this.timestamp) + bytesHash) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Entry(text=");
        sb.append(this.text);
        sb.append(", bytes=");
        sb.append(this.bytes);
        sb.append(", at=");
        // The timestamp is printed under the shorter label "at".
        sb.append(this.timestamp);
        sb.append(", marker=");
        return sb.append(this.marker).append(")").toString();
    }
}
