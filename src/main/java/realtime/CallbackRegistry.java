package realtime;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackRegistry {
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public volatile boolean closed;

    public final void register(okhttp3.Call listener) {
        this.listeners.add(listener);
        // Checked after adding, so a listener registered once cancelAll has begun is still called.
        if (this.closed) {
            listener.cancel();
        }
    }

    public final void cancelAll() {
        // Set before iterating; the copy-on-write list iterates a snapshot, so registering
        // meanwhile cannot break the loop.
        this.closed = true;
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((okhttp3.Call) it.next()).cancel();
        }
    }
}
