/*
 * Resolves the model name for a run and makes two blocking HTTP calls outside the run API: a
 * streaming chat read as server-sent events and a multipart clip transcription. Both calls
 * register their Call with the caller's CallRegistry before executing. Both turn a non-2xx
 * response into an HttpStatusException whose message comes from errorMessage. runCalls wraps
 * transcribe so that its IOException reaches callers unchecked.
 */
package agent;

import android.content.Context;

import app.chat.ChatConfig;

import audio.ClipResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import realtime.CallRegistry;
import realtime.ConnectRequest;
import realtime.HttpDefaults;
import realtime.HttpStatusException;

/** The agent's HTTP calls that are not part of the run API: legacy streaming chat and transcription. */
public final class AgentCompanion {
    private AgentCompanion() {
    }

    /** The model sent with a run: the configured one, or "hermes-agent" when none is set. */
    public static String resolveModel(ChatConfig config) {
        String model = config.connection.model;
        // Whitespace-only counts as unset, so "  " gives "hermes-agent" and " m1 " gives "m1".
        return model == null || model.trim().isEmpty() ? "hermes-agent" : model.trim();
    }

    /**
     * Runs a legacy OpenAI-style streaming chat (POST request.url with its headers and body, read
     * as server-sent events): each content delta goes to onDelta, onStart runs once the reply
     * begins, onStatus gets short status lines. Returns the whole reply text. The last argument
     * is kept from the callers' form and not used.
     */
    public static String runTurn(Context context, ConnectRequest request, CallRegistry calls, Function1 onDelta, Function1 onStatus, Function0 onStart, int unused) throws IOException {
        OkHttpClient client = HttpDefaults.httpClient.newBuilder()
                .readTimeout(Math.max(request.retryCount, 60), TimeUnit.SECONDS).build();
        Request.Builder builder = new Request.Builder().url(request.url);
        // Headers are optional; builder.header replaces any earlier value under the same name.
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // A null body is posted as an empty JSON object.
        String body = request.body != null ? request.body.toString() : "{}";
        builder.post(RequestBody.create(body, MediaType.get("application/json")));
        Call call = client.newCall(builder.build());
        // The call is registered before execute blocks, so the registry holds it for the whole
        // request.
        calls.register(call);
        onStatus.invoke("Connecting");
        StringBuilder reply = new StringBuilder();
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            // An error body is read whole, then reduced by errorMessage before being thrown with
            // the status code.
            if (!response.isSuccessful()) {
                String text = responseBody != null ? responseBody.string() : "";
                throw new HttpStatusException(response.code(), errorMessage(text));
            }
            // A successful response with no body yields an empty reply, and onStart never runs.
            if (responseBody == null) {
                return "";
            }
            boolean started = false;
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only "data:" lines carry payload; event, id, comment and blank lines of the
                // stream are skipped.
                if (!line.startsWith("data:")) {
                    continue;
                }
                // Drops the five-character prefix and the space after it, so "data: {…}" becomes
                // "{…}".
                String data = line.substring(5).trim();
                // The [DONE] sentinel stops reading even if more lines follow, and the text
                // gathered so far is returned.
                if (data.equals("[DONE]")) {
                    break;
                }
                String delta;
                try {
                    JSONObject json = new JSONObject(data);
                    // Reads the first choice's delta, falling back to a whole message object; a
                    // missing or null content gives an empty delta.
                    JSONArray choices = json.optJSONArray("choices");
                    JSONObject first = choices != null ? choices.optJSONObject(0) : null;
                    JSONObject piece = first != null ? first.optJSONObject("delta") : null;
                    if (piece == null && first != null) {
                        piece = first.optJSONObject("message");
                    }
                    delta = piece != null && !piece.isNull("content") ? piece.optString("content") : "";
                } catch (JSONException e) {
                    continue;
                }
                // Empty deltas, such as a role-only first chunk, neither trigger onStart nor reach
                // onDelta.
                if (delta.isEmpty()) {
                    continue;
                }
                // onStart fires at most once, just before the first non-empty delta and after the
                // "Connecting" status; it may be null, unlike onDelta and onStatus.
                if (!started) {
                    started = true;
                    if (onStart != null) {
                        onStart.invoke();
                    }
                }
                reply.append(delta);
                onDelta.invoke(delta);
            }
        }
        return reply.toString();
    }

    /**
     * {"error":{"message":"bad key"}} gives "bad key" and {"error":"x"} gives "x". An error object
     * without a message returns the whole text. Anything else, whether JSON without an error field
     * or plain text, is cut to its first 300 characters.
     */
    private static String errorMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Object error = json.opt("error");
            if (error instanceof JSONObject) {
                return ((JSONObject) error).optString("message", text);
            }
            if (error instanceof String) {
                return (String) error;
            }
        } catch (JSONException ignored) {
            // Plain text.
        }
        return text.length() > 300 ? text.substring(0, 300) : text;
    }

    /**
     * Sends a clip to the transcription server (OpenAI-style POST {url}/audio/transcriptions,
     * multipart file + model) and returns the text.
     */
    public static String runCalls(ChatConfig config, ClipResult clip, CallRegistry calls) {
        try {
            return transcribe(config, clip, calls);
        } catch (IOException e) {
            // Thrown on unchecked, as from a Kotlin function, so that Function1 callers can run it.
            throw AgentCompanion.<RuntimeException>rethrow(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original exception is thrown unchanged. T is
     * inferred as RuntimeException at the call site, so the caller need not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /** [runCalls] with its IOException declared. */
    public static String transcribe(ChatConfig config, ClipResult clip, CallRegistry calls) throws IOException {
        String base = config.transcription.url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String url = base.endsWith("/audio/transcriptions") ? base : base + "/audio/transcriptions";
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", config.transcription.model)
                .addFormDataPart("response_format", "json")
                .addFormDataPart("file", clip.file.getName(), RequestBody.create(clip.file, MediaType.get("audio/wav")))
                .build();
        Request.Builder builder = new Request.Builder().url(url).post(body);
        // The key is looked up by the configured URL as written, not the normalized one; a blank
        // or null key sends no Authorization header.
        String key = config.apiKey(config.transcription.url);
        if (key != null && !key.trim().isEmpty()) {
            builder.header("Authorization", "Bearer " + key.trim());
        }
        Call call = HttpDefaults.httpClient.newCall(builder.build());
        calls.register(call);
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            // The body is read before the status check so that error text is available for the
            // exception.
            String text = responseBody != null ? responseBody.string() : "";
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code(), errorMessage(text));
            }
            // A JSON reply without a "text" field gives an empty string; a non-JSON reply is
            // returned as trimmed plain text.
            try {
                return new JSONObject(text).optString("text").trim();
            } catch (JSONException e) {
                return text.trim();
            }
        } finally {
            // The clip file is deleted on success, on an HTTP error and on an I/O failure alike,
            // so a failed clip cannot be resent.
            clip.file.delete();
        }
    }
}
