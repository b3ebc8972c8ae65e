/*
 * Immutable value holding a session id, an agent state and a message text, compared and hashed
 * field by field.
 */
package app.relay;

import app.terminal.AgentState;

public final class Notice {
	public final String sessionId;
	public final AgentState state;
	public final String text;

	public Notice(String sessionId, AgentState state, String text) {
		this.sessionId = sessionId;
		this.state = state;
		this.text = text;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Notice)) {
			return false;
		}
		Notice other = (Notice) o;
		// Session id and text compare null-safely, while state compares by identity, which
		// suffices for enum constants.
		if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sessionId, other.sessionId)) {
			return false;
		}
		if (state != other.state) {
			return false;
		}
		if (!kotlin.jvm.internal.Intrinsics.areEqual(text, other.text)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// hashCode dereferences all three fields, so they must be non-null; with field hashes a,
		// b, c the result is 961·a + 31·b + c.
		int result = sessionId.hashCode() * 31;
		int withState = (state.hashCode() + result) * 31;
		return text.hashCode() + withState;
	}

	@Override
	public final String toString() {
		return new StringBuilder("Notice(sessionId=").append(sessionId).append(", state=").append(state).append(", text=")
				.append(text).append(")").toString();
	}
}
