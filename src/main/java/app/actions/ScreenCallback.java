package app.actions;

import app.terminal.Receipt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receipt handlers of herdr screens: kind 5 (changes screen, explain request) and kind 6 (agent
 * screen, prompts) show the outcome in the screen's status line.
 */
public final class ScreenCallback implements Function1 {
    public final int kind;
    public final Object screen;

    public ScreenCallback(int kind, Object screen) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object invoke(Object value) {
        Receipt receipt = (Receipt) value;
        boolean accepted = receipt != null && receipt.status == app.terminal.ReceiptStatus.ACCEPTED;
        String text = accepted ? (this.kind == 5 ? "Asked to explain. Nothing is changed yet." : "Sent.")
                : app.drawer.HerdrActivity.describeOutcome(receipt);
        if (this.kind == 5) {
            ((dev.dalsavik.herdr.ui.ChangesActivity) this.screen).showStatus(text);
        } else {
            ((dev.dalsavik.herdr.ui.AgentActivity) this.screen).showStatus(text);
        }
        return Unit.INSTANCE;
    }
}
