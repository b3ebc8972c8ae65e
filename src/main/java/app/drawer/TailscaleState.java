package app.drawer;

/** Tailscale on this device, as the setup network step shows it. */
public enum TailscaleState {
    MISSING,
    INSTALLED,
    CONNECTED
}
