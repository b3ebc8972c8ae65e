package navigation

import android.content.Context
import android.content.Intent
import app.sync.sharedChatIntent

/** The shared-chat screen's intent, under the name the Chats list uses. */
object SharedChatIntents {
    @JvmStatic
    fun create(context: Context, chatId: String?, requestId: String?): Intent = sharedChatIntent(context, chatId, requestId)
}
