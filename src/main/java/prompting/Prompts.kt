@file:JvmName("Prompts")

package prompting

import java.util.UUID
import org.json.JSONObject

/** A prompt block for a note: its text (or transcript), its kind and the note it came from. */
fun promptBlock(note: JSONObject): JSONObject = JSONObject()
    .put("id", UUID.randomUUID().toString())
    .put("kind", if (note.optString("kind") == "audio") "audio" else "text")
    .put("text", note.optString("text"))
    .put("note_id", note.optString("id"))
    .put("title", note.optString("title"))
    .also { block ->
        note.optString("local_media").takeIf { it.isNotBlank() && it != "null" }
            ?.let { block.put("local_media", it) }
    }

/**
 * The text a prompt sends to Hermes: the overall instruction, then each block's text in order,
 * separated by blank lines. A voice block without a transcript is named as such.
 */
fun promptText(prompt: JSONObject): String {
    val parts = mutableListOf<String>()
    prompt.optString("instruction").trim().takeIf { it.isNotEmpty() && it != "null" }?.let(parts::add)
    val blocks = prompt.optJSONArray("blocks")
    if (blocks != null) {
        for (index in 0 until blocks.length()) {
            val block = blocks.optJSONObject(index) ?: continue
            val text = block.optString("text").trim().takeIf { it != "null" }.orEmpty()
            when {
                text.isNotEmpty() -> parts.add(text)
                block.optString("kind") == "audio" -> parts.add("[Voice note · transcript pending]")
            }
        }
    }
    return parts.joinToString("\n\n")
}
