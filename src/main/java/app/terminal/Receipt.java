package app.terminal;

import org.json.JSONObject;

public final class Receipt {
    public final String actionId;
    public final String key;
    public final String kind;
    public final ReceiptStatus status;
    public final String detail;
    public final JSONObject result;

    public Receipt(String actionId, String key, String kind, ReceiptStatus status, String detail, JSONObject result) {
        this.actionId = actionId;
        this.key = key;
        this.kind = kind;
        this.status = status;
        this.detail = detail;
        this.result = result;
    }

    /**
     * Builds a new receipt marked REJECTED with the given detail. actionId, key, kind and the same
     * result object carry over, and receipt itself is left unchanged.
     */
    public static Receipt reject(Receipt receipt, String detail) {
        return new Receipt(receipt.actionId, receipt.key, receipt.kind, ReceiptStatus.REJECTED, detail, receipt.result);
    }

    // Text after the first ':' of detail (all of it without one), trimmed;
    // null when there is no detail.
    public String detailTail() {
        if (detail == null) return null;
        int colon = detail.indexOf(':');
        // For detail "denied: no access " this gives "no access"; "timeout" gives "timeout"; "x:"
        // gives "".
        return (colon < 0 ? detail : detail.substring(colon + 1)).strip();
    }

    public java.lang.String toString() {
        return "Receipt(actionId=" + actionId + ", key=" + key + ", kind=" + kind + ", status=" + status + ", detail=" + detail + ", result=" + result + ")";
    }

    /**
     * actionId, key, kind and status must be non-null to hash; detail and result may be null and
     * hash as 0.
     */
    public int hashCode() {
        int h = actionId.hashCode();
        h = h * 31 + key.hashCode();
        h = h * 31 + kind.hashCode();
        h = h * 31 + status.hashCode();
        h = h * 31 + (detail == null ? 0 : detail.hashCode());
        h = h * 31 + (result == null ? 0 : result.hashCode());
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Receipt)) return false;
        var o = (Receipt) other;
        return java.util.Objects.equals(actionId, o.actionId)
            && java.util.Objects.equals(key, o.key)
            && java.util.Objects.equals(kind, o.kind)
            && status == o.status
            && java.util.Objects.equals(detail, o.detail)
            && java.util.Objects.equals(result, o.result);
    }
}
