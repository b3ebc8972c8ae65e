package app.drawer;

import app.relay.SessionClient;
import app.terminal.Receipt;
import kotlin.jvm.functions.Function1;

/**
 * Looks a receipt up again by its idempotency key ("check status"); when the bridge has no newer
 * answer the original receipt comes back. Kind 0 is used by the decision screen, 1 by the delegate
 * screen; both do the same lookup.
 */
public final class ReceiptAction implements Function1<SessionClient, Receipt> {
    public final Receipt receipt;
    public final int kind;

    public ReceiptAction(Receipt receipt, int kind) {
        this.receipt = receipt;
        this.kind = kind;
    }

    @Override
    public Receipt invoke(SessionClient client) {
        Receipt latest = client.lookupReceipt(receipt.key);
        return latest != null ? latest : receipt;
    }
}
