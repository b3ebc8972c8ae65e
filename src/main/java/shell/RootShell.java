package shell;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import android.util.Log;

import app.actions.TwoArgTask;
import app.chat.RootCommandTask;

import kotlin.Pair;
import kotlin.ResultKt;

import system.ResultConverter;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands through the device's `su` binary.
 */
public final class RootShell {
    /** Set once a `su` command has exited with 0. */
    public static volatile boolean hasRoot = false;
    /**
     * A cached pool gives each async command its own thread, so one su call waiting on a grant
     * prompt doesn't delay the others.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public static final RootShell INSTANCE = new RootShell();

    /**
     * Run [cmd] via `su -c`. Blocks until completion (with a timeout to
     * prevent deadlocks). Returns the exit code, or -1 on error/timeout.
     */
    public static int runRootExitCode(String cmd, long timeoutMs) {
        Intrinsics.checkNotNullParameter(cmd, "cmd");
        // Output isn't captured here; only the exit code is used.
        Pair<Integer, String> result = runRootCommand(cmd, timeoutMs, false);
        return result.getFirst().intValue();
    }

    /**
     * Fire a root command on the pool with an 8 s timeout. Bit 4 of [flags]
     * drops the callback.
     */
    public static void runAsync(final String command, final ResultConverter result, int flags) {
        // With the 4 flag set the command still runs, but its result is discarded.
        ResultConverter callback = (flags & 4) != 0 ? null : result;
        RootCommandTask task = new RootCommandTask(command, 8000L, callback);
        executor.execute(task);
    }

    /** Returns the exit code (-1 on error/timeout) and, if [capture], the command's output. */
    public static Pair<Integer, String> runRootCommand(String command, long timeout, boolean capture) {
        Process process = null;
        try {
            // stderr is merged into stdout so the single drain thread reads both streams.
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream output;
            if (capture) {
                output = new ByteArrayOutputStream();
            } else {
                output = null;
            }
            Thread drain = new Thread(new TwoArgTask(17, process, output));
            // Daemon, so a drain still blocked reading never keeps the process alive.
            drain.setDaemon(true);
            drain.start();
            // On timeout the process is killed and -1 returned; hasRoot is left as it was.
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                Log.w("dalsavik", "su timed out after " + timeout + "ms (grant prompt unanswered?): " + command);
                process.destroyForcibly();
                return new Pair<>(Integer.valueOf(-1), null);
            }
            // Waits at most 500 ms for the drain to finish; slower output may come back cut short.
            drain.join(500L);
            int exit = process.exitValue();
            if (exit == 0) {
                // Only ever set to true here, never cleared.
                hasRoot = true;
            }
            Pair<Integer, String> result = new Pair<>(Integer.valueOf(exit), output != null ? output.toString(Charsets.UTF_8.name()) : null);
            return result;
        } catch (Throwable th) {
            Log.w("dalsavik", "su failed: " + command, th);
            return new Pair<>(Integer.valueOf(-1), null);
        } finally {
            // Runs after a normal exit too; it only makes sure no process is left behind.
            if (process != null) {
                 try {
                     process.destroy();
                 } catch (Throwable th2) {
                     ResultKt.createFailure(th2);
                 }
            }
        }
    }
}
