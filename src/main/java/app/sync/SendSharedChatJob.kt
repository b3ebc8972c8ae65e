/*
 * Submits a run action for the activity's request on the IO dispatcher, then notifies the app.
 * Cancellation is rethrown unchanged. Any other exception becomes the activity's status message:
 * the host's message for HostRequestException, and a generic unreachable-host text otherwise.
 */
package app.sync

import dev.dalsavik.workspace.SharedChatActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SendSharedChatJob(
    private val activity: SharedChatActivity,
    private val request: JSONObject,
    private val action: String,
    private val approvalId: String?,
    private val sudoPassword: String?,
) {
    suspend operator fun invoke() {
        try {
            val chat = activity.chatService
            withContext(Dispatchers.IO) {
                chat.submitRunAction(request.getString("id"), action, approvalId, sudoPassword)
            }
            AppNotifier.notifyApp(activity.app)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            activity.statusMessage = if (error is HostRequestException) {
                error.message ?: ""
            } else {
                "The host could not be reached. The original request is preserved; refresh to check its status."
            }
        } finally {
            // Whatever the outcome, the busy flag is cleared and the screen is rendered again.
            activity.busy = false
            activity.render()
        }
    }
}
