package app.share

import android.content.Context
import android.content.Intent
import app.sync.sharedChatIntent

/** The shared-chat screen's intent, under the name the Home menu uses. */
object SharedChatLauncher {
    @JvmStatic
    fun intent(context: Context, chatId: String?, requestId: String?): Intent = sharedChatIntent(context, chatId, requestId)
}
