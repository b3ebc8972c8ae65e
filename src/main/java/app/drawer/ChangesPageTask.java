/*
 * The four Object slots change meaning with kind, and invoke casts them back. For kind 0 they are
 * the activity, revision, diff and hunk; for any other kind they are the client, session id, file
 * and revision string. A mismatched set fails with ClassCastException at the casts.
 */
package app.drawer;

import app.relay.SessionClient;
import app.terminal.DiffDetail;
import app.terminal.FileChange;
import app.terminal.Hunk;
import app.terminal.RevisionInfo;
import dev.dalsavik.herdr.ui.ChangesActivity;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/**
 * Two jobs of the changes page: kind 0 asks for feedback on the shown hunk ("Request changes to
 * this hunk"); kind 1 reads one file's diff of the shown revision from the bridge.
 */
public final class ChangesPageTask implements Function0<Object> {
    private final Object owner;
    private final Object first;
    private final Object second;
    private final Object third;
    private final int kind;

    public ChangesPageTask(Object owner, Object first, Object second, Object third, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kind 0 only opens the dialog, passing the diff's file path and the hunk header so the
        // feedback names where it applies.
        if (kind == 0) {
            ChangesActivity activity = (ChangesActivity) owner;
            RevisionInfo revision = (RevisionInfo) first;
            DiffDetail diff = (DiffDetail) second;
            Hunk hunk = (Hunk) third;
            activity.showFeedbackDialog(revision, diff.change.path, hunk.header);
            return Unit.INSTANCE;
        }
        // Any kind other than 0 takes this branch.
        SessionClient client = (SessionClient) owner;
        String sessionId = (String) first;
        FileChange file = (FileChange) second;
        String revision = (String) third;
        return DiffDetail.fromJson(file, client.getJson(
                CollectionsKt.listOf(new String[]{"v1", "sessions", sessionId, "changes", file.id}),
                new Pair("revision", revision)));
    }
}
