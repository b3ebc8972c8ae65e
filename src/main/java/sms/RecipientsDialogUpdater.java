/*
 * Receives a recipient list or an error message from a load and updates a MessagesActivity; a null
 * list means the load failed. Kind 0 shows the recipients in a dialog, or shows the error in the
 * status view. Any other kind turns the list into one label per address and re-renders only when
 * the labels differ. Both kinds do nothing while the activity is inactive.
 */
package sms;

import android.app.AlertDialog;
import android.widget.TextView;

import dev.dalsavik.messages.MessagesActivity;

import app.actions.ItemClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RecipientsDialogUpdater implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final MessagesActivity activity;

    public RecipientsDialogUpdater(MessagesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object recipients, Object error) {
        int kind = this.kind;
        List list = (List) recipients;
        String message = (String) error;
        final MessagesActivity messagesActivity = this.activity;
        switch (kind) {
            case 0:
                if (messagesActivity.active) {
                    // On failure the error message replaces the status text, and an unassigned
                    // status view throws, as in the activity's other callbacks.
                    if (list == null) {
                        TextView textView = messagesActivity.status;
                        if (textView != null) {
                            textView.setText(message);
                        } else {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                    } else {
                        AlertDialog.Builder titled = new AlertDialog.Builder(messagesActivity).setTitle("Saved recipients · this device only");
                        ArrayList rows = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            final Recipient recipient = (Recipient) it.next();
                            // Row i is built from list element i, and the same list goes to the
                            // item click listener. A click position therefore points back to the
                            // recipient shown in that row.
                            String row = recipient.name + " · " + recipient.address;
                            rows.add(row);
                        }
                        // The rows become a String array so they can be passed to setItems as a
                        // CharSequence array.
                        Object[] array = rows.toArray(new String[0]);
                        // The positive button starts adding a recipient through
                        // ActivityDialogListener. Done has no listener, so it only closes the
                        // dialog.
                        AlertDialog.Builder builder = titled.setItems((CharSequence[]) array, new ItemClickListener(6, list, messagesActivity)).setPositiveButton("Add recipient", new ActivityDialogListener(messagesActivity, 5)).setNegativeButton("Done", null);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(builder, "setNegativeButton(...)");
                        messagesActivity.showDialog(builder);
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                // Builds address -> distinct names joined with " / ".
                if (messagesActivity.active && list != null) {
                    // LinkedHashMap keeps addresses in the order they first appear. For example,
                    // [Ann at x, Bob at y, Cy at x] groups into x: [Ann, Cy] and y: [Bob].
                    final LinkedHashMap byAddress = new LinkedHashMap();
                    for (Object o : list) {
                        String address = ((Recipient) o).address;
                        Object group = byAddress.get(address);
                        if (group == null) {
                            group = new ArrayList();
                            byAddress.put(address, group);
                        }
                        ((List) group).add(o);
                    }
                    final LinkedHashMap labels = new LinkedHashMap(kotlin.collections.MapsKt.mapCapacity(byAddress.size()));
                    for (final Map.Entry entry : (Set<Map.Entry>) byAddress.entrySet()) {
                        Object key = entry.getKey();
                        final Iterable iterable = (List) entry.getValue();
                        ArrayList names = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        Iterator it2 = iterable.iterator();
                        while (it2.hasNext()) {
                            String label = ((Recipient) it2.next()).name;
                            names.add(label);
                        }
                        // toSet drops repeated names but keeps first-seen order. If x holds Ann,
                        // Bob, Ann, its label becomes "Ann / Bob".
                        final Set nameSet = kotlin.collections.CollectionsKt.toSet(names);
                        labels.put(key, String.join(" / ", nameSet));
                    }
                    // Maps are compared entry by entry, so render runs only when an address or
                    // label actually changed.
                    if (!labels.equals(messagesActivity.recipientLabels)) {
                        messagesActivity.recipientLabels = labels;
                        messagesActivity.render();
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
