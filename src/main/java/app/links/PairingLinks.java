package app.links;

import android.net.Uri;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.relay.PairingLink;

/**
 * Reads a pairing link as the bridge prints it (and puts in its QR code):
 * {@code herdr://pair?url=<bridge address>&code=<one-time code>&scopes=a,b&expires=<ISO time>},
 * or the same fields as JSON ({@code url}, {@code code}, {@code scopes}, {@code expires_at}).
 * The bridge address must be http(s); an expired link is refused.
 */
public final class PairingLinks {
    private PairingLinks() {
    }

    /** The link, or null when the text is not a usable pairing link. */
    public static PairingLink parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        PairingLink link;
        try {
            link = trimmed.startsWith("{") ? fromJson(new JSONObject(trimmed)) : fromUri(Uri.parse(trimmed));
        } catch (Exception error) {
            return null;
        }
        if (link == null || !isBridgeAddress(link.url) || link.code.isEmpty()) return null;
        if (isExpired(link, Instant.now())) return null;
        return link;
    }

    /** True when the link carries an expiry that lies before {@code now}. */
    public static boolean isExpired(PairingLink link, Instant now) {
        if (link.expiresAt == null || link.expiresAt.isEmpty()) return false;
        try {
            return Instant.parse(link.expiresAt).isBefore(now);
        } catch (RuntimeException error) {
            return true;
        }
    }

    private static PairingLink fromUri(Uri uri) {
        if (!"herdr".equalsIgnoreCase(uri.getScheme()) || !"pair".equalsIgnoreCase(uri.getHost())) return null;
        String url = uri.getQueryParameter("url");
        String code = uri.getQueryParameter("code");
        if (url == null || code == null) return null;
        String scopes = uri.getQueryParameter("scopes");
        List<String> scopeList = scopes == null || scopes.isEmpty() ? new ArrayList<>() : Arrays.asList(scopes.split(","));
        return new PairingLink(trimSlash(url), code.trim(), scopeList, uri.getQueryParameter("expires"));
    }

    private static PairingLink fromJson(JSONObject json) {
        List<String> scopes = new ArrayList<>();
        JSONArray array = json.optJSONArray("scopes");
        if (array != null) for (int i = 0; i < array.length(); i++) scopes.add(array.optString(i));
        String expires = json.isNull("expires_at") ? null : json.optString("expires_at", null);
        return new PairingLink(trimSlash(json.optString("url")), json.optString("code").trim(), scopes, expires);
    }

    private static boolean isBridgeAddress(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null
                && !uri.getHost().isEmpty();
    }

    private static String trimSlash(String url) {
        String result = url.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }
}
