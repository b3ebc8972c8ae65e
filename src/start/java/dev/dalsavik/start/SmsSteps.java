/*
 * Plays the dialog and SMS steps of the start runner: handles tells the runner which steps go
 * here, and run dispatches on the step's prefix. The dialog steps act on the alert dialog that
 * ShadowAlertDialog reports as shown last and fail if none is showing. The sms-status step picks
 * parts of the radio's last sent text and reports the chosen status for each. plusOne turns
 * zero-based part indexes back into step numbers for the printed summary.
 */
package dev.dalsavik.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.radio.SmsRadio;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner's SMS steps; the phone's radio is {@link SmsRadio}.
 * <ul>
 * <li>"item:LABEL" picks the list item containing LABEL on the dialog shown last;</li>
 * <li>"dialogfield:HINT=TEXT" types TEXT into the field whose hint contains HINT on the dialog shown last;</li>
 * <li>"sms-status:KIND[:PARTS]" has the radio answer for the text sent last: KIND is sent, failed,
 * delivered, pending (delivery still being tried) or undelivered; PARTS is "all" (the default) or
 * part numbers from 1, comma-separated;</li>
 * <li>"sms-in:NUMBER:TEXT" has the radio receive a text from NUMBER;</li>
 * <li>"notifications" prints the notifications the app shows.</li>
 * </ul>
 */
final class SmsSteps {
    private SmsSteps() {
    }

    /**
     * The runner calls run only when this answers true, so it must name the same prefixes that run
     * dispatches on.
     */
    static boolean handles(String step) {
        return step.startsWith("item:") || step.startsWith("dialogfield:") || step.startsWith("sms-status:")
                || step.startsWith("sms-in:") || step.equals("notifications");
    }

    static void run(Activity screen, String step, String argument) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (step.startsWith("dialogfield:")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog is showing");
            // The hint is everything before the first '=' and the text everything after it:
            // "dialogfield:Name=Ann" types "Ann" into the field hinted "Name"; an argument without
            // '=' makes substring throw.
            String hint = argument.substring(0, argument.indexOf('='));
            android.widget.EditText field = StartApp.hinted(dialog.getWindow().getDecorView(), hint);
            if (field == null) throw new IllegalStateException("no field '" + hint + "' on the dialog");
            field.setText(argument.substring(argument.indexOf('=') + 1));
        } else if (step.startsWith("item:")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog is showing");
            CharSequence[] items = shadowOf(dialog).getItems();
            // The first item containing the label wins, so "item:Sa" clicks "Save" if it comes
            // before "Sample"; a dialog without items falls through to the exception.
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i].toString().contains(argument)) {
                    shadowOf(dialog).clickOnItem(i);
                    return;
                }
            }
            throw new IllegalStateException("no dialog item '" + argument + "'");
        } else if (step.startsWith("sms-status:")) {
            // With the limit of 2, a bare "sent" gives a single element, so the part check below
            // selects every part.
            String[] parts = argument.split(":", 2);
            SmsRadio.Sent text = SmsRadio.last(app);
            if (text == null) throw new IllegalStateException("the radio has sent no text");
            List<Integer> which = new ArrayList<>();
            for (int i = 0; i < text.parts.size(); i++) {
                // Wrapping both the list and the number in commas matches whole numbers only: for
                // "1,3" a three-part text gets indexes 0 and 2, and part 13 would not match
                // ",1,3,".
                if (parts.length < 2 || parts[1].equals("all") || ("," + parts[1] + ",").contains("," + (i + 1) + ",")) which.add(i);
            }
            for (int part : which) {
                // Statuses are reported part by part in ascending order, one radio report per
                // selected part.
                switch (parts[0]) {
                    case "sent": SmsRadio.reportSent(app, text, part, true, 0); break;
                    case "failed": SmsRadio.reportSent(app, text, part, false, 38); break;
                    case "delivered": SmsRadio.reportDelivery(app, text, part, SmsRadio.DELIVERED); break;
                    case "pending": SmsRadio.reportDelivery(app, text, part, SmsRadio.STILL_TRYING); break;
                    case "undelivered": SmsRadio.reportDelivery(app, text, part, SmsRadio.NOT_DELIVERED); break;
                    default: throw new IllegalArgumentException("unknown status " + parts[0]);
                }
            }
            System.out.println("  radio: text to " + text.to + " in " + text.parts.size() + " part(s): " + parts[0] + " for part(s) " + plusOne(which));
        } else if (step.startsWith("sms-in:")) {
            // The limit of 2 keeps colons inside the text: "sms-in:+4712:a:b" receives "a:b" from
            // "+4712"; without a second colon, parts[1] throws.
            String[] parts = argument.split(":", 2);
            SmsRadio.receive(app, parts[0], parts[1]);
            System.out.println("  radio: text from " + parts[0] + " received");
        } else if (step.equals("notifications")) {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // Only notifications still active at this moment are listed, each with its id.
            for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
                Notification note = shown.getNotification();
                System.out.println("  notification " + shown.getId() + ": " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " · " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /**
     * Turns zero-based indexes into the one-based part numbers used in the step, e.g. [0, 2]
     * becomes [1, 3].
     */
    private static List<Integer> plusOne(List<Integer> parts) {
        List<Integer> shown = new ArrayList<>();
        for (int part : parts) shown.add(part + 1);
        return shown;
    }
}
