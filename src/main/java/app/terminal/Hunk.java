package app.terminal;

import java.util.ArrayList;

/** One hunk of a file diff (also called a change hunk): its "@@ … @@" header and its lines. */
public final class Hunk {
    public final String header;
    public final ArrayList<DiffLine> lines;

    public Hunk(String header, ArrayList<DiffLine> lines) {
        this.header = header;
        this.lines = lines;
    }
}
