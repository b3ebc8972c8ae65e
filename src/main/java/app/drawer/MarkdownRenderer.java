package app.drawer;

import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import collections.CollectionUtils;
import collections.ListUtils;
import core.AgentEntry;
import functions.Callback;
import helpers.Lists;
import helpers.Matchers;
import runtime.Intrinsics;
import runtime.TextPattern;
import sequences.LazySequence;
import support.IconRef;
import support.SequenceIterator;
import text.MatchGroups;
import text.RunningTasks;
import text.StringExt;
import text.StringUtils;
import text.TextMatch;

public final class MarkdownRenderer {
    public static final MarkdownRenderer INSTANCE = new MarkdownRenderer();
    // Groups: 1 inline code, 2 and 3 bold, 4 link text, 5 and 6 italic.
    public static final TextPattern inlinePattern = new TextPattern("`([^`]+)`|\\*\\*([^*]+)\\*\\*|__([^_]+)__|\\[([^\\]]+)]\\([^)\\s]+\\)|\\*([^*\\s][^*]*)\\*|(?<![A-Za-z0-9])_([^_\\s][^_]*)_(?![A-Za-z0-9])");
    public static final TextPattern bulletPattern = new TextPattern("^(\\s*)[-*+]\\s+");
    public static final TextPattern numberedPattern = new TextPattern("^(\\s*)(\\d+)[.)]\\s+");
    public static final TextPattern headingPattern = new TextPattern("^#{1,6}\\s+");
    public static final TextPattern rulePattern = new TextPattern("^\\s*(-{3,}|\\*{3,}|_{3,})\\s*$");
    public static final TextPattern tableSeparatorPattern = new TextPattern("^\\s*\\|?\\s*:?-{2,}:?\\s*(\\|\\s*:?-{2,}:?\\s*)*\\|?\\s*$");

    /**
     * Appends srcInline with code, bold, link and italic markers replaced by spans. Text between
     * matches is copied as-is.
     */
    public static void appendInline(SpannableStringBuilder builder, String srcInline, int inlineCode, Callback onAppended) {
        // Each call begins its block on a fresh line, so callers never need to add separators.
        if (builder.length() > 0 && StringUtils.last(builder) != '\n') {
            builder.append('\n');
        }
        int start = builder.length();
        LazySequence matches = TextPattern.findAll(inlinePattern, srcInline);
        SequenceIterator iterator = new SequenceIterator(matches);
        int lastMatch = 0;
        AgentEntry agentEntry = null;
        while (iterator.hasNext()) {
            TextMatch match = (TextMatch) iterator.next();
            builder.append(srcInline, lastMatch, match.range().first);
            MatchGroups groups = match.groups;
            if (groups.get(1) != null) {
                String text = (String) ((RunningTasks) match.groupValues()).get(1);
                ArrayList spans = ListUtils.listOfNotNull(new TypefaceSpan("monospace"),
                        inlineCode != 0 ? new BackgroundColorSpan(0xffffff & inlineCode | 0x24000000) : null);
                agentEntry = new AgentEntry(text, spans);
            } else {
                if (groups.get(2) != null) {
                    String text2 = (String) ((RunningTasks) match.groupValues()).get(2);
                    agentEntry = new AgentEntry(text2, Lists.listOf(new StyleSpan(1)));
                } else if (groups.get(3) != null) {
                    String text3 = (String) ((RunningTasks) match.groupValues()).get(3);
                    agentEntry = new AgentEntry(text3, Lists.listOf(new StyleSpan(1)));
                } else if (groups.get(4) != null) {
                    String text4 = (String) ((RunningTasks) match.groupValues()).get(4);
                    agentEntry = new AgentEntry(text4, Lists.listOf(new UnderlineSpan()));
                } else if (groups.get(5) != null) {
                    String text5 = (String) ((RunningTasks) match.groupValues()).get(5);
                    agentEntry = new AgentEntry(text5, Lists.listOf(new StyleSpan(2)));
                } else {
                    String text6 = (String) ((RunningTasks) match.groupValues()).get(6);
                    agentEntry = new AgentEntry(text6, Lists.listOf(new StyleSpan(2)));
                }
            }
            String text7 = (String) agentEntry.text;
            List spans2 = (List) agentEntry.spans;
            int spanStart = builder.length();
            builder.append(text7);
            Iterator it = spans2.iterator();
            while (it.hasNext()) {
                // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not pick up this
                // span.
                builder.setSpan(it.next(), spanStart, builder.length(), 33);
            }
            // range().last is inclusive, so copying resumes at the first character after the
            // match.
            lastMatch = match.range().last + 1;
        }
        builder.append(srcInline, lastMatch, srcInline.length());
        // Receives the block's start offset so the callback can style everything this call
        // appended.
        onAppended.invoke(start);
    }

    /**
     * Renders markdown line by line into styled text. codeTint sets the inline code background,
     * and 0 means none.
     */
    public final SpannableStringBuilder render(int codeTint, String md) {
        Intrinsics.checkNotNullParameter(md, "md");
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Removing '\r' makes CRLF input split into lines the same way as LF input.
        List<String> rawLines = (List<String>) StringUtils.lines(StringExt.replace(md, "\r", ""));
        boolean inFence = false;
        boolean pendingBlank = false;
        for (String line : rawLines) {
            String stripped = StringUtils.trimStart(line).toString();
            // Fence lines toggle code mode and are never output, even with a language after the
            // backticks. An unclosed fence keeps every following line in code mode.
            if (StringExt.startsWith(stripped, "```", false)) {
                inFence = !inFence;
            } else if (inFence) {
                if (out.length() > 0 && StringUtils.last(out) != '\n') {
                    out.append('\n');
                }
                int code = out.length();
                out.append(line);
                out.setSpan(new TypefaceSpan("monospace"), code, out.length(), 33);
                pendingBlank = false;
            } else if (tableSeparatorPattern.matches(line) && StringUtils.contains(line, '-') && StringUtils.contains(line, '|')) {
                // Table separator rows are dropped.
            } else if (StringUtils.isBlank(line) || rulePattern.matches(line)) {
                // Runs of blank lines and rules collapse into one paragraph break, and none is
                // added before any content.
                if (!pendingBlank && out.length() > 0) {
                    out.append("\n\n");
                    pendingBlank = true;
                }
            } else {
                Matcher headingMatcher = ((Pattern) headingPattern.nativePattern).matcher(line);
                Intrinsics.checkNotNullExpressionValue(headingMatcher, "matcher(...)");
                TextMatch heading = Matchers.find(headingMatcher, 0, line);
                Matcher bulletMatcher = ((Pattern) bulletPattern.nativePattern).matcher(line);
                Intrinsics.checkNotNullExpressionValue(bulletMatcher, "matcher(...)");
                TextMatch bullet = Matchers.find(bulletMatcher, 0, line);
                Matcher numberedMatcher = ((Pattern) numberedPattern.nativePattern).matcher(line);
                Intrinsics.checkNotNullExpressionValue(numberedMatcher, "matcher(...)");
                TextMatch numbered = Matchers.find(numberedMatcher, 0, line);
                // The branches are tried in order: heading, table row, quote, bullet, numbered,
                // plain. Rules and separators were already taken above.
                if (heading != null) {
                    String substring = line.substring(((TextMatch) heading).range().last + 1);
                    Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                    appendInline(out, substring, codeTint, new BlockStyler(out, 0));
                } else if (StringExt.startsWith(StringUtils.trimStart(line).toString(), "|", false)) {
                    // Outer pipes are stripped before splitting, and the cells are joined with a
                    // middle dot, so no empty edge cells appear.
                    List cells = StringUtils.split(StringUtils.trimChar(StringUtils.trim(line).toString(), '|'), new char[]{'|'}, 0, 6);
                    appendInline(out, CollectionUtils.joinToString(cells, "  ·  ", null, null, new IconRef(11), 30), codeTint, new IconRef(12));
                } else if (StringExt.startsWith(StringUtils.trimStart(line).toString(), ">", false)) {
                    appendInline(out, StringUtils.trimStart(StringUtils.removePrefix(StringUtils.trimStart(line).toString(), ">")).toString(), codeTint, new BlockStyler(out, 1));
                } else if (bullet != null) {
                    int spaces = ((String) ((RunningTasks) bullet.groupValues()).get(1)).length();
                    // Each full pair of leading spaces gives one two-space level, so 4 spaces stay
                    // 4 and 3 spaces become 2.
                    String indent = StringExt.repeat(spaces / 2, "  ");
                    String substring2 = line.substring(((TextMatch) bullet).range().last + 1);
                    Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                    appendInline(out, indent + "•  " + substring2, codeTint, new IconRef(12));
                } else if (numbered != null) {
                    int spaces2 = ((String) ((RunningTasks) numbered.groupValues()).get(1)).length();
                    String indent2 = StringExt.repeat(spaces2 / 2, "  ");
                    Object obj = ((RunningTasks) numbered.groupValues()).get(2);
                    String substring3 = line.substring(((TextMatch) numbered).range().last + 1);
                    Intrinsics.checkNotNullExpressionValue(substring3, "substring(...)");
                    // Both "." and ")" come out as ".", so "2) x" renders as "2.  x".
                    appendInline(out, indent2 + obj + ".  " + substring3, codeTint, new IconRef(12));
                } else {
                    appendInline(out, line, codeTint, new IconRef(12));
                }
                pendingBlank = false;
            }
        }
        // Drops trailing newlines, including a paragraph break left pending by closing blank
        // lines.
        while (out.length() > 0 && StringUtils.last(out) == '\n') {
            out.delete(out.length() - 1, out.length());
        }
        return out;
    }
}
