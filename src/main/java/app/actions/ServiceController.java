package app.actions;

/**
 * Callers read state through the is methods and change it through the others.
 */
public interface ServiceController {
    void begin();

    boolean isActive();

    boolean isBusy();

    boolean isConnected();

    boolean isEnabled();

    boolean isPaused();

    void pause();

    void reset();

    void resume();

    void say(String text);

    void showError(String message);

    void stop();
}
