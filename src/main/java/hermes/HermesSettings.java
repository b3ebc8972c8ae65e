package hermes;

import dev.dalsavik.App;

/** The text relay as App builds it. */
public final class HermesSettings extends HermesBridge {
    public final App app;

    public HermesSettings(App app) {
        this.app = app;
    }
}
