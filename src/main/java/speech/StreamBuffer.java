package speech;

import java.util.ArrayList;

/**
 * Cuts streamed reply text into pieces to read aloud: whole sentences (ending in . ! ? or a line
 * break) as soon as they are complete. {@link #pending} gathers streamed pieces for
 * {@link #drain}; {@link #text} takes a whole reply for {@link #takeLines}.
 */
public final class StreamBuffer {
    public final StringBuilder text = new StringBuilder();
    public final StringBuilder pending = new StringBuilder();

    /** The complete sentences gathered in pending; the unfinished rest stays. */
    public ArrayList<String> drain() {
        return cut(pending, false);
    }

    /** Every line and sentence of text, the rest included. */
    public ArrayList<String> takeLines() {
        return cut(text, true);
    }

    /** Everything still pending, the unfinished rest included. */
    public ArrayList<String> drainAll() {
        ArrayList<String> out = cut(pending, true);
        out.addAll(cut(text, true));
        return out;
    }

    private static ArrayList<String> cut(StringBuilder buffer, boolean all) {
        ArrayList<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            boolean end = c == '\n' || ((c == '.' || c == '!' || c == '?')
                    && (i + 1 < buffer.length() && Character.isWhitespace(buffer.charAt(i + 1))));
            if (end) {
                String piece = buffer.substring(start, i + 1).trim();
                if (!piece.isEmpty()) {
                    out.add(piece);
                }
                start = i + 1;
            }
        }
        if (all) {
            String rest = buffer.substring(start).trim();
            if (!rest.isEmpty()) {
                out.add(rest);
            }
            start = buffer.length();
        }
        buffer.delete(0, start);
        return out;
    }
}
