package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.relay.PairingLink;

import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12's rules for a pairing link: what the QR code or a pasted link may hold, and its expiry. */
@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {

    @Test
    public void linksAreReadAndBadOrExpiredOnesRefused() {
        String later = Instant.now().plusSeconds(300).toString();
        PairingLink link = PairingLinks.parse("herdr://pair?url=http%3A%2F%2F100.64.0.7%3A8787%2F&code=%20042917&scopes=read,act&expires=" + later);
        assertEquals("http://100.64.0.7:8787", link.getUrl());
        assertEquals("042917", link.getCode());
        assertEquals(List.of("read", "act"), link.getScopes());
        assertEquals(later, link.getExpiresAt());
        // The same fields as JSON, without an expiry, are a link that does not expire.
        PairingLink json = PairingLinks.parse("{\"url\":\"https://studio.tail.ts.net\",\"code\":\"X1\",\"scopes\":[\"read\"]}");
        assertEquals("https://studio.tail.ts.net", json.getUrl());
        assertNull(json.getExpiresAt());
        assertFalse(PairingLinks.isExpired(json, Instant.now()));

        // Not a pairing link, no code, a bridge that isn't http(s), an expired or unreadable expiry.
        assertNull(PairingLinks.parse("https://example.com/pair?url=http://a:1&code=1"));
        assertNull(PairingLinks.parse("herdr://pair?url=http%3A%2F%2Fa%3A1"));
        assertNull(PairingLinks.parse("herdr://pair?url=ftp%3A%2F%2Fa%3A1&code=1"));
        assertNull(PairingLinks.parse("herdr://pair?url=http%3A%2F%2Fa%3A1&code=1&expires=" + Instant.now().minusSeconds(1)));
        assertTrue(PairingLinks.isExpired(new PairingLink("http://a:1", "1", List.of(), "soon"), Instant.now()));
        assertNull(PairingLinks.parse("not a link"));
    }
}
