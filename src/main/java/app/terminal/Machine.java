/*
 * Holds one machine's id, label, kind, connection flag, lastSeenAt and herdrVersion, with name and
 * lastSeen set to the same values as label and lastSeenAt. toString, equals and hashCode use the
 * six constructor values and leave out name and lastSeen, which can never differ from their
 * sources.
 */
package app.terminal;

public final class Machine {
    public final String id;
    public final String label;
    public final String kind;
    public final boolean connected;
    public final String lastSeenAt;
    public final String herdrVersion;
    /** Same as {@link #label}: the host name shown on screen. */
    public final String name;
    /** Same as {@link #lastSeenAt}. */
    public final String lastSeen;

    /**
     * The arguments come in a different order from the fields: lastSeenAt and herdrVersion come
     * before connected, which is last, so a positional call must pass the boolean at the end.
     */
    public Machine(String id, String label, String kind, String lastSeenAt, String herdrVersion, boolean connected) {
        this.id = id;
        this.label = label;
        this.kind = kind;
        this.connected = connected;
        this.lastSeenAt = lastSeenAt;
        this.herdrVersion = herdrVersion;
        this.name = label;
        this.lastSeen = lastSeenAt;
    }

    public java.lang.String toString() {
        return "Machine(id=" + id + ", label=" + label + ", kind=" + kind + ", connected=" + connected + ", lastSeenAt=" + lastSeenAt + ", herdrVersion=" + herdrVersion + ")";
    }

    public int hashCode() {
        // id, label and kind are dereferenced directly, so hashCode throws NullPointerException if
        // any is null, while a null lastSeenAt or herdrVersion adds 0; for example, id "a" (97)
        // and label "b" (98) start h at 97*31+98 = 3105.
        int h = id.hashCode() * 31 + label.hashCode();
        h = h * 31 + kind.hashCode();
        h = h * 31 + java.lang.Boolean.hashCode(connected);
        h = h * 31 + (lastSeenAt == null ? 0 : lastSeenAt.hashCode());
        h = h * 31 + (herdrVersion == null ? 0 : herdrVersion.hashCode());
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Machine)) return false;
        var o = (Machine) other;
        return java.util.Objects.equals(id, o.id)
            && java.util.Objects.equals(label, o.label)
            && java.util.Objects.equals(kind, o.kind)
            && connected == o.connected
            && java.util.Objects.equals(lastSeenAt, o.lastSeenAt)
            && java.util.Objects.equals(herdrVersion, o.herdrVersion);
    }
}
