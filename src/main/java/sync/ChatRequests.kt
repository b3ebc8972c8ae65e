@file:JvmName("ChatRequests")

package sync

import dev.dalsavik.App
import org.json.JSONObject
import prompting.promptText

/**
 * Checks that a prompt can start a conversation: it needs some text, and every voice block
 * needs its transcript. Throws IllegalStateException with the message to show.
 */
fun validateForConversation(prompt: JSONObject) {
    val blocks = prompt.optJSONArray("blocks")
    if (blocks != null) {
        for (index in 0 until blocks.length()) {
            val block = blocks.optJSONObject(index) ?: continue
            if (block.optString("kind") == "audio" && block.optString("text").isBlank()) {
                throw IllegalStateException("Transcribe or type the voice notes before running this prompt")
            }
        }
    }
    check(promptText(prompt).isNotBlank()) { "Add an instruction or note first." }
}

/**
 * Starts a new chat with the prompt attached (a `chat_attachments` entry pointing at the prompt)
 * and names it after the prompt; returns the chat id. Home then sends the prompt's text.
 */
fun createChatRequest(app: App, prompt: JSONObject): String {
    validateForConversation(prompt)
    val store = app.workQueue.store
    val promptId = prompt.getString("id")
    val chatId = app.history.newConversation()
    store.putItem(
        "chat_attachments",
        JSONObject()
            .put("id", chatId)
            .put("prompt_id", promptId)
            .put("revision", prompt.optLong("revision"))
            .put("created_at", System.currentTimeMillis()),
    )
    prompt.optString("title").takeIf { it.isNotBlank() }?.let { app.history.rename(chatId, it) }
    return chatId
}
