@file:JvmName("WorkspaceAppAccess")

package dev.dalsavik.workspace

import app.actions.TurnTracker
import app.chat.ConversationStore
import app.store.AppStore
import app.sync.WorkspaceSync
import dev.dalsavik.App

/*
 * The App services under the names the workspace screens use.
 */

/** The workspace host link (App's work queue). */
fun App.workspace(): WorkspaceSync = workQueue

/** The stored settings. */
fun App.settings(): AppStore = store

/** The voice conversation; isActive() while a turn runs. */
fun App.conversation(): TurnTracker = turns

/** Speech output, to silence it before a recording. */
fun App.audio(): SpeechOutput = SpeechOutput(turns)

/** Stops whatever the assistant is saying. */
class SpeechOutput(private val turns: TurnTracker) {
    fun stop() = turns.stopSpeaking()
}

/** Whether a chat with this id is still kept. */
fun ConversationStore.exists(id: String): Boolean = conversations.containsKey(id)
