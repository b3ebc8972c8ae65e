package app.drawer;

import android.os.SystemClock;

import app.vt.Snapshot;
import dev.dalsavik.herdr.vt.GhosttyVt;

import java.util.Arrays;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

/**
 * Measures terminal parse throughput and snapshot time. Returns the snapshot together with a
 * formatted summary line.
 */
public final class VtBenchmarkCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        return ((VtBenchmarkCoroutine) create(scope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        GhosttyVt ghosttyVt = new GhosttyVt();
        long handle = GhosttyVt.createTerminal();
        // A handle of 0 means creation failed. Nothing needs closing yet, so this throws before
        // the try.
        if (handle == 0) {
            throw new IllegalStateException("libghostty-vt could not create a terminal");
        }
        ghosttyVt.handle = handle;
        Pair result;
        try {
            byte[] bytes = "\u001b[32m✓\u001b[0m \u001b[1mtests/auth.test.ts\u001b[0m \u001b[38;5;244m(12 tests)\u001b[0m \u001b[38;2;255;79;18m84ms\u001b[0m\r\n".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // Holds 256 copies of the line, so each feed call passes a large buffer.
            byte[] repeated = new byte[bytes.length * 256];
            // 256 back-to-back copies of the sample line
            for (int i = 0; i < 256; i++) {
                System.arraycopy(bytes, 0, repeated, i * bytes.length, bytes.length);
            }
            long jElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            int i2 = 0;
            // Feeds whole buffers until at least 1,000,000 bytes have gone in, so i2 overshoots
            // unless the buffer size divides evenly. For example, a 300-byte buffer stops at
            // 1,000,200.
            while (i2 < 1000000) {
                GhosttyVt.feed(ghosttyVt, repeated);
                i2 += repeated.length;
            }
            // Elapsed nanoseconds converted to milliseconds.
            double d = (SystemClock.elapsedRealtimeNanos() - jElapsedRealtimeNanos) / 1000000.0d;
            byte[] bytes2 = "\u001b[2J\u001b[H\u001b[38;5;214m\u256d\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256e\u001b[0m\r\n\u001b[38;5;214m\u2502\u001b[0m \u001b[1mWhich migration strategy should I use?\u001b[0m       \u001b[38;5;214m\u2502\u001b[0m\r\n\u001b[38;5;214m\u2502\u001b[0m                                              \u001b[38;5;214m\u2502\u001b[0m\r\n\u001b[38;5;214m\u2502\u001b[0m \u001b[7m\u276f 1. Incremental migration \u001b[0m                  \u001b[38;5;214m\u2502\u001b[0m\r\n\u001b[38;5;214m\u2502\u001b[0m   2. Full replacement                        \u001b[38;5;214m\u2502\u001b[0m\r\n\u001b[38;5;214m\u2570\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u256f\u001b[0m\r\n\r\n\u001b[31m FAIL \u001b[0m src/user.test.ts \u001b[2m(1)\u001b[0m\r\n   \u001b[31m\u00d7\u001b[0m should create user \u001b[3m(32ms)\u001b[0m\r\n     \u001b[4mAssertionError\u001b[0m: expected \u001b[38;2;75;227;138m200\u001b[0m to be \u001b[38;2;255;92;122m201\u001b[0m\r\n\r\n\u001b[16;1H\u001b[48;5;236m\u001b[38;5;250m esc to interrupt \u00b7 ctrl+t todos            \u001b[0m\u001b[18;3H> ".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            // Only the snapshot is timed. This screen is fed before the clock starts.
            GhosttyVt.feed(ghosttyVt, bytes2);
            long jElapsedRealtimeNanos2 = SystemClock.elapsedRealtimeNanos();
            long liveHandle = ghosttyVt.handle;
            // A zero handle is treated as closed.
            if (liveHandle == 0) {
                throw new IllegalStateException("closed");
            }
            int[] cells = GhosttyVt.snapshot(liveHandle);
            if (cells == null) {
                throw new IllegalStateException("snapshot failed");
            }
            Snapshot snapshot = new Snapshot(cells);
            double dElapsedRealtimeNanos2 = (SystemClock.elapsedRealtimeNanos() - jElapsedRealtimeNanos2) / 1000000.0d;
            StringBuilder sb = new StringBuilder("parse ");
            // i2 / 1024 gives KiB. i2 / 1000.0 / d is kilobytes per millisecond, which equals
            // MB/s, e.g. 1,000,200 bytes in 50 ms gives 20.0.
            sb.append(i2 / 1024);
            sb.append(" KB: %.0f ms (%.1f MB/s) · snapshot %dx%d: %.2f ms");
            // The 48x18 size is fixed in the text, not read from the snapshot.
            result = new Pair(snapshot, String.format(sb.toString(), Arrays.copyOf(new Object[]{new Double(d), new Double((i2 / 1000.0d) / d), new Integer(48), new Integer(18), new Double(dElapsedRealtimeNanos2)}, 5)));
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // closes the terminal, keeping th as the primary failure
                CloseableKt.closeFinally(ghosttyVt, th);
            }
        }
        // The normal path closes here. The failure path closes in finally and rethrows, so close
        // runs once either way.
        ghosttyVt.close();
        return result;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new VtBenchmarkCoroutine(2, continuation);
    }

    public VtBenchmarkCoroutine(int i, Continuation continuation) {
        super(i, continuation);
    }
}
