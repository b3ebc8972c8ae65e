package app.chat;

import kotlin.jvm.functions.Function1;

import shell.RootShell;

/**
 * One root command run off the caller's thread (by {@code RootShell.runAsync}): it runs
 * {@code command} with {@code timeoutMs} and hands the exit code (-1 on error or timeout) to
 * {@code callback}, when there is one.
 */
public final class RootCommandTask implements Runnable {
    public final String command;
    public final long timeoutMs;
    public final Function1 callback;

    public RootCommandTask(String command, long timeoutMs, Function1 callback) {
        this.command = command;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }

    @Override
    public void run() {
        int exit = RootShell.runRootExitCode(command, timeoutMs);
        if (callback != null) {
            callback.invoke(Integer.valueOf(exit));
        }
    }
}
