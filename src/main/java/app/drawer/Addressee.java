/*
 * Immutable value holding five display strings: kicker, name, detail, status and release. The
 * five-string constructor rejects a null in any argument through the Kotlin null checks, and the
 * mask constructor delegates to it with fixed status text. equals, hashCode and toString all use
 * the same five fields in the same order, so two instances built from equal strings compare equal
 * and hash alike.
 */
package app.drawer;

public final class Addressee {
    public final String kicker;
    public final String name;
    public final String detail;
    public final String status;
    public final String release;

    /**
     * Status is always "Listening". Bit 16 of mask replaces release with "Release to send", e.g. mask =
     * 16 ignores the passed release and mask = 0 keeps it.
     */
    public Addressee(String kicker, String name, String detail, String release, int mask) {
        // Only bit 16 is tested and other bits are ignored, e.g. mask = 15 keeps release while
        // mask = 17 replaces it.
        this(kicker, name, detail, "Listening", (mask & 16) != 0 ? "Release to send" : release);
    }

    /**
     * Each check throws, naming the parameter, when its argument is null, and all five run before
     * any field is assigned.
     */
    public Addressee(String kicker, String name, String detail, String status, String release) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(kicker, "kicker");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(detail, "detail");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(status, "status");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(release, "release");
        this.kicker = kicker;
        this.name = name;
        this.detail = detail;
        this.status = status;
        this.release = release;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if (!(obj instanceof Addressee)) {
            return false;
        }
        Addressee addressee = (Addressee) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.kicker, addressee.kicker)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, addressee.name)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.detail, addressee.detail)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.status, addressee.status)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.release, addressee.release)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances always get equal hash
        // codes.
        return java.util.Objects.hash(this.kicker, this.name, this.detail, this.status, this.release);
    }

    @Override
    public final String toString() {
        // Produces text like Addressee(kicker=A, name=B, detail=C, status=Listening, release=D).
        StringBuilder sb = new StringBuilder("Addressee(kicker=");
        sb.append(this.kicker);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", detail=");
        sb.append(this.detail);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", release=");
        return sb.append(this.release).append(")").toString();
    }
}
