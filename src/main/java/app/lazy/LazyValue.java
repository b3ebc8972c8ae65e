package app.lazy;

import kotlin.jvm.functions.Function0;

/** A value built on first use by its initializer (main-thread use, so not synchronized). */
public final class LazyValue {
    private Function0<?> initializer;
    private Object value;

    public LazyValue(Function0<?> initializer) {
        this.initializer = initializer;
    }

    public Object getValue() {
        if (initializer != null) {
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }

    public boolean isInitialized() {
        return initializer == null;
    }
}
