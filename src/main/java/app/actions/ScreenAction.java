package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import dev.dalsavik.herdr.ui.FilesActivity;

/**
 * Back action of a page header (kind 4: the file browser, which goes up one directory and
 * closes at the repository root).
 */
public final class ScreenAction implements Function0 {
    public final int kind;
    public final Object screen;

    public ScreenAction(int kind, Object screen) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 4:
                ((FilesActivity) this.screen).onBackPressed();
                break;
            default:
                ((android.app.Activity) this.screen).finish();
        }
        return Unit.INSTANCE;
    }
}
