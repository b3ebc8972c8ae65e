package app.actions;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import app.terminal.TermLine;

/**
 * Small stateless one-argument functions shared across the app, chosen by kind: element
 * formatters for joinToString, no-op callbacks and a run transform.
 * <ul>
 * <li>4: metric field "name=value" (Metrics).</li>
 * <li>7: one hunk line as text (explain-hunk dialog).</li>
 * <li>8, 10: an agent's render signature (its full data string).</li>
 * <li>9: the feed request: the bridge client's event list.</li>
 * <li>11: a markdown table cell, trimmed.</li>
 * <li>12: no-op "appended" callback.</li>
 * <li>13: a menu row's signature.</li>
 * <li>18: a terminal line's text.</li>
 * <li>24: marks a Hermes run as saved after its history was flushed.</li>
 * </ul>
 */
public final class StatelessFunction implements Function1 {
    public final int kind;

    public StatelessFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object it) {
        switch (this.kind) {
            case 4: {
                Pair field = (Pair) it;
                return field.getFirst() + "=" + field.getSecond();
            }
            case 7:
                return it instanceof TermLine ? ((TermLine) it).text : String.valueOf(it);
            case 9:
                try {
                    return ((app.relay.SessionClient) it).events();
                } catch (org.json.JSONException error) {
                    throw new IllegalStateException("The bridge sent an unreadable event list", error);
                }
            case 11:
                return StringsKt.trim((CharSequence) String.valueOf(it)).toString();
            case 12:
                return Unit.INSTANCE;
            case 18:
                return ((TermLine) it).text;
            case 24:
                // Every field but saved keeps its value (mask 916992).
                return hermes.HermesRun.copyWith((hermes.HermesRun) it, null, null, 0L, null, null, null, null, false, true, null, null, 916992);
            default:
                // 8, 10, 13: a value's data string is its signature for "did anything change".
                return String.valueOf(it);
        }
    }
}
