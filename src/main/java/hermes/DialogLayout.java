package hermes;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The agent's notes shown on Home (App's {@code notes}): a flow of the notes not yet
 * dismissed, newest first. Built as {@link HermesHistory}, which keeps them in a file.
 */
public class DialogLayout {
    public final MutableStateFlow<List<HermesNote>> notes = StateFlowKt.MutableStateFlow(new ArrayList<HermesNote>());

    /** Adds a note in front (a note with the same id is replaced). */
    public synchronized void add(HermesNote note) {
        ArrayList<HermesNote> next = new ArrayList<>();
        next.add(note);
        for (HermesNote old : notes.getValue()) {
            if (!old.id.equals(note.id)) {
                next.add(old);
            }
        }
        notes.setValue(next);
        changed();
    }

    public synchronized void dismiss(HermesNote note) {
        ArrayList<HermesNote> next = new ArrayList<>(notes.getValue());
        next.remove(note);
        notes.setValue(next);
        changed();
    }

    public synchronized void dismissAll() {
        notes.setValue(new ArrayList<HermesNote>());
        changed();
    }

    /** Called after every change; {@link HermesHistory} saves here. */
    protected void changed() {
    }
}
