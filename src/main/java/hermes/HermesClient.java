package hermes;

import dev.dalsavik.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import realtime.CallRegistry;
import realtime.HttpDefaults;
import realtime.HttpStatusException;

/**
 * HTTP client of the Hermes agent server's run API. The base URL is the connection URL without a
 * trailing "/v1"; the paths are:
 * <ul>
 * <li>GET /health: {"status":"ok","runs":true}; runs false means only the legacy chat works;</li>
 * <li>POST /v1/runs (header Idempotency-Key: operation id): {"run_id","status"};</li>
 * <li>GET /v1/runs/{id}: {"run_id","status","output","error","sequence","approval"?,"runtime"?};</li>
 * <li>GET /v1/runs/{id}/events?after=N: server-sent events, one JSON {@link RunEvent} per data line;</li>
 * <li>POST /v1/runs/{id}/stop, POST /v1/runs/{id}/approval {"request_id","approve"};</li>
 * <li>GET /v1/models: {"models":[{"provider","model","label"}]}; POST /v1/sms {"text"}.</li>
 * </ul>
 * Built by App (for the device side: texts to /v1/sms) and by HermesService for each config.
 */
public class HermesClient extends DeviceState {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final App app;
    private final String fixedUrl;
    private final String fixedKey;

    /** A client that reads the connection from the app's current config on every call. */
    public HermesClient(App app) {
        this.app = app;
        this.fixedUrl = null;
        this.fixedKey = null;
    }

    /** A client for one server. */
    public HermesClient(String baseUrl, String key) {
        this.app = null;
        this.fixedUrl = baseUrl;
        this.fixedKey = key;
    }

    /** The server root: the connection URL without trailing slashes and without "/v1". */
    public String baseUrl() {
        String url = fixedUrl != null ? fixedUrl : app.getStore().current().connection.getBaseUrl();
        url = url == null ? "" : url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/v1")) {
            url = url.substring(0, url.length() - 3);
        }
        return url;
    }

    private String key() {
        String key = fixedKey != null ? fixedKey : app.getStore().current().connection.getApiKey();
        return key == null ? "" : key.trim();
    }

    private Request.Builder request(String path) {
        Request.Builder builder = new Request.Builder().url(baseUrl() + path);
        String key = key();
        if (!key.isEmpty()) {
            builder.header("Authorization", "Bearer " + key);
        }
        return builder;
    }

    /** Runs a call, registered with calls so that it can be cancelled; returns the JSON body. */
    private JSONObject execute(Request request, CallRegistry calls) throws IOException {
        Call call = HttpDefaults.httpClient.newCall(request);
        if (calls != null) {
            calls.register(call);
        }
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                String message = text;
                try {
                    JSONObject error = new JSONObject(text);
                    Object detail = error.opt("error");
                    message = detail instanceof JSONObject ? ((JSONObject) detail).optString("message", text) : error.optString("error", text);
                } catch (JSONException ignored) {
                    // Not JSON: the body text is the message.
                }
                throw new HttpStatusException(response.code(), message.length() > 300 ? message.substring(0, 300) : message);
            }
            try {
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("Hermes sent an unreadable answer", e);
            }
        }
    }

    private static RequestBody json(JSONObject body) {
        return RequestBody.create(body.toString(), JSON);
    }

    /** Checks the server; never throws. */
    public HermesHealth health(CallRegistry calls) {
        String base = baseUrl();
        boolean secure = base.startsWith("https://");
        boolean local = isLocal(base);
        long now = System.currentTimeMillis();
        if (base.isEmpty()) {
            return new HermesHealth(false, false, now, secure, local);
        }
        try {
            JSONObject json = execute(request("/health").get().build(), calls);
            boolean runs = json.optBoolean("runs", true);
            return new HermesHealth(runs, true, now, secure, local);
        } catch (IOException e) {
            return new HermesHealth(false, false, now, secure, local);
        }
    }

    private static boolean isLocal(String url) {
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
        if (parsed == null) {
            return false;
        }
        String host = parsed.host();
        return host.equals("localhost") || host.startsWith("127.") || host.startsWith("10.") || host.startsWith("192.168.")
                || host.endsWith(".local") || host.endsWith(".ts.net") || host.equals("::1");
    }

    /** Submits a run; the operation id makes a repeated submission harmless. */
    public SubmitResult submit(String body, String operationId, CallRegistry calls) throws IOException {
        Request request = request("/v1/runs").header("Idempotency-Key", operationId)
                .post(RequestBody.create(body, JSON)).build();
        return SubmitResult.fromJson(execute(request, calls));
    }

    /** The server's record of a run. */
    public JSONObject fetch(String submissionId, CallRegistry calls) throws IOException {
        return execute(request("/v1/runs/" + submissionId).get().build(), calls);
    }

    /** Asks the server to stop a run. */
    public JSONObject stop(String submissionId, CallRegistry calls) throws IOException {
        return execute(request("/v1/runs/" + submissionId + "/stop").post(json(new JSONObject())).build(), calls);
    }

    /** Answers an approval request of a run. */
    public JSONObject answer(String submissionId, String requestId, boolean approve, CallRegistry calls) throws IOException {
        try {
            JSONObject body = new JSONObject().put("request_id", requestId).put("approve", approve)
                    .put("choice", approve ? "approve" : "deny");
            return execute(request("/v1/runs/" + submissionId + "/approval").post(json(body)).build(), calls);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The models the server offers. */
    public List<ModelOption> models(CallRegistry calls) throws IOException {
        JSONObject json = execute(request("/v1/models").get().build(), calls);
        JSONArray array = json.optJSONArray("models");
        if (array == null) {
            array = json.optJSONArray("data");
        }
        ArrayList<ModelOption> options = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String model = item.optString("model", item.optString("id"));
                if (model.isEmpty()) {
                    continue;
                }
                options.add(new ModelOption(item.optString("provider"), model, item.optString("label", model)));
            }
        }
        return options;
    }

    /** Posts {"text": text} to a path of the server (texts to relay go to /v1/sms). */
    public JSONObject postPath(String text, String path) throws IOException {
        try {
            return execute(request(path).post(json(new JSONObject().put("text", text))).build(), null);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Follows the event stream of a run from the event after {@code after}, handing each event to
     * onEvent until it returns false, the stream ends or the call is cancelled.
     */
    public void events(String submissionId, long after, CallRegistry calls, Function1<RunEvent, Boolean> onEvent) throws IOException {
        OkHttpClient streaming = HttpDefaults.httpClient.newBuilder().readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS).build();
        Request request = request("/v1/runs/" + submissionId + "/events?after=" + after).header("Accept", "text/event-stream").get().build();
        Call call = streaming.newCall(request);
        if (calls != null) {
            calls.register(call);
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code(), "");
            }
            ResponseBody body = response.body();
            if (body == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8));
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("data:")) {
                    data.append(line.substring(5).trim());
                    continue;
                }
                if (!line.isEmpty() || data.length() == 0) {
                    continue;
                }
                String text = data.toString();
                data.setLength(0);
                if (text.equals("[DONE]")) {
                    return;
                }
                RunEvent event;
                try {
                    event = RunEvent.fromJson(new JSONObject(text));
                } catch (JSONException e) {
                    continue;
                }
                if (!onEvent.invoke(event)) {
                    return;
                }
            }
        }
    }
}
