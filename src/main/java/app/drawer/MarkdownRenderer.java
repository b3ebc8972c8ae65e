/*
 * Turns Markdown text into a SpannableStringBuilder, one source line at a time. render sorts each
 * line into fence, table separator, blank or rule, heading, table row, quote, bullet, numbered or
 * plain text. Text lines go to appendInline, which styles inline code, bold, links and italics,
 * then passes the block's start offset to a callback. Two flags in render carry state across
 * lines: one tracks an open code fence, the other stops repeated blank lines from stacking gaps.
 */
package app.drawer;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.sequences.Sequence;
import app.actions.StatelessFunction;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class MarkdownRenderer {
    /**
     * Shared instance through which render is called; appendInline is static and needs none.
     */
    public static final MarkdownRenderer INSTANCE = new MarkdownRenderer();
    // Groups: 1 inline code, 2 and 3 bold, 4 link text, 5 and 6 italic.
    public static final Regex inlinePattern = new Regex("`([^`]+)`|\\*\\*([^*]+)\\*\\*|__([^_]+)__|\\[([^\\]]+)]\\([^)\\s]+\\)|\\*([^*\\s][^*]*)\\*|(?<![A-Za-z0-9])_([^_\\s][^_]*)_(?![A-Za-z0-9])");
    /**
     * Group 1 holds the leading whitespace, later used to work out nesting depth.
     */
    public static final Regex bulletPattern = new Regex("^(\\s*)[-*+]\\s+");
    /**
     * Group 2 keeps the number as written; a ")" after it is shown as ".".
     */
    public static final Regex numberedPattern = new Regex("^(\\s*)(\\d+)[.)]\\s+");
    /**
     * Needs whitespace after the hashes, so "#tag" stays plain text.
     */
    public static final Regex headingPattern = new Regex("^#{1,6}\\s+");
    /**
     * Horizontal rules are handled like blank lines, giving only a paragraph gap.
     */
    public static final Regex rulePattern = new Regex("^\\s*(-{3,}|\\*{3,}|_{3,})\\s*$");
    /**
     * Matches rows such as "|---|:--:|"; render also requires a '-' and a '|' in the line.
     */
    public static final Regex tableSeparatorPattern = new Regex("^\\s*\\|?\\s*:?-{2,}:?\\s*(\\|\\s*:?-{2,}:?\\s*)*\\|?\\s*$");

    /**
     * Starts on a fresh line, then copies unmatched text verbatim and swaps each match for its
     * captured text. Markers and link URLs are dropped, and the spans go on what remains; for
     * example, "a **b** c" becomes "a b c" with "b" in bold.
     */
    public static void appendInline(SpannableStringBuilder builder, String srcInline, int inlineCode, Function1 onAppended) {
        if (builder.length() > 0 && StringsKt.last(builder) != '\n') {
            builder.append('\n');
        }
        int start = builder.length();
        Sequence matches = inlinePattern.findAll(srcInline, 0);
        Iterator iterator = matches.iterator();
        int lastMatch = 0;
        Pair entry = null;
        while (iterator.hasNext()) {
            MatchResult match = (MatchResult) iterator.next();
            // Copies the plain text between the previous match and this one.
            builder.append(srcInline, lastMatch, match.getRange().getFirst());
            MatchGroupCollection groups = match.getGroups();
            if (groups.get(1) != null) {
                String text = (String) match.getGroupValues().get(1);
                List spans = CollectionsKt.listOfNotNull(new TypefaceSpan("monospace"),
                        inlineCode != 0 ? new BackgroundColorSpan(0xffffff & inlineCode | 0x24000000) : null);
                entry = new Pair(text, spans);
            } else {
                if (groups.get(2) != null) {
                    String bold = (String) match.getGroupValues().get(2);
                    entry = new Pair(bold, CollectionsKt.listOf(new StyleSpan(android.graphics.Typeface.BOLD)));
                } else if (groups.get(3) != null) {
                    String bold = (String) match.getGroupValues().get(3);
                    entry = new Pair(bold, CollectionsKt.listOf(new StyleSpan(android.graphics.Typeface.BOLD)));
                } else if (groups.get(4) != null) {
                    String link = (String) match.getGroupValues().get(4);
                    entry = new Pair(link, CollectionsKt.listOf(new UnderlineSpan()));
                } else if (groups.get(5) != null) {
                    String italic = (String) match.getGroupValues().get(5);
                    entry = new Pair(italic, CollectionsKt.listOf(new StyleSpan(android.graphics.Typeface.ITALIC)));
                } else {
                    String italic = (String) match.getGroupValues().get(6);
                    entry = new Pair(italic, CollectionsKt.listOf(new StyleSpan(android.graphics.Typeface.ITALIC)));
                }
            }
            String styled = (String) entry.getFirst();
            List styles = (List) entry.getSecond();
            int spanStart = builder.length();
            builder.append(styled);
            Iterator it = styles.iterator();
            while (it.hasNext()) {
                // Exclusive at both ends, so text appended later does not pick up this
                // span.
                builder.setSpan(it.next(), spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The range end is inclusive, hence the +1 to resume after the match.
            lastMatch = match.getRange().getLast() + 1;
        }
        // Copies the text after the last match, or the whole string when nothing matched.
        builder.append(srcInline, lastMatch, srcInline.length());
        // start is where this block's text begins, after any separator newline, so the callback
        // can span the whole block.
        onAppended.invoke(start);
    }

    /**
     * codeTint only sets the inline code background; stripping '\r' lets CRLF input split into
     * clean lines.
     */
    public final SpannableStringBuilder render(int codeTint, String md) {
        Intrinsics.checkNotNullParameter(md, "md");
        SpannableStringBuilder out = new SpannableStringBuilder();
        List<String> rawLines = (List<String>) StringsKt.lines(StringsKt.replace(md, "\r", "", false));
        boolean inFence = false;
        boolean pendingBlank = false;
        for (String line : rawLines) {
            String stripped = StringsKt.trimStart(line).toString();
            // The fence line itself is never emitted, and anything after the backticks is ignored;
            // an unclosed fence leaves every later line monospace.
            if (StringsKt.startsWith(stripped, "```", false)) {
                inFence = !inFence;
            } else if (inFence) {
                if (out.length() > 0 && StringsKt.last(out) != '\n') {
                    out.append('\n');
                }
                int code = out.length();
                out.append(line);
                out.setSpan(new TypefaceSpan("monospace"), code, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Clears the flag so the next blank line can open a gap again.
                pendingBlank = false;
            } else if (tableSeparatorPattern.matches(line) && StringsKt.contains(line, '-', false) && StringsKt.contains(line, '|', false)) {
                // Table separator rows are dropped.
            } else if (StringsKt.isBlank(line) || rulePattern.matches(line)) {
                // A run of blank or rule lines yields a single "\n\n", and none before any text.
                if (!pendingBlank && out.length() > 0) {
                    out.append("\n\n");
                    pendingBlank = true;
                }
            } else {
                Matcher headingMatcher = headingPattern.toPattern().matcher(line);
                Intrinsics.checkNotNullExpressionValue(headingMatcher, "matcher(...)");
                MatchResult heading = headingPattern.find(line, 0);
                Matcher bulletMatcher = bulletPattern.toPattern().matcher(line);
                Intrinsics.checkNotNullExpressionValue(bulletMatcher, "matcher(...)");
                MatchResult bullet = bulletPattern.find(line, 0);
                Matcher numberedMatcher = numberedPattern.toPattern().matcher(line);
                Intrinsics.checkNotNullExpressionValue(numberedMatcher, "matcher(...)");
                MatchResult numbered = numberedPattern.find(line, 0);
                // Order of the checks sets precedence: heading, table row, quote, bullet,
                // numbered, then plain text.
                if (heading != null) {
                    String title = line.substring(heading.getRange().getLast() + 1);
                    Intrinsics.checkNotNullExpressionValue(title, "substring(...)");
                    appendInline(out, title, codeTint, new BlockStyler(out, 0));
                } else if (StringsKt.startsWith(StringsKt.trimStart(line).toString(), "|", false)) {
                    // Outer pipes are trimmed, then the line is split on '|'; "| a | b |" gives
                    // cells "a " and " b", joined with a middle dot.
                    List cells = StringsKt.split(StringsKt.trim(StringsKt.trim(line).toString(), '|'), new char[]{'|'}, false, 0);
                    appendInline(out, CollectionsKt.joinToString(cells, "  ·  ", "", "", -1, "...", new StatelessFunction(11)), codeTint, new StatelessFunction(12));
                } else if (StringsKt.startsWith(StringsKt.trimStart(line).toString(), ">", false)) {
                    // Drops the '>' and the spaces after it and keeps the rest as one block.
                    appendInline(out, StringsKt.trimStart(StringsKt.removePrefix(StringsKt.trimStart(line).toString(), ">")).toString(), codeTint, new BlockStyler(out, 1));
                } else if (bullet != null) {
                    // Every two leading spaces add one indent level, so 3 spaces give one level
                    // and 4 give two.
                    int spaces = ((String) bullet.getGroupValues().get(1)).length();
                    String indent = StringsKt.repeat("  ", spaces / 2);
                    String item = line.substring(bullet.getRange().getLast() + 1);
                    Intrinsics.checkNotNullExpressionValue(item, "substring(...)");
                    appendInline(out, indent + "•  " + item, codeTint, new StatelessFunction(12));
                } else if (numbered != null) {
                    int spaces = ((String) numbered.getGroupValues().get(1)).length();
                    String indent = StringsKt.repeat("  ", spaces / 2);
                    Object number = numbered.getGroupValues().get(2);
                    String item = line.substring(numbered.getRange().getLast() + 1);
                    Intrinsics.checkNotNullExpressionValue(item, "substring(...)");
                    // "  3) x" comes out as "  3.  x".
                    appendInline(out, indent + number + ".  " + item, codeTint, new StatelessFunction(12));
                } else {
                    appendInline(out, line, codeTint, new StatelessFunction(12));
                }
                pendingBlank = false;
            }
        }
        // Removes trailing newlines, such as the gap added for a blank last line.
        while (out.length() > 0 && StringsKt.last(out) == '\n') {
            out.delete(out.length() - 1, out.length());
        }
        return out;
    }
}
