/*
 * Holds the suspended state of SharedChatActivity.pollStatus. When the awaited work resumes,
 * invokeSuspend records the delivered value and calls pollStatus again with this same object, so
 * it continues where it stopped.
 */
package app.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import dev.dalsavik.workspace.SharedChatActivity;

public final class SharedChatContinuation extends ContinuationImpl {
    public Object result;
    public SharedChatActivity cachedActivity;
    public int resultFlags;
    public final SharedChatActivity activity;

    public SharedChatContinuation(SharedChatActivity sharedChatActivity, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.activity = sharedChatActivity;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        // Marks the call as resumed before re-entering pollStatus.
        this.resultFlags |= Integer.MIN_VALUE;
        return SharedChatActivity.pollStatus(this.activity, this);
    }
}
