@file:JvmName("ChatsObservers")

package actions

import app.chat.ChatSnapshot
import dev.dalsavik.ChatsActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The collectors the Chats screen runs while resumed. Each redraws the list from the latest chat
 * snapshot: on a history change, on a workspace change (shared chats, runs, attachments), and on
 * a settings change.
 */
fun observeChats(activity: ChatsActivity): suspend CoroutineScope.() -> Unit = {
    activity.app.history.snapshots.collect { activity.populateChats(it) }
}

fun observeUpdates(activity: ChatsActivity): suspend CoroutineScope.() -> Unit = {
    activity.app.workQueue.workspaceStore.changes.collect { redraw(activity) }
}

fun observeSettings(activity: ChatsActivity): suspend CoroutineScope.() -> Unit = {
    activity.app.store.changes.collect { redraw(activity) }
}

private fun redraw(activity: ChatsActivity) {
    activity.populateChats(activity.app.history.snapshots.value as ChatSnapshot)
}
