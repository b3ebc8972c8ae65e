package app.sync

import dev.dalsavik.workspace.SharedChatActivity
import org.json.JSONObject

/**
 * "Allow once" (kind 0) and "Deny" (kind 1) on the shared-chat screen: an approval decision for
 * the shown request and approval id.
 */
class ApprovalButtonListener(
    private val activity: SharedChatActivity,
    private val request: JSONObject,
    private val approvalId: String,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        activity.submitDecision(request, "approval", approvalId, if (kind == 0) "allow_once" else "deny")
    }
}

/**
 * The shared-chat screen's other actions: 0 back from the sent-text view (to the top), 1 show
 * the sent text, 2 Refresh, 3 back/close, 4 the side button while an approval waits.
 */
class ChatActionListener(
    private val activity: SharedChatActivity,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.showSentDetail(false)
            1 -> activity.showSentDetail(true)
            2 -> activity.refreshNow()
            3 -> activity.onBackPressed()
            else -> activity.toast("Review this request on the screen. The side button cannot approve it.")
        }
    }
}
