package app.sync

import android.widget.EditText
import dev.dalsavik.workspace.WorkspaceActivity
import kotlin.coroutines.Continuation
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** A background step of the workspace screen, started with `WorkspaceActivity.launch`. */
interface WorkspaceJob {
    suspend fun run()
}

/**
 * Workspace steps started from the older action code: kind 2 transcribes a note on the host
 * and shows it again; kind 0 publishes a prompt and opens it in a new chat. The continuation
 * argument is unused.
 */
class WorkspaceActivityJob(
    private val activity: WorkspaceActivity,
    private val payload: JSONObject,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : WorkspaceJob {
    override suspend fun run() {
        when (kind) {
            2 -> {
                activity.services().transcribe(payload)
                activity.showNoteById(payload.optString("note_id").ifBlank { payload.getString("id") })
            }
            else -> activity.openChat(payload, true)
        }
    }
}

/** "New prompt" from the notes dialog: a prompt titled from [titleField] holding [notes]. */
class NewPromptFromNotesJob(
    private val activity: WorkspaceActivity,
    private val titleField: EditText,
    private val notes: List<*>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : WorkspaceJob {
    override suspend fun run() {
        val prompt = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("title", titleField.text.toString().trim())
            .put("instruction", "")
            .put("blocks", JSONArray())
        activity.attachNotes(prompt, notes.filterIsInstance<JSONObject>())
        activity.showPromptBuilder(prompt)
    }
}

/** Ticks of the "Add existing notes" dialog, kept in the shared [checked] array. */
class MultiChoiceListener(private val checked: BooleanArray) : android.content.DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: android.content.DialogInterface?, which: Int, isChecked: Boolean) {
        if (which in checked.indices) checked[which] = isChecked
    }
}
