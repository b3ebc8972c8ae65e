/*
 * Holds a draft, thread and message lists, an MMS notice count and reply requests as one value.
 * Its equals, hashCode and toString use all five fields in declaration order, and the constructor
 * stores the lists without copying them.
 */
package sms;

import java.util.List;

public final class MessagesSnapshot {
    public final Draft draft;
    public final List threads;
    public final List messages;
    public final int mmsNotices;
    public final List replyRequests;

    public MessagesSnapshot(Draft draft, List threads, List messages, int mmsNotices, List replyRequests) {
        this.draft = draft;
        this.threads = threads;
        this.messages = messages;
        this.mmsNotices = mmsNotices;
        this.replyRequests = replyRequests;
    }

    /**
     * Two snapshots are equal only when all five fields match. The checks run in field order and
     * stop at the first difference.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MessagesSnapshot)) return false;
        MessagesSnapshot other = (MessagesSnapshot) obj;
        Draft leftDraft = draft;
        Draft rightDraft = other.draft;
        // draft and messages are dereferenced directly here and in hashCode, so both must be
        // non-null. threads and replyRequests go through Intrinsics.areEqual instead.
        if (!leftDraft.equals(rightDraft)) return false;
        List leftThreads = threads;
        List rightThreads = other.threads;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(leftThreads, rightThreads)) return false;
        List leftMessages = messages;
        List rightMessages = other.messages;
        if (!leftMessages.equals(rightMessages)) return false;
        int leftNotices = mmsNotices;
        int rightNotices = other.mmsNotices;
        if (leftNotices != rightNotices) return false;
        List leftRequests = replyRequests;
        List rightRequests = other.replyRequests;
        return kotlin.jvm.internal.Intrinsics.areEqual(leftRequests, rightRequests);
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode on the draft and on all three lists, so unlike equals it also
        // needs threads and replyRequests to be non-null.
        Draft ownDraft = draft;
        int draftHash = ownDraft.hashCode();
        int withDraft = draftHash * 31;
        List ownThreads = threads;
        int threadsHash = ownThreads.hashCode();
        int withThreads = withDraft + threadsHash;
        int scaledThreads = withThreads * 31;
        List ownMessages = messages;
        int messagesHash = ownMessages.hashCode();
        int withMessages = (scaledThreads + messagesHash) * 31;
        // Each step multiplies by 31 and adds the next field's hash, wrapping on overflow. For
        // hashes 1, 0, 0, 2, 0 the result is ((((1*31+0)*31+0)*31+2)*31)+0 = 923583.
        int withNotices = (withMessages + Integer.hashCode(mmsNotices)) * 31;
        List ownRequests = replyRequests;
        int requestsHash = ownRequests.hashCode();
        return withNotices + requestsHash;
    }

    @Override
    public final String toString() {
        Draft ownDraft = draft;
        List ownThreads = threads;
        List ownMessages = messages;
        int notices = mmsNotices;
        List ownRequests = replyRequests;
        // The lists print through their own toString, so a long message list gives long output.
        return "MessagesSnapshot(draft=" + ownDraft + ", threads=" + ownThreads + ", messages=" + ownMessages + ", mmsNotices=" + notices + ", replyRequests=" + ownRequests + (")");
    }
}
