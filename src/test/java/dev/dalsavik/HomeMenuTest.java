/*
 * Checks Home's menu sheet rows, its quick controls view and its note area under Robolectric. Each
 * menu check reopens the sheet through the menu button, finds a label by text and climbs to its
 * clickable ancestor, then reads either the next activity the application recorded as started or
 * the chat history. The notes test adds two notes to the app's note list, idles the main looper so
 * Home reacts, and dismisses one through the dialog a tap on the note opens.
 */
package dev.dalsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import dev.dalsavik.hermes.HermesActivity;
import dev.dalsavik.messages.MessagesActivity;
import dev.dalsavik.workspace.WorkspaceActivity;

import hermes.HermesNote;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J4: Home's menu sheet rows, the quick-controls indicator and the agent's notes. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void menuRowsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Object[][] rows = {{"Chats", ChatsActivity.class}, {"Messages", MessagesActivity.class},
            {"Hermes", HermesActivity.class}, {"Workspace", WorkspaceActivity.class}, {"Settings", SettingsActivity.class}};
        // getNextStartedActivity removes the intent it returns, so each row is checked against its
        // own start and not an earlier one.
        for (Object[] row : rows) {
            menuRow(home, (String) row[0]).performClick();
            assertEquals(row[0] + " row", ((Class<?>) row[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Read reply waits for a reply; New chat starts an empty chat once the current one holds messages.
        assertFalse(menuRow(home, "Read reply").isEnabled());
        // While the current chat is empty New chat keeps the same id; once a message is appended
        // the same row switches to a new, empty chat.
        String first = app.getHistory().currentId();
        menuRow(home, "New chat").performClick();
        assertEquals(first, app.getHistory().currentId());
        app.getHistory().appendMessage("user", "hello", first, "");
        menuRow(home, "New chat").performClick();
        assertNotEquals(first, app.getHistory().currentId());
        assertTrue(app.getHistory().getMessages().getValue().messages.isEmpty());

        // The quick controls view on Home starts QuickControlsActivity.
        home.findViewById(R.id.quick_controls).performClick();
        assertEquals(QuickControlsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agentNotesShowAndDismiss() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView note = home.findViewById(R.id.note);
        // The note view stays hidden while the note list is empty.
        assertFalse(note.isShown());
        app.getNotes().add(new HermesNote("n1", "Your package ships today", 0L));
        app.getNotes().add(new HermesNote("n2", "Call the bank back", 0L));
        // After idling, the view shows the second note's text together with a count suffix of 2.
        ShadowLooper.idleMainLooper();
        assertTrue(note.isShown());
        assertTrue(note.getText().toString().contains("Call the bank back"));
        assertTrue(note.getText().toString().contains("· 2"));

        note.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note from Hermes", shadowOf(dialog).getTitle().toString());
        // The positive button dismisses the note shown; after idling one note is left and the view
        // falls back to the first note's text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.getNotes().notes.getValue().size());
        assertTrue(note.getText().toString().contains("Your package ships today"));

    }

    /** Opens the menu sheet and returns its row labelled label. */
    private static View menuRow(HomeActivity home, String label) {
        // The sheet is reopened on every call, so the search always runs over the current rows.
        home.findViewById(R.id.menu_button).performClick();
        ArrayList<View> found = new ArrayList<>();
        home.findViewById(R.id.menu_sheet).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view carries the label, failing the test; the loop then climbs to
        // the first clickable ancestor, the view that takes the click.
        View row = found.get(0);
        while (!row.isClickable()) row = (View) row.getParent();
        return row;
    }
}
