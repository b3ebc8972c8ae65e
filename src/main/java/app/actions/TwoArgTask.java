package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import app.chat.ConversationStore;

import kotlin.jvm.functions.Function2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Two-argument runnables, chosen by kind.
 * <ul>
 * <li>5: conversation store, deletes the conversation row (on the store's single thread).</li>
 * <li>6: camera screen, hands a copied frame to the UI thread.</li>
 * <li>7: herdr menu, scrolls the selected row into view.</li>
 * <li>8: QR scanner, returns the scanned pairing link to the caller and closes.</li>
 * <li>15: messages repository, deletes a thread on its executor.</li>
 * <li>16: messages recovery state, loads the saved recipients and hands them to a
 * (list, error message) callback on the UI thread.</li>
 * <li>17: drains a root shell process's output into an optional buffer.</li>
 * </ul>
 */
public final class TwoArgTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public TwoArgTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5: {
                ConversationStore store = (ConversationStore) this.target;
                store.database.delete("conversations", "id = ?", new String[]{(String) this.arg});
                return;
            }
            case 6:
                ((dev.dalsavik.herdr.ui.CameraActivity) this.target).onFrame((byte[]) this.arg);
                return;
            case 7: {
                dev.dalsavik.herdr.ui.MenuActivity activity = (dev.dalsavik.herdr.ui.MenuActivity) this.target;
                View row = (View) this.arg;
                if (activity.menuSheet == null) return;
                View scroller = activity.menuSheet.scroll;
                if (scroller instanceof ScrollView) {
                    // Keep the row roughly centred in the visible part of the sheet.
                    int top = row.getTop() - (scroller.getHeight() - row.getHeight()) / 2;
                    ((ScrollView) scroller).smoothScrollTo(0, Math.max(0, top));
                } else {
                    row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()));
                }
                return;
            }
            case 8: {
                Activity activity = (Activity) this.target;
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("herdr.pair.link", (String) this.arg));
                activity.finish();
                return;
            }
            case 15:
                ((sms.MessagesRepository) this.target).deleteThread((String) this.arg);
                return;
            case 16: {
                sms.RecipientStore state = (sms.RecipientStore) this.target;
                Function2 callback = (Function2) this.arg;
                java.util.List recipients = null;
                String error = null;
                try {
                    recipients = state.loadRecipients();
                } catch (Exception e) {
                    error = "Could not read saved recipients: " + e.getMessage();
                }
                final java.util.List list = recipients;
                final String message = error;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.invoke(list, message));
                return;
            }
            default: {
                // 17: read until the process closes its output, so it never blocks on a full pipe.
                Process process = (Process) this.target;
                ByteArrayOutputStream output = (ByteArrayOutputStream) this.arg;
                byte[] buffer = new byte[4096];
                try (InputStream in = process.getInputStream()) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (output != null) {
                            synchronized (output) {
                                output.write(buffer, 0, n);
                            }
                        }
                    }
                } catch (java.io.IOException ignored) {
                    // The process was destroyed (timeout); what was read so far stays.
                }
            }
        }
    }
}
