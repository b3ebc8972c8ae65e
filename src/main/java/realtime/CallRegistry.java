package realtime;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallRegistry {
    public final CopyOnWriteArrayList calls = new CopyOnWriteArrayList();
    public volatile boolean closed;

    public final void register(okhttp3.Call call) {
        this.calls.add(call);
        // Checked after adding, so a call registered once cancelAll has begun is still cancelled.
        if (this.closed) {
            call.cancel();
        }
    }

    public final void cancelAll() {
        // Set before iterating; the copy-on-write list iterates a snapshot, so registering
        // meanwhile cannot break the loop.
        this.closed = true;
        Iterator it = this.calls.iterator();
        while (it.hasNext()) {
            ((okhttp3.Call) it.next()).cancel();
        }
    }
}
