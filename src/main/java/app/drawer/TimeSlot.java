package app.drawer;

import java.time.LocalTime;

/**
 * Part of the day that colours the herd's logo (also called its LogoTheme). LogoView picks its
 * colours by ordinal, so the order matters.
 */
public enum TimeSlot {
    DAWN,
    DAY,
    DUSK,
    NIGHT;

    /** Dawn 5–9, day 9–17, dusk 17–21, night otherwise. */
    public static TimeSlot of(LocalTime time) {
        int hour = time.getHour();
        if (hour >= 5 && hour < 9) return DAWN;
        if (hour >= 9 && hour < 17) return DAY;
        if (hour >= 17 && hour < 21) return DUSK;
        return NIGHT;
    }
}
