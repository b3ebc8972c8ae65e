package o0;

import java.io.Closeable;

import okio.Buffer;
import okio.Timeout;

/**
 * Extends Closeable, so whoever opens a source must close it.
 */
public interface Source extends Closeable {
    Timeout timeout();
    long read(Buffer sink, long byteCount);
}
