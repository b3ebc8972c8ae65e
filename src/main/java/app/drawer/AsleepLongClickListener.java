package app.drawer;

import android.view.View;

import dev.dalsavik.herdr.ui.AsleepActivity;

public final class AsleepLongClickListener implements View.OnLongClickListener {
    public final AsleepActivity activity;

    public AsleepLongClickListener(AsleepActivity asleepActivity) {
        this.activity = asleepActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.activity.dismissKeyguard();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
