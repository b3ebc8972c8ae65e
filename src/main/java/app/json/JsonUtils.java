package app.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** org.json helpers of the bridge client. */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** The string at {@code key}, or null when it is absent or JSON null. */
    public static String optStringOrNull(String key, JSONObject json) {
        if (json == null || json.isNull(key)) return null;
        return json.optString(key, null);
    }

    /** The objects of an array (non-objects skipped); empty for a null array. */
    public static Iterable<JSONObject> jsonObjects(JSONArray array) {
        if (array == null) return Collections.emptyList();
        List<JSONObject> objects = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) objects.add(item);
        }
        return objects;
    }
}
