/*
 * Drives periodic refreshes of a shared chat through the activity's pollStatus, calling it only
 * when the current request needs a refresh or, with no request, a shared chat link is cached for
 * this chat.
 */
package app.sync

import dev.dalsavik.workspace.SharedChatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class SharedChatPoller(
    private val activity: SharedChatActivity,
) {
    /** Refreshes shared chats once, then re-checks every five seconds while the scope is active. */
    suspend fun poll(scope: CoroutineScope) {
        activity.pollStatus()
        while (scope.isActive) {
            delay(5_000)
            val request = activity.currentRequest()
            // Since && binds tighter than ||, the cache lookup counts only when request is null.
            if (ChatRequestJson.needsRefresh(request) ||
                request == null && activity.chatService.workspace.cache.get("shared_chat_links", activity.chatId) != null
            ) {
                activity.pollStatus()
            }
        }
    }
}
