package app.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public final class FontCache {

    public static final FontCache INSTANCE = new FontCache();
    public static final HashMap<Long, Typeface> cache = new HashMap<>();

    /**
     * Synchronized because the map is static and shared. context is used only on a miss, so each
     * entry is loaded from the first caller's resources.
     */
    public final synchronized Typeface getCachedTypeface(Context context, int fontRes, int weight) {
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
                objJ = i0.k_2.j(th);
            }
            // If getFont throws or yields an x.b_2, Typeface.DEFAULT is used. That fallback is
            // cached, so a failed font is not tried again.
            Typeface typeface = (Typeface) (objJ instanceof x.b_2 ? null : objJ);
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            obj = Typeface.create(typeface, weight, false);
            M.l_2.d(obj, "create(...)");
            hashMap.put(Long.valueOf(j), obj);
        }
        return (Typeface) obj;
    }

    public final Typeface getBoldTypeface(Context context, int weight) {
        M.l_2.e(context, "context");
        return getCachedTypeface(context, 2130903042, weight);
    }

    public final Typeface getTypeface(Context context, int weight) {
        M.l_2.e(context, "context");
        return getCachedTypeface(context, 2130903040, weight);
    }
}
