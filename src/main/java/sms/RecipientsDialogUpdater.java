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

/**
 * Callback for a recipient list load. Kind 0 shows the saved recipients dialog or, on a null list,
 * the message in the status line. Any other kind rebuilds address labels and ignores a null list.
 */
public final class RecipientsDialogUpdater implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final MessagesActivity activity;

    public RecipientsDialogUpdater(MessagesActivity messagesActivity, int i) {
        this.kind = i;
        this.activity = messagesActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        List list = (List) obj;
        String message = (String) obj2;
        final MessagesActivity messagesActivity = this.activity;
        switch (i) {
            case 0:
                if (messagesActivity.active) {
                    if (list == null) {
                        TextView textView = messagesActivity.status;
                        if (textView != null) {
                            textView.setText(message);
                        } else {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                    } else {
                        AlertDialog.Builder setTitle = new AlertDialog.Builder(messagesActivity).setTitle("Saved recipients · this device only");
                        ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            final Recipient mapped = (Recipient) it.next();
                            // Rows keep list order, so the index the dialog reports on a click
                            // matches the position in the list given to the click listener.
                            String str = mapped.name + " · " + mapped.address;
                            arrayList.add(str);
                        }
                        Object[] array = arrayList.toArray(new String[0]);
                        AlertDialog.Builder onNegativeButton = setTitle.setItems((CharSequence[]) array, new ItemClickListener(6, list, messagesActivity)).setPositiveButton("Add recipient", new ActivityDialogListener(messagesActivity, 5)).setNegativeButton("Done", null);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(onNegativeButton, "setNegativeButton(...)");
                        messagesActivity.showDialog(onNegativeButton);
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                // Builds address -> distinct names joined with " / ".
                if (messagesActivity.active && list != null) {
                    // LinkedHashMap keeps addresses in first-seen order, and every recipient
                    // sharing an address lands in the same group.
                    final LinkedHashMap linkedHashMap = new LinkedHashMap();
                    for (Object o : list) {
                        String threadKey = ((Recipient) o).address;
                        Object obj3 = linkedHashMap.get(threadKey);
                        if (obj3 == null) {
                            obj3 = new ArrayList();
                            linkedHashMap.put(threadKey, obj3);
                        }
                        ((List) obj3).add(o);
                    }
                    final LinkedHashMap linkedHashMap2 = new LinkedHashMap(kotlin.collections.MapsKt.mapCapacity(linkedHashMap.size()));
                    for (final Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                        Object key = entry.getKey();
                        final Iterable iterable = (List) entry.getValue();
                        ArrayList mapped2 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        Iterator it2 = iterable.iterator();
                        while (it2.hasNext()) {
                            String label = (String) ((Recipient) it2.next()).name;
                            mapped2.add(label);
                        }
                        final Set nameSet = kotlin.collections.CollectionsKt.toSet(mapped2);
                        linkedHashMap2.put(key, String.join(" / ", nameSet));
                    }
                    // Assigning and re-rendering only when the labels actually differ avoids a
                    // redundant render when the same recipients load again.
                    if (!linkedHashMap2.equals(messagesActivity.recipientLabels)) {
                        messagesActivity.recipientLabels = linkedHashMap2;
                        messagesActivity.render();
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
