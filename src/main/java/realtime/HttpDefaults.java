/*
 * Holds one JSON media type and one preconfigured OkHttp client, both built once when the class is
 * first loaded and shared by every caller.
 */
package realtime;

import java.util.concurrent.TimeUnit;

public abstract class HttpDefaults {
    public static final okhttp3.MediaType jsonMediaType;
    public static final okhttp3.OkHttpClient httpClient;

    static {
        jsonMediaType = okhttp3.MediaType.get("application/json");
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // The client gives up after 10 s connecting, 60 s waiting for data and 30 s writing.
        builder.connectTimeout(10L, unit);
        builder.readTimeout(60L, unit);
        builder.writeTimeout(30L, unit);
        httpClient = builder.build();
    }
}
