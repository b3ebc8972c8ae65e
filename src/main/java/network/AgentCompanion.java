package network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** A callback that ignores the outcome (for warm-up requests); it only closes the response. */
public final class AgentCompanion implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        // Warm-up only.
    }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
    }
}
