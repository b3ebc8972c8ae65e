/*
 * Maps each menu button kind to one step on the MenuActivity. Most kinds start a screen with an
 * explicit Intent, one closes the menu, and one hands the launcher choice to the system. invoke
 * returns Unit for every kind except the one that builds a ViewFactory.
 */
package app.drawer;

import android.content.Intent;

import dev.dalsavik.herdr.ui.BriefingActivity;
import dev.dalsavik.herdr.ui.DelegateActivity;
import dev.dalsavik.herdr.ui.HerdActivityFeed;
import dev.dalsavik.herdr.ui.HerdListActivity;
import dev.dalsavik.herdr.ui.MenuActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The herd menu's actions: 0 settings, 1 the R1's home screen (other apps), 2 close the menu,
 * 3 build the view kit, 4 inbox, 5 briefing, 6 all agents, 7 new task, 8 quick controls.
 */
public final class MenuAction implements Function0<Object> {
    private final MenuActivity activity;
    private final int kind;

    public MenuAction(MenuActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, dev.dalsavik.SettingsActivity.class));
                break;
            case 1:
                // An implicit HOME intent wrapped in a chooser, so the user picks a launcher from
                // a list. NEW_TASK starts it in a new task rather than on top of the menu.
                Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(home, "Home"));
                break;
            case 2:
                // Ends only the menu activity, which brings back the screen below it in the task.
                activity.finish();
                break;
            case 3:
                return new ViewFactory(activity);
            case 4:
                activity.startActivity(new Intent(activity, HerdActivityFeed.class));
                break;
            case 5:
                activity.startActivity(new Intent(activity, BriefingActivity.class));
                break;
            case 6:
                activity.startActivity(new Intent(activity, HerdListActivity.class));
                break;
            case 7:
                activity.startActivity(new Intent(activity, DelegateActivity.class));
                break;
            // Kind 8 and any number not listed above both open quick controls.
            default:
                activity.startActivity(new Intent(activity, dev.dalsavik.QuickControlsActivity.class));
                break;
        }
        return Unit.INSTANCE;
    }
}
