/*
 * A Runnable for MessagesActivity. Kind 0 always reloads, and any other kind refreshes only while
 * pendingRefresh is set.
 */
package sms;

import dev.dalsavik.messages.MessagesActivity;

public final class ActivityRefreshTask implements Runnable {
    public final MessagesActivity activity;
    public final int kind;

    public ActivityRefreshTask(MessagesActivity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    @Override
    public final void run() {
        MessagesActivity current = activity;
        switch (kind) {
            case 0: {
                current.reload();
                return;
            }
            default: {
                // pendingRefresh is read when the task runs, not when it is posted, so a flag
                // cleared in the meantime skips the refresh.
                if (current.pendingRefresh) current.refresh();
                return;
            }
        }
    }
}
