package device;

/**
 * The target of one push-to-talk press (kind 9): the input screen that had focus when the press
 * began, or null when the text goes to a new turn.
 */
public final class DeviceCredentials {
    public final int kind;
    public final Object service;

    public DeviceCredentials(int kind, Object service) {
        this.kind = kind;
        this.service = service;
    }
}
