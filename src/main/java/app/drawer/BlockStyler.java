package app.drawer;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Styles a whole block that {@link MarkdownRenderer#appendInline} just appended, given the block's
 * start offset: 0 a heading (bold, a little larger), 1 a quote (a bar at the start, italic).
 */
public final class BlockStyler implements Function1<Object, Unit> {
    private final SpannableStringBuilder out;
    private final int kind;

    public BlockStyler(SpannableStringBuilder out, int kind) {
        this.out = out;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object start) {
        int from = ((Number) start).intValue();
        int to = out.length();
        if (from >= to) return Unit.INSTANCE;
        // Exclusive at both ends: later blocks don't pick the style up.
        if (kind == 0) {
            out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new RelativeSizeSpan(1.15f), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            out.setSpan(new QuoteSpan(), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return Unit.INSTANCE;
    }
}
