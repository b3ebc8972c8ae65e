package dev.dalsavik.herdr.vt;

import java.io.Closeable;

/**
 * JNI wrapper of libghostty-vt, a terminal emulator core: create a terminal, feed it bytes as a
 * pty would, and read its screen back as packed cells. One instance owns one native terminal
 * ({@link #handle}, 0 when none); {@link #close()} frees it.
 */
public final class GhosttyVt implements Closeable {
    private static volatile Boolean loaded;

    /**
     * A terminal core that takes the native library's place where the library is not installed
     * (on a desktop host, e.g. the stand-in of stubs/vt): the same calls, on its own handles.
     */
    public interface Engine {
        long create(int columns, int rows);

        void feed(long handle, byte[] bytes, int offset, int length);

        int[] snapshot(long handle);

        void free(long handle);
    }

    private static volatile Engine fallback;

    /** Uses engine whenever the native library cannot be loaded. */
    public static void useFallback(Engine engine) {
        fallback = engine;
    }

    /** Native terminal handle; 0 before creation and after close. */
    public long handle;

    /** True when the native library loads or a fallback engine is set. */
    public static boolean isAvailable() {
        return loadNative() || fallback != null;
    }

    /** Loads the native library once; false when it is not installed. */
    private static boolean loadNative() {
        if (loaded == null) {
            synchronized (GhosttyVt.class) {
                if (loaded == null) {
                    boolean ok;
                    try {
                        System.loadLibrary("ghostty-vt");
                        ok = true;
                    } catch (UnsatisfiedLinkError error) {
                        ok = false;
                    }
                    loaded = ok;
                }
            }
        }
        return loaded;
    }

    /** A new 48×18 terminal, or 0 when the library is missing or creation failed. */
    public static long createTerminal() {
        if (loadNative()) return nativeCreate(48, 18);
        Engine engine = fallback;
        return engine != null ? engine.create(48, 18) : 0L;
    }

    /** Feeds output bytes to the terminal of {@code vt}; ignored once it is closed. */
    public static void feed(GhosttyVt vt, byte[] bytes) {
        if (vt.handle == 0) return;
        if (loadNative()) nativeFeed(vt.handle, bytes, 0, bytes.length); else fallback.feed(vt.handle, bytes, 0, bytes.length);
    }

    /**
     * The screen as packed cells, one int per cell in row order (code point in the low 21 bits,
     * style index above), or null when the snapshot failed.
     */
    public static int[] snapshot(long handle) {
        if (handle == 0) return null;
        return loadNative() ? nativeSnapshot(handle) : fallback.snapshot(handle);
    }

    @Override
    public void close() {
        long current = handle;
        handle = 0;
        if (current == 0) return;
        if (loadNative()) nativeFree(current); else fallback.free(current);
    }

    private static native long nativeCreate(int columns, int rows);

    private static native void nativeFeed(long handle, byte[] bytes, int offset, int length);

    private static native int[] nativeSnapshot(long handle);

    private static native void nativeFree(long handle);
}
