/*
 * Immutable bundle of what a connection attempt needs: a target URL, request headers, a JSON body
 * and a retry count.
 */
package realtime;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class ConnectRequest {
    public final String url;
    public final java.util.Map<String, String> headers;
    public final JSONObject body;
    public final int retryCount;

    public ConnectRequest(String url, java.util.Map<String, String> headers, JSONObject body, int retryCount) {
        // Only url is null-checked here; headers and body may be null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.retryCount = retryCount;
    }
}
