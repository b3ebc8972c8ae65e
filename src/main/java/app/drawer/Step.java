/*
 * Pairs a label with a zero-argument action. equals and hashCode both use both fields, while
 * toString prints the action as "go".
 */
package app.drawer;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class Step  {
    public final String label;
    public final Function0 action;

    public Step(String label, Function0 action) {
        this.label = label;
        this.action = action;
    }

    @Override
    public String toString() {
        return "Step(label=" + this.label + ", go=" + this.action + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            // areEqual compares with null-safe equality, so two steps with equal labels and the
            // same action compare equal.
            return other instanceof Step && Intrinsics.areEqual(this.label, ((Step) other).label) && Intrinsics.areEqual(this.action, ((Step) other).action);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (this.label.hashCode() * 31) + this.action.hashCode();
    }

}
