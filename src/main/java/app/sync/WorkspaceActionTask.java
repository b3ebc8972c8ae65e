/*
 * Wraps one workspace screen action as a deferred callback. The action code picks a branch that
 * reads the JSON payload and drives WorkspaceActivity: opening notes, prompts, drafts and
 * previews, or building small screens. Some of those screens have buttons holding new
 * WorkspaceActionTask instances with other codes, so actions chain: 6 leads to 14, and the preview
 * leads to 12 and 13. Exceptions from any branch leave invoke unchanged through sneakyThrow,
 * except in 14, which shows them as a status message.
 */
package app.sync;

import android.app.AlertDialog;
import android.view.ViewGroup;

import dev.dalsavik.workspace.WorkspaceActivity;

import app.dialog.AddNotesAction;
import app.ui.ViewFactory;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

import prompting.Prompts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class WorkspaceActionTask implements Function0<Unit> {
    /**
     * Selects the branch in invoke; codes 0 to 15 have their own cases and any other value opens
     * the preview.
     */
    public final int action;
    public final WorkspaceActivity activity;
    public final JSONObject payload;

    public WorkspaceActionTask(WorkspaceActivity activity, JSONObject payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final Unit invoke() {
        try {
            WorkspaceActivity activity = this.activity;
            JSONObject payload = this.payload;
            Unit unit = Unit.INSTANCE;
            switch (this.action) {
                case 0: {
                    WorkspaceStore store = activity.services().store;
                    String noteId = payload.optString("note_id");
                    // Looks up the stored note by the payload's note_id; when none is found the
                    // payload itself is launched instead, so the job gets a note object either
                    // way.
                    JSONObject note = store.findById("notes", noteId);
                    if (note != null) {
                        WorkspaceActivity.launch(activity, new WorkspaceActivityJob(activity, note, null, 2));
                    } else {
                        WorkspaceActivity.launch(activity, new WorkspaceActivityJob(activity, payload, null, 2));
                    }
                    return unit;
                }
                case 1:
                    activity.showNote(payload);
                    return unit;
                case 2:
                    activity.showNote(payload);
                    return unit;
                case 3: {
                    // getString throws JSONException when the payload has no id; the outer catch
                    // passes it on unchanged.
                    String id = payload.getString("id");
                    activity.showNoteById(id);
                    return unit;
                }
                case 4:
                    activity.showLocalDraft(payload);
                    return unit;
                case 5:
                    activity.showSavedPrompt(payload.getString("id"));
                    return unit;
                case 6: {
                    // Builds a recovery page for an unsaved note edit; its button re-invokes this
                    // payload with code 14.
                    WorkspaceActivity.showPageDefault(activity, "Recover note edit", "note_draft");
                    ViewGroup body = activity.body;
                    ViewFactory views = activity.views();
                    String text = payload.optString("text");
                    body.addView(views.createBodyText(text));
                    activity.body.addView(ViewFactory.createButton(activity.views(), "Save as a new text note", true, false, new WorkspaceActionTask(activity, payload, 14), 4));
                    activity.body.addView(activity.views().createCaption("Any original voice recording remains with its source note."));
                    return unit;
                }
                case 7:
                    activity.selectItem(payload);
                    return unit;
                case 8:
                    activity.addToPrompt(CollectionsKt.listOf(payload), false);
                    return unit;
                case 9:
                    WorkspaceActivity.launch(activity, new WorkspaceActivityJob(activity, payload, null, 2));
                    return unit;
                case 10:
                    WorkspaceActivity.launch(activity, new WorkspaceActivityJob(activity, payload, null, 0));
                    return unit;
                case 11: {
                    String id = payload.getString("id");
                    WorkspaceActivity.openById(this.activity, id, null, 0, true, 14);
                    return unit;
                }
                case 12:
                    activity.showPromptBuilder(payload);
                    return unit;
                case 13:
                    activity.showPromptBuilder(payload);
                    return unit;
                // The note is created before the draft is removed, so if createNote throws, the
                // draft stays in note_drafts and only a status message is shown.
                case 14: {
                    try {
                        WorkspaceSync sync = activity.services();
                        String title = payload.optString("title");
                        String text = payload.optString("text");
                        sync.createNote(title, text, null, "audio/mp4");
                        WorkspaceStore store = activity.services().store;
                        String id = payload.getString("id");
                        store.removeItem("note_drafts", id);
                        activity.showNotes();
                    } catch (Exception e) {
                        activity.showStatus(WorkspaceActivity.errorMessage(e));
                    }
                    return unit;
                }
                case 15: {
                    WorkspaceActivity host = this.activity;
                    host.saveDraftIfChanged();
                    List notes = host.services().store.listItems("notes");
                    // One flag per note, index-aligned with notes and titles. The same array goes
                    // to both the multi-choice listener and AddNotesAction, so the ticks made in
                    // the dialog are what Add reads.
                    boolean[] checked = new boolean[notes.size()];
                    AlertDialog.Builder builder = new AlertDialog.Builder(host).setTitle("Add existing notes");
                    ArrayList titles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(notes, 10));
                    Iterator iterator = notes.iterator();
                    while (iterator.hasNext()) {
                        String noteTitle = ((JSONObject) iterator.next()).optString("title");
                        // Blank titles are shown as "Note" so every row has a label; for example,
                        // a title of only spaces displays as Note.
                        titles.add(StringsKt.isBlank(noteTitle) ? "Note" : noteTitle);
                    }
                    AlertDialog.Builder dialog = builder.setMultiChoiceItems((CharSequence[]) titles.toArray(new String[0]),
                            checked, new MultiChoiceListener(checked)).setPositiveButton("Add", new AddNotesAction(host, this.payload, notes, checked, 1))
                            .setNegativeButton("Cancel", null);
                    host.showDialog(dialog);
                    return unit;
                }
                default: {
                    // Any unlisted code saves the draft and shows a Preview screen. It passes a
                    // code 12 task to showScreen and adds a code 13 button, and both call
                    // showPromptBuilder with the same payload.
                    activity.saveDraftIfChanged();
                    activity.showScreen("Preview", "preview", new WorkspaceActionTask(activity, payload, 12));
                    activity.body.addView(activity.views()
                            .createCaption("This text will be sent to Hermes. Original recordings remain attached to your notes."));
                    ViewGroup body = activity.body;
                    ViewFactory views = activity.views();
                    String text = Prompts.promptText(payload);
                    // Blank prompt text is replaced by a hint rather than rendering an empty body.
                    body.addView(views.createBodyText(StringsKt.isBlank(text) ? "Add an instruction or note first." : text));
                    activity.body.addView(ViewFactory.createButton(activity.views(), "Back to editing", false, false, new WorkspaceActionTask(activity, payload, 13), 6));
                    return unit;
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable without wrapping, so callers see the real type, such
            // as JSONException from a missing id.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception escape without a throws clause. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
        // never returns.
        throw (T) thrown;
    }
}
