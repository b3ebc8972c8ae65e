/*
 * Immutable value holding a pairing address, code, scope list and optional expiry, with field-wise
 * equality and typed accessors.
 */
package app.relay;

import java.util.List;

public final class PairingLink {
	public final String url;
	public final String code;
	/**
	 * Held as Object although the constructor only accepts a List; getScopes casts it back to a
	 * list of strings without checking its elements.
	 */
	public final Object scopes;
	public final String expiresAt;

	public PairingLink(String url, String code, List scopes, String expiresAt) {
		this.url = url;
		this.code = code;
		this.scopes = scopes;
		this.expiresAt = expiresAt;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PairingLink)) {
			return false;
		}
		PairingLink other = (PairingLink) o;
		if (!this.url.equals(other.url)) {
			return false;
		}
		if (!code.equals(other.code)) {
			return false;
		}
		// url, code and scopes must be non-null for equals and hashCode to work; expiresAt is the
		// only field allowed to be null.
		if (!scopes.equals(other.scopes)) {
			return false;
		}
		if (!kotlin.jvm.internal.Intrinsics.areEqual(expiresAt, other.expiresAt)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		int result = url.hashCode() * 31;
		int withCode = (this.code.hashCode() + result) * 31;
		int withScopes = (scopes.hashCode() + withCode) * 31;
		String expiresAt = this.expiresAt;
		// With field hashes u, c, s, e the result is 29791·u + 961·c + 31·s + e, where e is 0 for
		// a null expiry.
		return withScopes + (expiresAt == null ? 0 : expiresAt.hashCode());
	}

	@Override
	public final String toString() {
		return new StringBuilder("PairingLink(url=").append(url).append(", code=").append(code).append(", scopes=")
				.append(scopes).append(", expiresAt=").append(expiresAt).append(")").toString();
	}

	/** Same as {@link #url}: the bridge address. */
	public final String getUrl() {
		return url;
	}

	/** Same as {@link #url}. */
	public final String getAddress() {
		return url;
	}

	public final String getCode() {
		return code;
	}

	@SuppressWarnings("unchecked")
	public final List<String> getScopes() {
		return (List<String>) scopes;
	}

	public final String getExpiresAt() {
		return expiresAt;
	}
}
