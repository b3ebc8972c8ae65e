package app.actions;

import dev.dalsavik.HomeActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Actions of the Home menu sheet: kind 3 closes the menu, kind 4 starts a new chat (the menu is
 * closed first by the DispatchAction that wraps it).
 */
public final class HomeMenuClick implements Function0 {
    public final HomeActivity activity;
    public final int kind;

    public HomeMenuClick(HomeActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 4:
                this.activity.getApp().getTurns().startNewChat();
                break;
            default:
                this.activity.hideMenu();
        }
        return Unit.INSTANCE;
    }
}
