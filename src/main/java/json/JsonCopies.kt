package json

import app.sync.deepCopyJson
import app.sync.toJsonObjectList
import org.json.JSONArray
import org.json.JSONObject

/** A copy that shares no nodes with this object. */
fun JSONObject.deepCopy(): JSONObject = deepCopyJson()

/** The objects of this array, in order. */
fun JSONArray.jsonObjectList(): List<JSONObject> = toJsonObjectList()
