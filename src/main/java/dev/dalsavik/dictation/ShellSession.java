package dev.dalsavik.dictation;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.os.Handler;
import android.os.Looper;

import app.actions.AppAction;
import app.actions.PttAction;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class ShellSession {
    /**
     * Volatile so that writes from one thread are seen by the reader thread.
     */
    public volatile boolean closed;

    public final PttAction listener;

    public final Handler mainHandler;

    public volatile Process process;

    public volatile boolean reading;

    public Thread readerThread;

    public final AppAction uiUpdater;

    public ShellSession(AppAction uiUpdater, PttAction listener) {
        this.uiUpdater = uiUpdater;
        this.listener = listener;
        // Always bound to the main looper, whichever thread builds the session.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // Reads one newline-terminated line of at most 64 characters; null on end of stream or overlong line.
    public static String readLine(BufferedInputStream bufferedInputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() <= 64) {
            int read = bufferedInputStream.read();
            if (read < 0) {
                return null;
            }
            // Byte 10 is '\n'. Trimming drops a trailing '\r' and surrounding spaces.
            if (read == 10) {
                String line = sb.toString();
                Intrinsics.checkNotNullExpressionValue(line, "toString(...)");
                CharSequence trim = StringsKt.trim(line);
                return trim.toString();
            }
            // Each byte becomes one char, so multi-byte UTF-8 is not decoded.
            sb.append((char)read);
        }
        // After 65 characters with no newline, the rest of that line stays unread in the stream.
        return null;
    }

    /**
     * Starts the reader: runs {@code getevent -ql} as root (input devices are root's) and turns
     * key lines ("EV_KEY KEY_x DOWN/UP") of keys other than power and volume into presses and
     * releases, posted to the main thread.
     */
    public synchronized void start() {
        if (readerThread != null || closed) {
            return;
        }
        readerThread = new Thread(this::readLoop, "ptt-shell");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void readLoop() {
        try {
            process = new ProcessBuilder("su", "-c", "getevent -ql").redirectErrorStream(true).start();
            reading = true;
            BufferedInputStream in = new BufferedInputStream(process.getInputStream());
            while (!closed) {
                String line = readLine(in);
                if (line == null) {
                    if (!process.isAlive()) {
                        break;
                    }
                    continue;
                }
                Boolean down = parseKey(line);
                if (down != null) {
                    mainHandler.post(() -> listener.invoke(down));
                }
            }
        } catch (IOException e) {
            // No shell access to input events: push-to-talk then only works from the screen.
        } finally {
            reading = false;
        }
    }

    /** True for a key press line, false for a release, null for anything else. */
    public static Boolean parseKey(String line) {
        if (!line.contains("EV_KEY") || line.contains("KEY_POWER") || line.contains("KEY_VOLUME")) {
            return null;
        }
        if (line.endsWith("DOWN")) {
            return Boolean.TRUE;
        }
        if (line.endsWith("UP")) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Stops the reader and its process. */
    public void close() {
        closed = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }
}
