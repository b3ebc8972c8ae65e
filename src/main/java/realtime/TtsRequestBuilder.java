/*
 * Turns a piece of text into an unexecuted okhttp Call for speech synthesis, reading the current
 * configuration anew on every request. The endpoint's host decides the request shape. For
 * ElevenLabs, the voice goes into the URL path, the key goes in an xi-api-key header, and the text
 * goes in a JSON body. For any other host, the JSON body carries model, input, voice and pcm
 * format, and the key is sent as a Bearer header. Both paths post through the shared HttpDefaults
 * client and JSON media type.
 */
package realtime;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;

import app.chat.ChatConfig;
import app.chat.ProviderConfig;
import app.chat.SpeechConfig;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the speech HTTP call. ElevenLabs (host api.elevenlabs.io) gets its
 * streaming endpoint; everything else is the OpenAI-compatible /audio/speech.
 * No I/O beyond constructing the okhttp Call.
 */
public final class TtsRequestBuilder {
    /**
     * Invoked once per createRequest and cast to ChatConfig, so it must return a ChatConfig;
     * settings changed between requests take effect on the next one.
     */
    public final Function0 configProvider;

    public TtsRequestBuilder(Function0 configProvider) {
        this.configProvider = configProvider;
    }

    /** Build the request for [text], reading the live config for endpoint + key. */
    public final Call createRequest(String text) throws JSONException {
        Intrinsics.checkNotNullParameter(text, "text");
        ChatConfig config = (ChatConfig) configProvider.invoke();
        SpeechConfig tts = config.getTts();
        ProviderConfig provider = tts.server;
        // Lower-cased host of the endpoint; a parse failure counts as no host
        Object host;
        try {
            String parsedHost = new URI(StringsKt.trim((CharSequence) provider.url).toString()).getHost();
            if (parsedHost != null) {
                host = parsedHost.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
            } else {
                host = null;
            }
        } catch (Throwable th) {
            // Any parse error is stored as a Result.Failure, which the next line treats like a
            // null host, so the request falls through to the OpenAI-compatible path.
            host = ResultKt.createFailure(th);
        }
        boolean isElevenLabs = Intrinsics.areEqual((String) (host instanceof Result.Failure ? null : host), "api.elevenlabs.io");
        MediaType mediaType = HttpDefaults.jsonMediaType;
        OkHttpClient okHttpClient = HttpDefaults.httpClient;
        Request.Builder requestBuilder;
        JSONObject body;
        if (isElevenLabs) {
            // ElevenLabs native streaming endpoint
            String outputFormat = "pcm_" + app.speech.SpeechPlayer.SAMPLE_RATE;
            Intrinsics.checkNotNullParameter(provider.url, "<this>");
            HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder();
            // HttpUrl.get throws IllegalArgumentException for a URL okhttp cannot parse, which
            // propagates to the caller.
            httpUrlBuilder = HttpUrl.get(provider.url).newBuilder();
            HttpUrl parse = httpUrlBuilder.build();
            HttpUrl.Builder newBuilder = parse.newBuilder();
            newBuilder.addPathSegments("text-to-speech");
            newBuilder.addPathSegment(tts.voice);
            newBuilder.addPathSegment("stream");
            newBuilder.addQueryParameter("output_format", outputFormat);
            parse = newBuilder.build();
            body = new JSONObject().put("text", text).put("model_id", provider.model);
            requestBuilder = new Request.Builder();
            requestBuilder.url(parse);
            // This path sends the key header even when the key is blank.
            requestBuilder.header("xi-api-key", config.apiKey(provider.url));
            String json = body.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            requestBuilder.method("POST", okhttp3.RequestBody.create(json, HttpDefaults.jsonMediaType));
            return okHttpClient.newCall(requestBuilder.build());
        } else {
            // OpenAI-compatible /audio/speech endpoint
            JSONObject jsonObjectPut = new JSONObject().put("model", provider.model).put("input", text).put("voice", tts.voice).put("response_format", "pcm");
            String instructions = "";
            if (!StringsKt.isBlank(instructions)) {
                jsonObjectPut.put("instructions", instructions);
            }
            body = jsonObjectPut;
            String path = "/audio/speech";
            char[] slash = {'/'};
            String url = StringsKt.trimEnd(provider.url, slash).concat(path);
            Request.Builder requestBuilder2 = new Request.Builder();
            requestBuilder2.url(url);
            String apiKey = config.apiKey(provider.url);
            Intrinsics.checkNotNullParameter(apiKey, "key");
            // With a blank key no Authorization header is sent, which lets servers that need no
            // key be used.
            if (!StringsKt.isBlank(apiKey)) {
                requestBuilder2.header("Authorization", "Bearer ".concat(apiKey));
            }
            requestBuilder = requestBuilder2;
            String json = body.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            requestBuilder.method("POST", okhttp3.RequestBody.create(json, HttpDefaults.jsonMediaType));
            // The call is only created here; the caller decides whether to execute or enqueue it.
            return okHttpClient.newCall(requestBuilder.build());
        }
    }
}
