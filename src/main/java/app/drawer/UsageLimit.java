package app.drawer;

public abstract class UsageLimit {
    /**
     * Finds the reset time in a usage-limit message, e.g. "resets 3pm (Europe/Oslo)" or "Resets at
     * 14:00"; group 1 is the time.
     */
    public static final kotlin.text.Regex resetPattern = new kotlin.text.Regex("(?i)\\bresets?\\s+(?:at\\s+)?([^.;\\n]+)");
}
