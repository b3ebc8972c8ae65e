package app.terminal;

/**
 * One entry of a repository directory: its name and path from the repository root, whether it is
 * a directory, its git status letter ("?" untracked, "A" added, "D" deleted, "M" modified, "" clean)
 * and whether the bridge withheld it because it may hold secrets.
 */
public final class FileEntry {
    public final String name;
    public final String path;
    public final boolean directory;
    public final String status;
    public final boolean withheld;

    public FileEntry(String name, String path, boolean directory, String status, boolean withheld) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.status = status;
        this.withheld = withheld;
    }
}
