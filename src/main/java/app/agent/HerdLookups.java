package app.agent;

import java.time.LocalTime;

import app.drawer.TimeSlot;

import app.drawer.AgentKind;

/**
 * Lookups of the herd screens: a harness id to its {@link AgentKind} (under the several names the
 * screens call it) and the time of day to the logo's {@link TimeSlot}.
 */
public final class HerdLookups {
    public static AgentKind lookup(String kind) {
        return AgentKind.of(kind);
    }

    public static AgentKind forKind(String kind) {
        return AgentKind.of(kind);
    }

    public static AgentKind kindOf(String kind) {
        return AgentKind.of(kind);
    }

    public static AgentKind kindFor(String kind) {
        return AgentKind.of(kind);
    }

    /** Dawn 5–9, day 9–17, dusk 17–21, night otherwise. */
    public static TimeSlot slotFor(LocalTime time) {
        return TimeSlot.of(time);
    }
}
