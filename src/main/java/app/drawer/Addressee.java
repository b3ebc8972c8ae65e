package app.drawer;

public final class Addressee {
    public final String kicker;
    public final String name;
    public final String detail;
    public final String status;
    public final String release;

    /**
     * Status is always "Listening". Bit 16 of i replaces release with "Release to send", e.g. i =
     * 16 ignores the passed release and i = 0 keeps it.
     */
    public Addressee(String kicker, String name, String detail, String release, int i) {
        this(kicker, name, detail, "Listening", (i & 16) != 0 ? "Release to send" : release);
    }

    public Addressee(String kicker, String name, String detail, String status, String release) {
        M.l_2.e(kicker, "kicker");
        M.l_2.e(name, "name");
        M.l_2.e(detail, "detail");
        M.l_2.e(status, "status");
        M.l_2.e(release, "release");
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
        if (!(obj instanceof Addressee)) {
            return false;
        }
        Addressee addressee = (Addressee) obj;
        if (!M.l_2.a(this.kicker, addressee.kicker)) {
            return false;
        }
        if (!M.l_2.a(this.name, addressee.name)) {
            return false;
        }
        if (!M.l_2.a(this.detail, addressee.detail)) {
            return false;
        }
        if (!M.l_2.a(this.status, addressee.status)) {
            return false;
        }
        if (!M.l_2.a(this.release, addressee.release)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines all five fields that equals compares, so equal objects hash alike. Change both
        // together.
        return this.release.hashCode() + M.j_2.b(this.status, M.j_2.b(this.detail, M.j_2.b(this.name, this.kicker.hashCode() * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Addressee(kicker=");
        sb.append(this.kicker);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", detail=");
        sb.append(this.detail);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", release=");
        return M.j_2.j(sb, this.release, ")");
    }
}
