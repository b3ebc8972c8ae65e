/*
 * Builds an Add recipient form with name and number fields when the dialog button is clicked, then
 * shows it through the activity; on Save the number is normalized, and only a valid one is saved
 * via the recovery state's executor.
 */
package sms

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import dev.dalsavik.messages.MessagesActivity

/** Dialog buttons of the Messages screen; kind 5 is "Add recipient" in the saved recipients. */
class ActivityDialogListener(
    private val activity: MessagesActivity,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Other kinds do nothing.
        if (kind != 5) return
        val name = EditText(activity).apply { hint = "Name"; inputType = InputType.TYPE_CLASS_TEXT }
        val number = EditText(activity).apply { hint = "Number"; inputType = InputType.TYPE_CLASS_PHONE }
        val fields = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(number)
        }
        activity.showDialog(
            AlertDialog.Builder(activity).setTitle("Add recipient").setView(fields)
                .setPositiveButton("Save") { _, _ ->
                    val address = AddressNormalizer.normalize(number.text.toString())
                    // Null means the number, with separators removed, is not 3 to 15 digits with
                    // an optional leading plus.
                    if (address == null) {
                        activity.toast("That number is not valid")
                    } else {
                        // Saving is queued on that executor, so the dialog closes without waiting
                        // for the write.
                        activity.recoveryState().executor.execute {
                            activity.recoveryState().saveRecipient(name.text.toString().trim(), address)
                        }
                    }
                }
                .setNegativeButton("Cancel", null),
        )
    }
}
