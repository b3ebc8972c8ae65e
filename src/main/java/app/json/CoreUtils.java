package app.json;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.terminal.Receipt;
import app.terminal.ReceiptStatus;

/** Small helpers of the bridge client. */
public final class CoreUtils {
    private CoreUtils() {
    }

    public static List<String> listOf(String... items) {
        return Arrays.asList(items);
    }

    /**
     * Reads a receipt object: action_id, idempotency_key, kind, status (accepted / rejected /
     * anything else is unknown), detail and result.
     */
    public static Receipt toReceipt(JSONObject json) {
        return new Receipt(
                json.optString("action_id", ""),
                json.optString("idempotency_key", ""),
                json.optString("kind", ""),
                ReceiptStatus.fromWire(json.optString("status")),
                JsonUtils.optStringOrNull("detail", json),
                json.optJSONObject("result"));
    }
}
