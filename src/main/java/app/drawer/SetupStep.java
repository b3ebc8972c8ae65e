package app.drawer;

/** Steps of pairing setup; {@link #getLevel()} is how many of the four progress bars are lit. */
public enum SetupStep {
    WELCOME(1),
    NETWORK(2),
    CONFIRM(3),
    TYPE(3),
    PRACTICE(4);

    private final int level;

    SetupStep(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
