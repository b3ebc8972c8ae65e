/*
 * A single click listener whose action number picks what a click does to the stored target. It can
 * flush brightness and sleep the screen, dismiss a briefing, take a photo, move a design preview
 * forward one page, run a dispatch action, deactivate and refresh a terminal, or hide a tip. Both
 * fields are set once in the constructor and read on each click, so one class can serve many
 * buttons.
 */
package app.actions;

import android.view.View;

import app.actions.FailureHandler;
import app.ui.BaseActivity;
import dev.dalsavik.QuickControlsActivity;
import dev.dalsavik.herdr.ui.BriefingActivity;
import dev.dalsavik.herdr.ui.CameraActivity;
import dev.dalsavik.herdr.ui.DesignPreviewActivity;
import dev.dalsavik.herdr.ui.TerminalActivity;
import system.WakeLockController;

/**
 * target must match action (0 QuickControlsActivity, 1 BriefingActivity, 2 CameraActivity, 3
 * DesignPreviewActivity, 4 DispatchAction, 5 TerminalActivity, others BaseActivity), or the
 * cast throws.
 */
public final class ClickAction implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object target = this.target;
        switch (this.action) {
            case 0:
                QuickControlsActivity quickControlsActivity = (QuickControlsActivity) target;
                // Brightness is flushed before the sleep request, so the last setting is applied
                // before the screen goes off.
                quickControlsActivity.flushBrightness();
                WakeLockController wakeLock = quickControlsActivity.getApp().getScreen();
                // A FailureHandler of kind 16 wraps the same controller and is passed to its
                // sleepScreen function.
                FailureHandler failureHandler = new FailureHandler(16, wakeLock);
                wakeLock.sleepScreen.invoke(failureHandler);
                return;
            case 1:
                ((BriefingActivity) target).markDismissed();
                return;
            case 2:
                ((CameraActivity) target).capturePhoto();
                return;
            case 3:
                DesignPreviewActivity designPreviewActivity = (DesignPreviewActivity) target;
                // No bound is checked here; a click on page 2 simply asks for page 3.
                designPreviewActivity.setPage(designPreviewActivity.page + 1);
                return;
            case 4:
                ((DispatchAction) target).invoke();
                return;
            case 5:
                TerminalActivity terminalActivity = (TerminalActivity) target;
                // active is cleared before refresh, so the refresh sees the terminal as inactive.
                terminalActivity.active = false;
                terminalActivity.refresh();
                return;
            default:
                ((BaseActivity) target).hideTip();
                return;
        }
    }
}
