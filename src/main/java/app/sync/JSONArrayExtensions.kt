package app.sync

import org.json.JSONArray
import org.json.JSONObject

/*
 * JSON helpers of the workspace code. The Java files of this package call them as
 * JSONArrayExtensionsKt.optStringOrEmpty(key, json), deepCopyJson(json) and toJsonObjectList(array).
 */

/** The string at [key], or "" when it is absent or JSON null. */
fun JSONObject.optStringOrEmpty(key: String): String = if (isNull(key)) "" else optString(key, "")

/** Java form of [optStringOrEmpty], key first. */
fun optStringOrEmpty(key: String, json: JSONObject?): String = json?.optStringOrEmpty(key).orEmpty()

/** A copy that shares no nodes with this object. */
fun JSONObject.deepCopyJson(): JSONObject = JSONObject(toString())

/** The objects of this array, in order; non-object entries are skipped. */
fun JSONArray.toJsonObjectList(): ArrayList<JSONObject> {
    val list = ArrayList<JSONObject>(length())
    for (index in 0 until length()) optJSONObject(index)?.let(list::add)
    return list
}
