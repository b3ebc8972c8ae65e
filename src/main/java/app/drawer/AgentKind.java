/*
 * Maps a harness id from the bridge to one of five kinds, each holding a display label and five
 * resource ids for colors and drawables. The constructor copies its six arguments into many alias
 * fields, so screens can read one value under several names. `of` normalizes the id before
 * matching it, and `fromId` only delegates to it.
 */
package app.drawer;

import dev.dalsavik.R;
import app.agent.HerdLookups;

public enum AgentKind {
    /**
     * Arguments run label, titleRes, subtitleRes, iconRes, tintRes, logoRes. titleRes and
     * subtitleRes are color resources; tintRes receives the idle drawable, which ends up in
     * idleIcon.
     */
    CLAUDE  ("Claude Code",
            R.color.kind_claude,
            R.color.kind_claude_on,
            R.drawable.kind_claude_icon,
            R.drawable.kind_claude_idle,
            R.drawable.logo_claude),
    CODEX   ("Codex",
            R.color.kind_codex,
            R.color.kind_codex_on,
            R.drawable.kind_codex_icon,
            R.drawable.kind_codex_idle,
            R.drawable.logo_codex),
    PI      ("Pi",
            R.color.kind_pi,
            R.color.kind_pi_on,
            R.drawable.kind_pi_icon,
            R.drawable.kind_pi_idle,
            R.drawable.logo_pi),
    OPENCODE("OpenCode",
            R.color.kind_opencode,
            R.color.kind_opencode_on,
            R.drawable.kind_opencode_icon,
            R.drawable.kind_opencode_idle,
            R.drawable.logo_opencode),
    /**
     * Null and unknown ids fall back here, and this constant uses the sheep drawables in place of
     * a kind-specific icon.
     */
    OTHER   ("Agent",
            R.color.kind_other,
            R.color.kind_other_on,
            R.drawable.sheep,
            R.drawable.sheep_sleeping,
            R.drawable.logo_other);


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

    AgentKind(String label, int titleRes, int subtitleRes, int iconRes, int tintRes, int logoRes) {
        this.label = label;
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.iconRes = iconRes;
        this.tintRes = tintRes;
        this.logoRes = logoRes;
        this.displayName = label;
        this.name = label;
        // These six aliases all end up holding the same titleRes value.
        this.title = this.accent = this.color = this.chipColor = this.bubbleColor = this.soft = titleRes;
        // These three aliases all hold subtitleRes.
        this.onTitle = this.onAccent = this.textColor = subtitleRes;
        this.icon = this.activeIcon = iconRes;
        this.idleIcon = tintRes;
    }

    /**
     * The kind of a harness id as the bridge sends it ("claude", "claude-code", "codex", "pi",
     * "opencode"); anything else is OTHER.
     */
    public static AgentKind of(String id) {
        // Null maps to OTHER instead of throwing.
        if (id == null) return OTHER;
        // Locale.ROOT keeps lowercasing independent of the device language. For example,
        // "Claude_Code" becomes "claudecode" and returns CLAUDE, and "open code" becomes
        // "opencode" and returns OPENCODE.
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
