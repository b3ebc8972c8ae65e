package app.ui;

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
        HashMap hashMap;
        long j;
        hashMap = cache;
        // Cache key combines the font resource and the weight
        j = ((long) fontRes << 16) | weight;
        // The weight fills the low 16 bits and fontRes the bits above, so keys stay distinct only
        // for weights 0 to 65535. A negative weight sign-extends and sets every high bit.
        Object obj = hashMap.get(Long.valueOf(j));
        if (obj == null) {
            Object objJ = null;
            try {
                objJ = context.getResources().getFont(fontRes);
            } catch (Throwable th) {
                objJ = null;
            }
            // If getFont throws, Typeface.DEFAULT is used. That fallback is
            // cached, so a failed font is not tried again.
            Typeface typeface = (Typeface) objJ;
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            obj = Typeface.create(typeface, weight, false);
            Intrinsics.checkNotNullExpressionValue(obj, "create(...)");
            hashMap.put(Long.valueOf(j), obj);
        }
        return (Typeface) obj;
    }

    public static Typeface getBoldTypeface(Context context, int weight) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getCachedTypeface(context, 2130903042, weight);
    }

    public static Typeface getTypeface(Context context, int weight) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getCachedTypeface(context, 2130903040, weight);
    }

    /** The body font at the given weight, as Kotlin callers name it. */
    public static Typeface typeface(Context context, int weight) {
        return getTypeface(context, weight);
    }
}
