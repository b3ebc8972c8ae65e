package app.drawer;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import dev.dalsavik.herdr.ui.AgentActivity;
import dev.dalsavik.herdr.ui.WorkActivity;

/**
 * Tap on a row of the agent screen's "Subagents & tasks": opens the lead's work, toggled by the
 * row's kind: a child (subagent) row opens the subagents, any other row the background tasks
 * ({@code herdr.tasks}).
 */
public final class ToggleClickListener implements View.OnClickListener {
    private final AgentActivity activity;
    private final LinearLayout row;
    private final boolean isChild;

    public ToggleClickListener(AgentActivity activity, LinearLayout row, boolean isChild) {
        this.activity = activity;
        this.row = row;
        this.isChild = isChild;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, WorkActivity.class)
                .putExtra(HerdrActivity.EXTRA_SESSION, activity.getSessionId()).putExtra("herdr.tasks", !isChild));
    }
}
