package capture

import org.json.JSONObject

/** Where a recording belongs: the prompt open when it started (if any) and the screen name. */
data class RecordingTarget(val prompt: JSONObject?, val screen: String)
