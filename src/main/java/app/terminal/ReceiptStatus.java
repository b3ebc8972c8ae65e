package app.terminal;

/**
 * Outcome of a bridge action as its receipt reports it. UNKNOWN means the request may or may not
 * have reached the agent (the receipt lookup could not tell).
 */
public enum ReceiptStatus {
    /** Not answered yet (a delegated task on its way). */
    PENDING,
    ACCEPTED,
    REJECTED,
    UNKNOWN;

    /** Parses the receipt's "status"; anything unrecognised is UNKNOWN. */
    public static ReceiptStatus fromWire(String value) {
        if ("accepted".equalsIgnoreCase(value) || "delivered".equalsIgnoreCase(value)) return ACCEPTED;
        if ("rejected".equalsIgnoreCase(value) || "failed".equalsIgnoreCase(value)) return REJECTED;
        return UNKNOWN;
    }
}
