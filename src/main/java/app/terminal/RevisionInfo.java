package app.terminal;

import java.util.List;

/**
 * The uncommitted changes of a session's repository as the bridge reports them: the repository,
 * its base commit, the fingerprint of exactly this revision (what a review acknowledges) and the
 * changed files.
 */
public final class RevisionInfo {
    public final String repo;
    /** Same as {@link #repo}: the repository's name. */
    public final String repoName;
    /** Same as {@link #repoName}, for the branch line. */
    public final String branch;
    public final String repoId;
    /** Base commit, or null when the bridge has none. */
    public final String base;
    /** Same as {@link #base}. */
    public final String baseRevision;
    /** Fingerprint of this revision. */
    public final String revision;
    public final java.util.ArrayList<FileChange> files;

    @SuppressWarnings("unchecked")
    public RevisionInfo(String repoName, String repoId, String base, String revision, List files) {
        this.repo = repoName;
        this.repoName = repoName;
        this.branch = repoName;
        this.repoId = repoId;
        this.base = base;
        this.baseRevision = base;
        this.revision = revision;
        this.files = files instanceof java.util.ArrayList ? (java.util.ArrayList<FileChange>) files : new java.util.ArrayList<>(files);
    }
}
