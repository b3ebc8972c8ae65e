@file:JvmName("WorkspaceAppAccess")

package dev.dalsavik.workspace

import app.chat.ConversationStore

/** Whether a chat with this id is still kept. */
fun ConversationStore.exists(id: String): Boolean = conversations.containsKey(id)
