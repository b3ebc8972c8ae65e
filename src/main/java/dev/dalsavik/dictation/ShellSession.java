package dev.dalsavik.dictation;

import M.Intrinsics;

import Q.StringsKt;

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

    public final AppAction settings;

    public ShellSession(AppAction appAction, PttAction pttAction) {
        this.settings = appAction;
        this.listener = pttAction;
        // Always bound to the main looper, whichever thread builds the session.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // Reads one newline-terminated line of at most 64 characters; null on end of stream or overlong line.
    public static String readLine(BufferedInputStream bufferedInputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 64) {
            int read = bufferedInputStream.read();
            if (read < 0) {
                return null;
            }
            // Byte 10 is '\n'. Trimming drops a trailing '\r' and surrounding spaces.
            if (read == 10) {
                String sb2 = sb.toString();
                Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
                CharSequence trim = StringsKt.trim(sb2);
                return trim.toString();
            }
            // Each byte becomes one char, so multi-byte UTF-8 is not decoded.
            sb.append((char)read);
        }
        // After 64 characters with no newline, the rest of that line stays unread in the stream.
        return null;
    }
}
