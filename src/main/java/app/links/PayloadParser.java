package app.links;

import app.relay.PairingLink;

/** Reads a scanned QR payload as a pairing link (see {@link PairingLinks}). */
public final class PayloadParser {
    private PayloadParser() {
    }

    public static PairingLink parse(String text) {
        return PairingLinks.parse(text);
    }
}
