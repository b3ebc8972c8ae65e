package app.ui;

import dev.dalsavik.R;
import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class FontCache {

    public static final FontCache INSTANCE = new FontCache();
    public static final HashMap<Long, Typeface> cache = new HashMap<>();

    /**
     * Synchronized because the map is static and shared. context is used only on a miss, so each
     * entry is loaded from the first caller's resources.
     */
    public static synchronized Typeface getCachedTypeface(Context context, int fontRes, int weight) {
        HashMap map;
        long key;
        map = cache;
        // Cache key combines the font resource and the weight
        key = ((long) fontRes << 16) | weight;
        // The weight fills the low 16 bits and fontRes the bits above, so keys stay distinct only
        // for weights 0 to 65535. A negative weight sign-extends and sets every high bit.
        Object cached = map.get(Long.valueOf(key));
        if (cached == null) {
            Object font = null;
            try {
                font = context.getResources().getFont(fontRes);
            } catch (Throwable error) {
                font = null;
            }
            // If getFont throws, Typeface.DEFAULT is used. That fallback is
            // cached, so a failed font is not tried again.
            Typeface typeface = (Typeface) font;
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            cached = Typeface.create(typeface, weight, false);
            Intrinsics.checkNotNullExpressionValue(cached, "create(...)");
            map.put(Long.valueOf(key), cached);
        }
        return (Typeface) cached;
    }

    public static Typeface getDisplayTypeface(Context context, int weight) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getCachedTypeface(context, R.font.sans_display, weight);
    }

    public static Typeface getTypeface(Context context, int weight) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getCachedTypeface(context, R.font.sans, weight);
    }

    /** The body font at the given weight, as Kotlin callers name it. */
    public static Typeface typeface(Context context, int weight) {
        return getTypeface(context, weight);
    }
}
