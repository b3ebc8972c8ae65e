package app.drawer;

import app.agent.AgentCompanion;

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


    public static final AgentCompanion companion = new AgentCompanion();
    public final String label;
    public final int titleRes;
    public final int subtitleRes;
    public final int iconRes;
    public final int tintRes;
    public final int logoRes;

    AgentKind(String str, int i, int i2, int i3, int i4, int i5) {
        this.label = str;
        this.titleRes = i;
        this.subtitleRes = i2;
        this.iconRes = i3;
        this.tintRes = i4;
        this.logoRes = i5;
    }

}
