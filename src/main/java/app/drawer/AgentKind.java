package app.drawer;

import app.agent.HerdLookups;

/**
 * Each kind has a label and five resource ids. agentIcon reads titleRes as the tile color and
 * subtitleRes as the logo tint, so both must be color resources; logoRes is the image.
 */
public enum AgentKind {
    CLAUDE  ("Claude Code",
            2130771981,
            2130771982,
            2130837555,
            2130837556,
            2130837548),
    CODEX   ("Codex",
            2130771983,
            2130771984,
            2130837557,
            2130837558,
            2130837549),
    PI      ("Pi",
            2130771989,
            2130771990,
            2130837561,
            2130837562,
            2130837551),
    OPENCODE("OpenCode",
            2130771985,
            2130771986,
            2130837559,
            2130837560,
            2130837550),
    OTHER   ("Agent",
            2130771987,
            2130771988,
            2130837563,
            2130837564,
            2130837509);


    public static final HerdLookups companion = new HerdLookups();
    public final String label;
    public final int titleRes;
    public final int subtitleRes;
    public final int iconRes;
    public final int tintRes;
    public final int logoRes;
    /** Names the screens use for the same resources and label. */
    public final String displayName;
    public final String name;
    public final int title, accent, color, chipColor, bubbleColor, soft;
    public final int onTitle, onAccent, textColor;
    public final int icon, activeIcon, idleIcon;

    AgentKind(String str, int i, int i2, int i3, int i4, int i5) {
        this.label = str;
        this.titleRes = i;
        this.subtitleRes = i2;
        this.iconRes = i3;
        this.tintRes = i4;
        this.logoRes = i5;
        this.displayName = str;
        this.name = str;
        this.title = this.accent = this.color = this.chipColor = this.bubbleColor = this.soft = i;
        this.onTitle = this.onAccent = this.textColor = i2;
        this.icon = this.activeIcon = i3;
        this.idleIcon = i4;
    }

    /**
     * The kind of a harness id as the bridge sends it ("claude", "claude-code", "codex", "pi",
     * "opencode"); anything else is OTHER.
     */
    public static AgentKind of(String id) {
        if (id == null) return OTHER;
        String key = id.toLowerCase(java.util.Locale.ROOT).replace("-", "").replace("_", "").replace(" ", "");
        switch (key) {
            case "claude":
            case "claudecode":
                return CLAUDE;
            case "codex":
                return CODEX;
            case "pi":
                return PI;
            case "opencode":
                return OPENCODE;
            default:
                return OTHER;
        }
    }

    /** The same as {@link #of}. */
    public static AgentKind fromId(String id) {
        return of(id);
    }

}
