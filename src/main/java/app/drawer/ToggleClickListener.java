package app.drawer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import dev.dalsavik.herdr.ui.AgentActivity;

/**
 * Tap on a row of the agent screen's "Subagents & tasks": shows the row's whole label (a
 * subagent's description or a task's command), or folds it back to two lines. While unfolded the
 * row is announced as "Subagent: ..." or "Task: ...".
 */
public final class ToggleClickListener implements View.OnClickListener {
    private final AgentActivity activity;
    private final LinearLayout row;
    private final boolean isChild;
    private boolean expanded;

    public ToggleClickListener(AgentActivity activity, LinearLayout row, boolean isChild) {
        this.activity = activity;
        this.row = row;
        this.isChild = isChild;
    }

    @Override
    public void onClick(View view) {
        // Children: status, label, owner. The label is the second one.
        if (row.getChildCount() < 2 || !(row.getChildAt(1) instanceof TextView)) return;
        TextView label = (TextView) row.getChildAt(1);
        expanded = !expanded;
        label.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
        row.setActivated(expanded);
        row.setContentDescription(expanded ? (isChild ? "Subagent: " : "Task: ") + label.getText() : null);
    }
}
