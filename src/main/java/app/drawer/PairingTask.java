package app.drawer;

import android.os.Build;

import org.json.JSONObject;

import app.json.HerdUtils;
import dev.dalsavik.herdr.ui.SetupActivity;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Pairs this R1 with a bridge: exchanges the one-time code for a token (POST v1/pair on the IO
 * dispatcher), keeps the address and token in the identity file, and moves setup to practice. A
 * wrong or expired code is refused with the bridge's message. Launched as a suspend block; the call
 * itself runs as a {@link GuardedCall}.
 */
public final class PairingTask implements Function2<Object, Object, Object> {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final SetupActivity activity;
    private final String url;
    private final String code;

    /** completion is not used: the coroutine is made when the task is launched. */
    public PairingTask(SetupActivity activity, String url, String code, Continuation<Object> completion) {
        this.activity = activity;
        this.url = url;
        this.code = code;
    }

    /** Runs the exchange on the IO dispatcher, then {@link #finish} on the launching (main) one. */
    @Override
    public Object invoke(Object scope, Object completion) {
        return new GuardedCall(this::finish, this::exchange, null).invoke(scope, completion);
    }

    private Unit finish(Object result) {
        activity.pairing = false;
        if (result instanceof Throwable) {
            String message = ((Throwable) result).getMessage();
            activity.showToast(message == null || message.isBlank() ? "Couldn’t reach that bridge." : message);
            activity.redraw();
            return Unit.INSTANCE;
        }
        activity.getSessionState().pair(address(), (String) result);
        activity.setStep(SetupStep.PRACTICE);
        return Unit.INSTANCE;
    }

    private String address() {
        String address = url.trim();
        while (address.endsWith("/")) address = address.substring(0, address.length() - 1);
        return address;
    }

    /** The token, or the error (a wrong or expired code comes back as the bridge's ApiError). */
    private Object exchange() {
        try {
            JSONObject body = new JSONObject().put("code", code.trim()).put("device_name", Build.MODEL == null ? "R1" : Build.MODEL);
            Request request = new Request.Builder()
                    .url(address() + "/v1/pair")
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build();
            try (Response response = HTTP.newCall(request).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) return HerdUtils.parseHttpError(response.code(), text);
                String token = new JSONObject(text).optString("token");
                if (token.isEmpty()) return new IllegalStateException("The bridge sent no token.");
                return token;
            }
        } catch (Exception error) {
            return error;
        }
    }
}
