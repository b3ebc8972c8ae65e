package app.actions;

/** What the Home status line shows beside its text. */
public enum IndicatorKind {
    /** Live microphone level bars. */
    METER,
    /** Pulsing dots while waiting. */
    DOTS,
    /** Moving bars while speech plays. */
    BARS,
    /** A static icon. */
    ICON
}
