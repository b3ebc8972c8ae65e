package app.terminal

import org.json.JSONObject

/** One entry of the bridge's event stream; [cursor] resumes the stream after it. */
data class TerminalEvent(
    @JvmField val eventId: String,
    @JvmField val cursor: String,
    @JvmField val occurredAt: String,
    @JvmField val machineId: String,
    @JvmField val sessionId: String,
    @JvmField val generation: Int?,
    @JvmField val type: String,
    @JvmField val data: JSONObject,
)
