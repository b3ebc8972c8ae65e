/*
 * Routes a re-checked receipt back to the screen that asked for it. One constructor sets option
 * for the decision screen and the other sets choice for the delegate screen. invoke picks its
 * branch from which of the two is set and from the activity's runtime type, after casting the
 * untyped result to Receipt.
 */
package app.drawer;

import app.terminal.Choice;
import app.terminal.Option;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;
import dev.dalsavik.herdr.ui.DecisionActivity;
import dev.dalsavik.herdr.ui.DelegateActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Shows the re-checked receipt: on the decision screen as a status line about the chosen
 * option, on the delegate screen as the outcome of the task sent to the chosen agent.
 */
public final class ReceiptCallback implements Function1<Object, Unit> {
    private final HerdrActivity activity;
    private final Option option;
    private final Choice choice;

    public ReceiptCallback(HerdrActivity activity, Receipt previous, Option option, int kind) {
        this.activity = activity;
        this.option = option;
        this.choice = null;
    }

    public ReceiptCallback(DelegateActivity activity, Choice choice, Receipt previous) {
        this.activity = activity;
        this.option = null;
        this.choice = choice;
    }

    @Override
    public Unit invoke(Object value) {
        // The value must be a Receipt; anything else throws ClassCastException here.
        Receipt receipt = (Receipt) value;
        if (choice != null && activity instanceof DelegateActivity) {
            ((DelegateActivity) activity).showOutcome(choice, receipt);
        } else if (activity instanceof DecisionActivity && option != null) {
            ((DecisionActivity) activity).receipt = receipt;
            // The receipt is stored on the screen first; the chosen option is named only for an
            // ACCEPTED status, and any other status gets the generic outcome text.
            activity.showStatus(receipt.status == ReceiptStatus.ACCEPTED
                    ? "Answered “" + option.label + "”."
                    : HerdrActivity.describeOutcome(receipt));
        } else {
            activity.showStatus(HerdrActivity.describeOutcome(receipt));
        }
        return Unit.INSTANCE;
    }
}
