package dev.dalsavik.workspace

import android.widget.EditText
import org.json.JSONObject

/**
 * Copies the Prompt Builder's fields into the open prompt: its title, its instruction and each
 * block's text. The blocks are the prompt's own objects, so the prompt changes in place.
 */
class DraftSaver(
    private val prompt: JSONObject,
    private val title: EditText,
    private val instruction: EditText,
    private val fields: List<Pair<JSONObject, EditText>>,
) {
    fun commit() {
        prompt.put("title", title.text.toString())
        prompt.put("instruction", instruction.text.toString())
        fields.forEach { (block, field) -> block.put("text", field.text.toString()) }
    }
}
