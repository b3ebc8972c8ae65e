package app.terminal;

/** One changed file of a revision: status (added, modified, deleted, renamed) and line counts. */
public final class FileChange {
    public final String id;
    public final String path;
    /** The path before a rename, or null. */
    public final String oldPath;
    public final String status;
    public final int additions;
    public final int deletions;
    /** "text" or "binary". */
    public final String kind;

    public FileChange(String id, String path, String oldPath, String status, int additions, int deletions, String kind) {
        this.id = id;
        this.path = path;
        this.oldPath = oldPath;
        this.status = status;
        this.additions = additions;
        this.deletions = deletions;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "FileChange(path=" + path + ", status=" + status + ", +" + additions + " -" + deletions + ")";
    }
}
