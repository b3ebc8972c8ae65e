/*
 * Checks the speech request TtsRequestBuilder builds for three base URLs. The OpenAI URL gets
 * /audio/speech, a bearer key and a JSON body with input, model, voice and pcm format. The
 * ElevenLabs host, matched whatever its case, gets a text-to-speech/{voice}/stream URL with a
 * 24000 PCM output format and the xi-api-key header. Any other server gets the OpenAI path without
 * Authorization.
 */
package realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.chat.ChatConfig;
import app.chat.ProviderConfig;
import app.chat.SpeechConfig;

import okhttp3.Request;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speech request's shape per provider: OpenAI, ElevenLabs, and any other OpenAI-compatible server. */
@RunWith(RobolectricTestRunner.class)
public class TtsRequestBuilderTest {

    @Test
    public void requestFollowsTheProvidersForm() throws Exception {
        Request openAi = request("https://api.openai.com/v1");
        assertEquals("https://api.openai.com/v1/audio/speech", openAi.url().toString());
        assertEquals("Bearer sk-test", openAi.header("Authorization"));
        JSONObject body = body(openAi);
        assertEquals("hello there", body.getString("input"));
        assertEquals("tts-model", body.getString("model"));
        assertEquals("nova", body.getString("voice"));
        assertEquals("pcm", body.getString("response_format"));

        // The host is given in mixed case; OkHttp's HttpUrl lower-cases hosts, so the expected URL
        // is lower case.
        Request elevenLabs = request("https://API.ElevenLabs.io/v1");
        assertEquals("https://api.elevenlabs.io/v1/text-to-speech/nova/stream?output_format=pcm_24000", elevenLabs.url().toString());
        assertEquals("", elevenLabs.header("xi-api-key"));
        // ElevenLabs names the fields text and model_id, where OpenAI uses input and model.
        assertEquals("hello there", body(elevenLabs).getString("text"));
        assertEquals("tts-model", body(elevenLabs).getString("model_id"));

        // The trailing slash of the base URL does not double; no Authorization header is sent
        // here, even though a key is set.
        Request own = request("http://speech.local:8000/v1/");
        assertEquals("http://speech.local:8000/v1/audio/speech", own.url().toString());
        assertNull(own.header("Authorization"));
    }

    /**
     * Builds the same config for each URL: key sk-test, speech on, model tts-model and voice nova;
     * the supplier always returns that one config.
     */
    private static Request request(String url) throws Exception {
        ChatConfig config = new ChatConfig().withSpeechKey("sk-test")
                .withSpeech(new SpeechConfig(true, new ProviderConfig(url, "tts-model"), "nova"));
        return new TtsRequestBuilder(() -> config).createRequest("hello there").request();
    }

    /**
     * Writes the request body into an okio Buffer to read it back as JSON, and checks that it is
     * sent as UTF-8 JSON.
     */
    private static JSONObject body(Request request) throws Exception {
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        assertEquals("application/json; charset=utf-8", request.body().contentType().toString());
        return new JSONObject(buffer.readUtf8());
    }
}
