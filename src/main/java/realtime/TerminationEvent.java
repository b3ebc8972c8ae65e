package realtime;

/**
 * Carries the socket taken from the session at shutdown; it may be null when none was pending, and
 * hashCode allows that.
 */
public final class TerminationEvent {
    public final n0.f_2 socket;

    public TerminationEvent(n0.f_2 socket) {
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
        return M.l_2.a(this.socket, ((TerminationEvent) obj).socket);
    }

    @Override
    public final int hashCode() {
        n0.f_2 value = this.socket;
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
