package app.drawer;

import app.terminal.DiffDetail;
import app.terminal.FileChange;
import app.terminal.RevisionInfo;
import dev.dalsavik.herdr.ui.ChangesActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Results of the changes page's bridge reads, on the main thread: 0 a file diff (or its error),
 * 1 the revision (or its error). A revision that differs from the one on screen marks the earlier
 * review as stale; a file named by the screen's extra opens once the revision is in.
 */
public final class ChangesReadResult implements Function1<Object, Unit> {
    private final ChangesActivity activity;
    private final int kind;

    public ChangesReadResult(ChangesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object result) {
        if (result instanceof Throwable) {
            activity.errorMessage = ChangesActivity.errorMessageFor((Throwable) result);
        } else if (kind == 0) {
            activity.errorMessage = null;
            activity.fileDetail = (DiffDetail) result;
            activity.hunkIndex = 0;
        } else {
            RevisionInfo fresh = (RevisionInfo) result;
            RevisionInfo old = activity.revision;
            activity.errorMessage = null;
            activity.revisionChanged = old != null && !old.revision.equals(fresh.revision);
            activity.revision = fresh;
            String wanted = activity.getIntent().getStringExtra("herdr.changes.file");
            if (wanted != null && activity.fileDetail == null) {
                activity.getIntent().removeExtra("herdr.changes.file");
                for (FileChange file : fresh.files) {
                    if (wanted.equals(file.path)) {
                        activity.submitFileFeedback(file);
                        break;
                    }
                }
            }
        }
        activity.redraw();
        return Unit.INSTANCE;
    }
}
