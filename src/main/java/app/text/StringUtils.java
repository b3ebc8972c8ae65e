package app.text;

/** String checks of the herd screens. */
public final class StringUtils {
    private StringUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlankOrNull(CharSequence text) {
        return text == null || text.toString().isBlank();
    }
}
