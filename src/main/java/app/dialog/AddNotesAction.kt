package app.dialog

import android.content.DialogInterface
import dev.dalsavik.workspace.WorkspaceActivity
import org.json.JSONObject

/**
 * "Add" in the "Add existing notes" dialog (kind 1): the ticked notes go into the prompt
 * [payload], which the builder then shows.
 */
class AddNotesAction(
    private val activity: WorkspaceActivity,
    private val payload: JSONObject,
    private val notes: List<*>,
    private val checked: BooleanArray,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind != 1) return
        val chosen = notes.filterIndexed { index, _ -> checked.getOrElse(index) { false } }.filterIsInstance<JSONObject>()
        if (chosen.isEmpty()) return
        activity.attachNotes(payload, chosen)
        activity.showPromptBuilder(payload)
    }
}
