// Stand-in for a native library: libghostty-vt, the terminal emulator core that
// dev.dalsavik.herdr.vt.GhosttyVt wraps, which cannot be had here. A small VT parser in plain Java:
// UTF-8 text, CR/LF/BS/TAB, autowrap and scrolling, CSI cursor moves (A B C D G H f d), erase (J K)
// and SGR colours and attributes; other escapes are skipped. Cells are packed as the wrapper
// documents (code point in the low 21 bits, style index above). Only for tests and the start runner.
package stubs.vt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import dev.dalsavik.herdr.vt.GhosttyVt;

public final class VtStandIn implements GhosttyVt.Engine {

    /** Makes GhosttyVt use the stand-in wherever the native library is missing. */
    public static void install() {
        GhosttyVt.useFallback(new VtStandIn());
    }

    private final Map<Long, Screen> screens = new ConcurrentHashMap<>();
    private final AtomicLong next = new AtomicLong(1);

    @Override
    public long create(int columns, int rows) {
        long handle = next.getAndIncrement();
        screens.put(handle, new Screen(columns, rows));
        return handle;
    }

    @Override
    public void feed(long handle, byte[] bytes, int offset, int length) {
        Screen screen = screens.get(handle);
        if (screen != null) screen.feed(bytes, offset, length);
    }

    @Override
    public int[] snapshot(long handle) {
        Screen screen = screens.get(handle);
        return screen == null ? null : screen.cells.clone();
    }

    @Override
    public void free(long handle) {
        screens.remove(handle);
    }

    /** One terminal: its cells, cursor, current style and the parser's state between feeds. */
    static final class Screen {
        final int columns;
        final int rows;
        final int[] cells;
        int row;
        int column;
        boolean pendingWrap;
        // style: foreground, background (-1 default; 0..255 palette; 0x1000000 | rgb), attribute bits
        int foreground = -1;
        int background = -1;
        int attributes;
        final Map<String, Integer> styles = new HashMap<>();
        // parser
        int state; // 0 text, 1 after ESC, 2 CSI, 3 OSC, 4 OSC after ESC
        final StringBuilder params = new StringBuilder();
        int utf8Needed;
        int utf8Value;

        Screen(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
            this.cells = new int[columns * rows];
            styles.put("-1/-1/0", 0);
        }

        void feed(byte[] bytes, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                int b = bytes[i] & 0xFF;
                // A continuation byte with no lead byte falls through to byteIn and is drawn as
                // the code point of its own value, and a cut-short sequence is dropped; VT
                // emulators usually show U+FFFD instead.
                if (utf8Needed > 0 && (b & 0xC0) == 0x80) {
                    utf8Value = (utf8Value << 6) | (b & 0x3F);
                    if (--utf8Needed == 0) put(utf8Value);
                    continue;
                }
                utf8Needed = 0;
                if (b >= 0xF0) { utf8Value = b & 0x07; utf8Needed = 3; }
                else if (b >= 0xE0) { utf8Value = b & 0x0F; utf8Needed = 2; }
                else if (b >= 0xC0) { utf8Value = b & 0x1F; utf8Needed = 1; }
                else byteIn(b);
            }
        }

        private void byteIn(int b) {
            switch (state) {
                case 1:
                    // Any escape other than CSI and OSC ends after one more byte, so ESC 7, ESC 8
                    // and ESC M do nothing here, and in ESC ( B the B is printed as text, which a
                    // VT emulator consumes.
                    state = b == '[' ? 2 : b == ']' ? 3 : 0;
                    params.setLength(0);
                    return;
                case 2:
                    if (b >= 0x40 && b <= 0x7E) { state = 0; csi((char) b, params.toString()); } else params.append((char) b);
                    return;
                case 3:
                    if (b == 0x07) state = 0; else if (b == 0x1B) state = 4;
                    return;
                case 4:
                    state = b == '\\' ? 0 : 3;
                    return;
                default:
                    control(b);
            }
        }

        private void control(int b) {
            switch (b) {
                case 0x1B: state = 1; break;
                case '\r': column = 0; pendingWrap = false; break;
                case '\n': case 0x0B: case 0x0C: lineFeed(); break;
                case 0x08: if (column > 0) column--; pendingWrap = false; break;
                // Tab stops are fixed every eight columns; HTS and TBC, which set and clear them
                // in a VT emulator, are skipped.
                case '\t': column = Math.min(columns - 1, (column / 8 + 1) * 8); break;
                default: if (b >= 0x20) put(b);
            }
        }

        /**
         * Each code point fills exactly one cell here, so wide characters do not take two cells
         * and combining marks do not join the previous cell, unlike a terminal emulator.
         */
        private void put(int codePoint) {
            if (pendingWrap) { column = 0; lineFeed(); }
            cells[row * columns + column] = codePoint | (style() << 21);
            if (column == columns - 1) pendingWrap = true; else column++;
        }

        /**
         * The whole screen scrolls at the bottom row, since scroll margins set by CSI r are not
         * kept.
         */
        private void lineFeed() {
            pendingWrap = false;
            if (row < rows - 1) { row++; return; }
            System.arraycopy(cells, columns, cells, 0, columns * (rows - 1));
            java.util.Arrays.fill(cells, columns * (rows - 1), cells.length, 0);
        }

        private int style() {
            return styles.computeIfAbsent(foreground + "/" + background + "/" + attributes, key -> Math.min(styles.size(), 0x7FF));
        }

        private void csi(char command, String raw) {
            String text = raw.startsWith("?") ? raw.substring(1) : raw;
            List<Integer> numbers = new ArrayList<>();
            for (String part : text.split("[;:]", -1)) numbers.add(part.isEmpty() ? -1 : parse(part));
            int first = numbers.get(0) < 0 ? 1 : numbers.get(0);
            pendingWrap = false;
            switch (command) {
                case 'A': row = Math.max(0, row - first); break;
                case 'B': row = Math.min(rows - 1, row + first); break;
                case 'C': column = Math.min(columns - 1, column + first); break;
                case 'D': column = Math.max(0, column - first); break;
                case 'G': column = clamp(first - 1, columns); break;
                case 'd': row = clamp(first - 1, rows); break;
                case 'H': case 'f':
                    row = clamp(first - 1, rows);
                    column = clamp(numbers.size() > 1 && numbers.get(1) > 0 ? numbers.get(1) - 1 : 0, columns);
                    break;
                case 'J': erase(numbers.get(0) < 0 ? 0 : numbers.get(0), true); break;
                case 'K': erase(numbers.get(0) < 0 ? 0 : numbers.get(0), false); break;
                case 'm': if (!raw.startsWith("?")) graphics(numbers); break;
                default: break;
            }
        }

        private void erase(int mode, boolean display) {
            int here = row * columns + column;
            int lineStart = row * columns;
            int from = mode == 0 ? here : display ? 0 : lineStart;
            int to = mode == 1 ? here + 1 : display ? cells.length : lineStart + columns;
            java.util.Arrays.fill(cells, from, to, 0);
        }

        private void graphics(List<Integer> codes) {
            for (int i = 0; i < codes.size(); i++) {
                int code = Math.max(0, codes.get(i));
                if (code == 0) { foreground = -1; background = -1; attributes = 0; }
                else if (code >= 1 && code <= 9) attributes |= 1 << code;
                else if (code >= 21 && code <= 29) attributes &= ~(1 << (code == 22 ? 1 : code - 20));
                else if (code >= 30 && code <= 37) foreground = code - 30;
                else if (code >= 90 && code <= 97) foreground = code - 90 + 8;
                else if (code >= 40 && code <= 47) background = code - 40;
                else if (code >= 100 && code <= 107) background = code - 100 + 8;
                else if (code == 39) foreground = -1;
                else if (code == 49) background = -1;
                else if ((code == 38 || code == 48) && i + 1 < codes.size()) {
                    int colour;
                    if (codes.get(i + 1) == 5 && i + 2 < codes.size()) { colour = Math.max(0, codes.get(i + 2)); i += 2; }
                    else if (codes.get(i + 1) == 2 && i + 4 < codes.size()) {
                        colour = 0x1000000 | (Math.max(0, codes.get(i + 2)) << 16) | (Math.max(0, codes.get(i + 3)) << 8) | Math.max(0, codes.get(i + 4));
                        i += 4;
                    } else continue;
                    if (code == 38) foreground = colour; else background = colour;
                }
            }
        }

        private static int clamp(int value, int size) {
            return Math.max(0, Math.min(size - 1, value));
        }

        private static int parse(String number) {
            try {
                return Integer.parseInt(number);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
