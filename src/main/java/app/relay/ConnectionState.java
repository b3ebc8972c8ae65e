/*
 * Fixed set of relay connection states, each carrying a display label.
 */
package app.relay;

public enum ConnectionState {
	LIVE("Live"),
	RECONNECTING("Reconnecting"),
	OFFLINE("Offline"),
	UNPAIRED("Not paired");

	public final String label;

	ConnectionState(String label) {
		this.label = label;
	}
}
