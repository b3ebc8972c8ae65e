package app.chat;

import java.util.concurrent.Future;

/** A save of one conversation scheduled on the store's executor; {@code future} cancels it. */
public final class SaveJob {
    public volatile Future<?> future;
}
