package durations;

/** Short elapsed-time text: "45s", "3m 12s", "2h 05m". */
public final class DurationText {
    private DurationText() {
    }

    public static String format(java.time.Duration duration) {
        return format(duration.getSeconds());
    }

    public static String format(long seconds) {
        if (seconds < 0) seconds = 0;
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m " + String.format(java.util.Locale.ROOT, "%02d", seconds % 60) + "s";
        return (seconds / 3600) + "h " + String.format(java.util.Locale.ROOT, "%02d", (seconds % 3600) / 60) + "m";
    }
}
