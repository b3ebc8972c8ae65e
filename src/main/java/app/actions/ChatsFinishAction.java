/*
 * Closes the chats screen. Kind 0 just finishes it. Any other kind first has the app's turns start
 * a new chat and then finishes, so leaving the list opens a fresh conversation.
 */
package app.actions;

import dev.dalsavik.App;
import dev.dalsavik.ChatsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ChatsFinishAction implements Function0 {
    // Selects which action this instance performs.
    public final int kind;
    public final ChatsActivity activity;

    public ChatsFinishAction(ChatsActivity chatsActivity, int kind) {
        this.kind = kind;
        this.activity = chatsActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        ChatsActivity chatsActivity = this.activity;
        switch (this.kind) {
            case 0:
                chatsActivity.finish();
                return unit;
            default:
                App app = chatsActivity.getApp();
                app.getTurns().startNewChat();
                chatsActivity.finish();
                return unit;
        }
    }
}
