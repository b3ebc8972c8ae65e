package sms;

public final class SmsCallback {
    /**
     * Group 1 chooses sent or delivery. Groups 2 and 3 must be lowercase hyphenated UUIDs, and
     * group 4 is one digit. Part indexes above 9 therefore never match.
     */
    public static final M.p_2 CALLBACK_PATTERN = new M.p_2("robotos-sms://(sent|delivery)/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})/([0-9])");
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

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SmsCallback)) return false;
        String ownId = callbackId;
        SmsCallback other = (SmsCallback) obj;
        String leftId = ownId;
        String rightId = other.callbackId;
        // callbackId is compared through M.l_2.a, but hashCode calls callbackId.hashCode()
        // directly, so it must be non-null.
        if (!M.l_2.a(leftId, rightId)) return false;
        String leftToken = token;
        String rightToken = other.token;
        if (!M.l_2.a(leftToken, rightToken)) return false;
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
        int withToken = M.j_2.b(ownToken, withId, 31);
        int ownPart = part;
        int withPart = M.j_2.a(ownPart, withToken, 31);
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
