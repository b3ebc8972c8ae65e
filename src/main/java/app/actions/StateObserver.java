/*
 * Reacts to values from several state flows. kind decides both the type of each value and which
 * activity it redraws: status strings for ChatsActivity, a number for QuickControlsActivity, a
 * HermesRunState for HermesActivity, a string for SharedChatActivity and a status string for
 * WorkspaceActivity. The workspace branch also moves between the restricted screen and the normal
 * screens as access changes, and it redraws list screens while keeping their scroll position. emit
 * returns Unit without suspending in every branch.
 */
package app.actions;

import android.view.View;
import android.widget.TextView;

import app.chat.ChatSnapshot;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowCollector;
import app.sync.ScrollRestore;
import app.ui.BaseActivity;
import dev.dalsavik.ChatsActivity;
import dev.dalsavik.QuickControlsActivity;
import dev.dalsavik.hermes.HermesActivity;
import dev.dalsavik.workspace.SharedChatActivity;
import dev.dalsavik.workspace.WorkspaceActivity;
import hermes.HermesRunState;


public final class StateObserver implements FlowCollector {
    public final BaseActivity target;
    public final int kind;


    public StateObserver(BaseActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        BaseActivity baseActivity = this.target;
        switch (this.kind) {
            case 0:
                // While the status reads "Syncing…" the list is left alone; any other status
                // repopulates it from the latest history snapshot value, not from the emitted
                // string.
                if (!Intrinsics.areEqual((String) obj, "Syncing…")) {
                    ChatsActivity chatsActivity = (ChatsActivity) baseActivity;
                    chatsActivity.populateChats(chatsActivity.getApp().getHistory().snapshots.getValue());
                }
                return unit;
            // The emitted number is read but unused; any emission just triggers a full refresh.
            case 1:
                ((Number) obj).intValue();
                ((QuickControlsActivity) baseActivity).refresh();
                return unit;
            case 2:
                HermesRunState hermesRunState = (HermesRunState) obj;
                ((HermesActivity) baseActivity).renderTasks(hermesRunState);
                return unit;
            case 3:
                // render takes no argument, so the string only signals that something changed.
                String str = (String) obj;
                ((SharedChatActivity) baseActivity).render();
                return unit;
            default:
                String status = (String) obj;
                WorkspaceActivity workspaceActivity = (WorkspaceActivity) baseActivity;
                TextView textView = workspaceActivity.statusView;
                // statusView may be null; then only the screen checks below run.
                if (textView != null) {
                    textView.setText(status);
                }
                // isLocked and isAllowed are checked separately: a restricted R1 that is not locked
                // (revoked) stays on the restricted screen but is not sent there.
                if (workspaceActivity.services().isLocked() && !Intrinsics.areEqual(workspaceActivity.currentScreen, "restricted")) {
                    // Checking currentScreen first keeps each status emission from showing the
                    // restricted screen again.
                    workspaceActivity.showRestricted();
                } else if (workspaceActivity.services().isAllowed() && Intrinsics.areEqual(workspaceActivity.currentScreen, "restricted")) {
                    // Leaving the restricted screen goes through handleIntent rather than a fixed
                    // screen.
                    workspaceActivity.handleIntent();
                } else if (workspaceActivity.services().isAllowed() && !Intrinsics.areEqual(status, "Syncing…") && kotlin.collections.SetsKt.setOf(new String[]{"index", "notes", "prompts"}).contains(workspaceActivity.currentScreen)) {
                    // Re-render the current list screen and restore its scroll position afterwards.
                    View view = workspaceActivity.scrollView;
                    // The scroll offset is saved before the redraw and falls back to 0 when there
                    // is no scroll view.
                    int scrollY = view != null ? view.getScrollY() : 0;
                    String screen = workspaceActivity.currentScreen;
                    // The string switch compares hash codes first and then confirms with equals,
                    // so a hash collision cannot pick the wrong screen; the three names match the
                    // set checked above.
                    int hashCode = screen.hashCode();
                    if (hashCode != -309210225) {
                        if (hashCode != 100346066) {
                            if (hashCode == 105008833 && screen.equals("notes")) {
                                workspaceActivity.showNotes();
                            }
                        } else if (screen.equals("index")) {
                            workspaceActivity.showIndex();
                        }
                    } else if (screen.equals("prompts")) {
                        workspaceActivity.showPrompts();
                    }
                    // scrollView is read again after the redraw, and the restore is posted to the
                    // view's queue so it runs after this method returns and the new content is in
                    // place.
                    View view2 = workspaceActivity.scrollView;
                    if (view2 != null) {
                        view2.post(new ScrollRestore(workspaceActivity, scrollY, 0));
                    }
                }
                return unit;
        }
    }

}
