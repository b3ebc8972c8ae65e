package app.drawer;

import java.util.List;

/**
 * The sheep persona the herd gives to a working directory: the same folder always gets the same
 * sheep, so the briefing and the alerts can speak of "Dolly" rather than a path. {@link #name} is
 * the sheep's name followed by the folder, e.g. "Dolly api".
 */
public final class SheepPersona {
    private static final List<String> SHEEP = List.of(
            "Dolly", "Shaun", "Timmy", "Bramble", "Clover", "Maple", "Pepper", "Juniper",
            "Biscuit", "Willow", "Hazel", "Nutmeg", "Pickles", "Fern", "Barley", "Sorrel");

    public final String sheep;
    public final String folder;
    public final String name;

    private SheepPersona(String sheep, String folder) {
        this.sheep = sheep;
        this.folder = folder;
        this.name = folder.isEmpty() ? sheep : sheep + " " + folder;
    }

    /** The persona of a directory; a null or empty one gets the first sheep. */
    public static SheepPersona forDirectory(String directory) {
        String path = directory == null ? "" : directory.replaceAll("/+$", "");
        String folder = path.substring(path.lastIndexOf('/') + 1);
        int index = Math.floorMod(path.hashCode(), SHEEP.size());
        return new SheepPersona(SHEEP.get(index), folder);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SheepPersona && ((SheepPersona) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
