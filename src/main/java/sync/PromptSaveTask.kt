package sync

import app.sync.WorkspaceJob
import dev.dalsavik.workspace.WorkspaceActivity
import kotlin.coroutines.Continuation
import org.json.JSONObject

/**
 * Retry of a block's transcript edit: the [text] is saved into the note behind the block, then
 * the prompt builder shows [prompt] again.
 */
class PromptSaveTask(
    private val activity: WorkspaceActivity,
    private val block: JSONObject,
    private val prompt: JSONObject?,
    private val text: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : WorkspaceJob {
    override suspend fun run() {
        val services = activity.services()
        val noteId = block.optString("note_id").ifBlank { block.optString("id") }
        services.store.findById("notes", noteId)?.let { note ->
            services.updateNote(note, note.optString("title"), text)
        }
        block.put("text", text)
        if (prompt != null) {
            services.saveDraft(prompt)
            activity.showPromptBuilder(prompt)
        }
    }
}
