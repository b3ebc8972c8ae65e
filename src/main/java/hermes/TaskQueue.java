package hermes;

import dev.dalsavik.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A single background thread for Hermes work that must not run on the main thread. */
public final class TaskQueue {
    public final App app;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "hermes-tasks"));

    public TaskQueue(App app) {
        this.app = app;
    }

    public void post(Runnable task) {
        executor.execute(task);
    }
}
