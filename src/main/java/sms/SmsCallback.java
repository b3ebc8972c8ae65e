package sms;

public final class SmsCallback {
    /**
     * Group 1 chooses sent or delivery. Groups 2 and 3 must be lowercase hyphenated UUIDs, and
     * group 4 is the part index (up to three digits; a 1600-character text has more than 10 parts).
     */
    public static final kotlin.text.Regex CALLBACK_PATTERN = new kotlin.text.Regex("robotos-sms://(sent|delivery)/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})/([0-9]{1,3})");
    public final String callbackId;
    public final String token;
    public final int part;
    /**
     * delivery is true for delivery reports and false for sent results, and the status handler
     * branches on it.
     */
    public final boolean delivery;

    public SmsCallback(String callbackId, String token, int part, boolean delivery) {
        this.callbackId = callbackId;
        this.token = token;
        this.part = part;
        this.delivery = delivery;
    }

    /** The data URI of a sent ("sent") or delivery ("delivery") status PendingIntent. */
    public static String uri(String kind, String callbackId, String token, int part) {
        return "robotos-sms://" + kind + "/" + callbackId + "/" + token + "/" + part;
    }

    /** The callback a status broadcast's data URI names, or null when it does not match. */
    public static SmsCallback parse(String uri) {
        if (uri == null) {
            return null;
        }
        kotlin.text.MatchResult match = CALLBACK_PATTERN.matchEntire(uri);
        if (match == null) {
            return null;
        }
        java.util.List<String> groups = match.getGroupValues();
        return new SmsCallback(groups.get(2), groups.get(3), Integer.parseInt(groups.get(4)), "delivery".equals(groups.get(1)));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SmsCallback)) return false;
        SmsCallback other = (SmsCallback) obj;
        String leftId = callbackId;
        String rightId = other.callbackId;
        // callbackId is compared through Intrinsics.areEqual, but hashCode calls callbackId.hashCode()
        // directly, so it must be non-null.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(leftId, rightId)) return false;
        String leftToken = token;
        String rightToken = other.token;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(leftToken, rightToken)) return false;
        int leftPart = part;
        int rightPart = other.part;
        if (leftPart != rightPart) return false;
        boolean leftDelivery = delivery;
        boolean rightDelivery = other.delivery;
        return leftDelivery == rightDelivery;
    }

    @Override
    public final int hashCode() {
        String ownId = callbackId;
        int idHash = ownId.hashCode();
        int withId = idHash * 31;
        String ownToken = token;
        int withToken = (withId + ownToken.hashCode()) * 31;
        int ownPart = part;
        int withPart = (withToken + Integer.hashCode(ownPart)) * 31;
        boolean ownDelivery = delivery;
        int deliveryHash = Boolean.hashCode(ownDelivery);
        return withPart + deliveryHash;
    }

    @Override
    public final String toString() {
        String ownId = callbackId;
        String ownToken = token;
        int ownPart = part;
        boolean ownDelivery = delivery;
        return "SmsCallback(id=" + ownId + ", token=" + ownToken + ", part=" + ownPart + ", delivery=" + ownDelivery + (")");
    }
}
