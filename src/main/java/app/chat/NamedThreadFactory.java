package app.chat;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after what they serve, so a stack dump shows whose thread it is.
 * The kind picks the name: 5 "dalsavik-worker", 6 "dalsavik-power", others "dalsavik-pool".
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable task) {
        String base = kind == 6 ? "dalsavik-power" : kind == 5 ? "dalsavik-worker" : "dalsavik-pool";
        Thread thread = new Thread(task, base + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
