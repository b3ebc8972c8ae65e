/*
 * Talks to the relay's JSON-over-HTTP API with OkHttp, adding a bearer token to each request.
 * Reads go through getJson and writes through post. Both build the URL from the base address plus
 * encoded path segments and query pairs, then hand the request to execute. execute turns non-2xx
 * replies into thrown errors and bodies into JSONObjects. Session actions build a JSON body and
 * call submit, which picks a random idempotency key for deliver. deliver turns failures into
 * REJECTED receipts, or into UNKNOWN ones after recover has looked the key up. Checked exceptions
 * escape undeclared through sneakyThrow.
 */
package app.relay;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.json.CoreUtils;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.json.JsonUtils;
import app.json.HerdUtils;
import app.terminal.SessionMessage;
import app.terminal.AgentSummary;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;
import app.terminal.ChildEntry;
import realtime.HttpDefaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionClient {
	public final HttpUrl baseUrl;
	public final String token;
	public final OkHttpClient baseClient;
	public final OkHttpClient timeoutClient;

	public SessionClient(String relayBaseUrl, String token) {
		OkHttpClient http = HttpDefaults.httpClient;
		this.token = token;
		this.baseClient = http;
		// Strips every trailing slash, so "…/relay//" becomes "…/relay"; HttpUrl.get throws
		// IllegalArgumentException for a malformed address.
		String trimmed = StringsKt.trimEnd(relayBaseUrl, new char[]{'/'});
		HttpUrl.Builder urlBuilder = HttpUrl.get(trimmed).newBuilder();
		baseUrl = urlBuilder.build();
		// Built from the shared client, so it keeps that client's settings and differs only in its
		// 45-second read timeout.
		OkHttpClient.Builder clientBuilder = this.baseClient.newBuilder();
		clientBuilder.readTimeout(45L, TimeUnit.SECONDS);
		timeoutClient = clientBuilder.build();
	}

	/**
	 * A fresh random UUID per call is the idempotency key, so two calls are two separate actions.
	 * deliver and recover reuse that same key to learn whether this call's action landed.
	 */
	public static Receipt submit(SessionClient client, List path, JSONObject body) {
		String key = UUID.randomUUID().toString();
		String json = body.toString();
		return client.deliver(path, RequestBody.create(json, HttpDefaults.jsonMediaType), key);
	}

	public final void authorize(Request.Builder builder) {
		builder.header("Authorization", "Bearer " + token);
	}

	public final JSONObject execute(Request request) {
		try {
			// Try-with-resources closes the response, and its body, on every path, including the
			// error throw.
			try (Response response = this.baseClient.newCall(request).execute()) {
				ResponseBody body = response.body();
				String text;
				// A missing body is read as an empty string. A failing reply then still reaches
				// parseHttpError with text, and an empty successful reply fails in the JSONObject
				// constructor.
				if (body != null) {
					text = body.string();
				} else {
					text = null;
				}
				if (text == null) {
					text = "";
				}
				if (!response.isSuccessful()) {
					// A non-2xx code throws whatever parseHttpError builds from status and body;
					// deliver and lookupReceipt catch ApiError to read its status and code.
					throw HerdUtils.parseHttpError(response.code(), text);
				}
				return new JSONObject(text);
			}
		} catch (Throwable thrown) {
			// Rethrows IOException, JSONException and the rest unchanged and unwrapped, so
			// callers' catch blocks see the original type.
			throw sneakyThrow(thrown);
		}
	}

	public final Receipt switchModel(int generation, String sessionId, String model) throws InterruptedException {
		// Types "/model <name>" into the session as a message; a first receipt that is not
		// ACCEPTED is returned as is, and no key is sent.
		Receipt receipt = sendMessage(generation, sessionId, "/model ".concat(model));
		if (receipt.status != ReceiptStatus.ACCEPTED) {
			return receipt;
		}
		// Blocks the calling thread for 2.5 s before pressing enter; an interrupt throws
		// InterruptedException and skips the key press.
		Thread.sleep(2500L);
		return sendKeys(generation, sessionId, CoreUtils.listOf("enter"));
	}

	public final Receipt explain(int generation, String sessionId, String text) {
		try {
			List path = CollectionsKt.listOf(new String[]{"v1", "sessions", sessionId, "actions", "explain"});
			// consent is always true here; expected_generation carries the caller's generation, as
			// in every session action in this class except review.
			JSONObject body = new JSONObject().put("text", text).put("consent", true).put("expected_generation", generation);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final JSONObject getJson(List path, Pair... query) {
		HttpUrl.Builder url = baseUrl.newBuilder();
		Iterator iterator = path.iterator();
		while (iterator.hasNext()) {
			// addPathSegment percent-encodes each segment, so a session id containing "/" stays
			// one segment instead of adding a level.
			url.addPathSegment((String) iterator.next());
		}
		for (Pair parameter : query) {
			// Both sides of each pair are cast to String; parameters keep argument order, and a
			// repeated name is added twice rather than replaced.
			url.addQueryParameter((String) parameter.getFirst(), (String) parameter.getSecond());
		}
		HttpUrl built = url.build();
		Request.Builder request = new Request.Builder();
		request.url(built);
		authorize(request);
		request.method("GET", null);
		return execute(request.build());
	}

	public final AgentSummary insight(String id) throws JSONException {
		// Returns null when the reply has no "insight" object; each nested part below is optional.
		JSONObject insight = getJson(CollectionsKt.listOf(new String[]{"v1", "sessions", id, "insight"})).optJSONObject("insight");
		AgentSummary result;
		if (insight != null) {
			JSONObject context = insight.optJSONObject("context");
			String model = JsonUtils.optStringOrNull("model", insight);
			String effort = JsonUtils.optStringOrNull("effort", insight);
			// used falls back to 0 through optInt when missing, while window becomes null when
			// missing or JSON null; e.g. {"used": 5} gives used 5 and window null.
			Integer used = context != null ? Integer.valueOf(context.optInt("used")) : null;
			Integer window;
			if (context != null) {
				if (context.isNull("window")) {
					// Reassigning context only steers the window lookup, because used was already
					// read.
					context = null;
				}
				if (context != null) {
					window = context.optInt("window");
				} else {
					window = null;
				}
			} else {
				window = null;
			}
			Iterable subagentObjects = JsonUtils.jsonObjects(insight.optJSONArray("subagents"));
			// collectionSizeOrDefault sizes the list from the source when it is a Collection,
			// otherwise uses 10.
			int subagentCapacity = CollectionsKt.collectionSizeOrDefault(subagentObjects, 10);
			ArrayList subagents = new ArrayList<>(subagentCapacity);
			for (JSONObject subagent : (Iterable<JSONObject>) subagentObjects) {
				String description = subagent.optString("description");
				String type = JsonUtils.optStringOrNull("type", subagent);
				String state = subagent.optString("state");
				// working is true only for the exact state "working"; the raw state string is kept
				// beside it.
				boolean working = Intrinsics.areEqual(subagent.optString("state"), "working");
				String startedAt = JsonUtils.optStringOrNull("started_at", subagent);
				String endedAt = JsonUtils.optStringOrNull("ended_at", subagent);
				String step = JsonUtils.optStringOrNull("step", subagent);
				String subagentModel = JsonUtils.optStringOrNull("model", subagent);
				// A null or absent context_used nulls the local reference, which is why every
				// other subagent field is read before this check.
				if (subagent.isNull("context_used")) {
					subagent = null;
				}
				Integer contextUsed = subagent != null ? Integer.valueOf(subagent.optInt("context_used")) : null;
				subagents.add(new ChildEntry(description, type, state, working, startedAt, endedAt, step, subagentModel,
						contextUsed, null, null, 1536));
			}
			Iterable taskObjects = JsonUtils.jsonObjects(insight.optJSONArray("tasks"));
			int taskCapacity = CollectionsKt.collectionSizeOrDefault(taskObjects, 10);
			ArrayList tasks = new ArrayList<>(taskCapacity);
			for (JSONObject task : (Iterable<JSONObject>) taskObjects) {
				String command = task.optString("command");
				String state = task.optString("state");
				boolean running = Intrinsics.areEqual(task.optString("state"), "running");
				String startedAt = JsonUtils.optStringOrNull("started_at", task);
				String endedAt = JsonUtils.optStringOrNull("ended_at", task);
				JSONObject exitSource;
				// A missing or null exit_code yields null; otherwise optInt converts the value,
				// giving 0 when it is not numeric.
				if (!task.isNull("exit_code")) {
					exitSource = task;
				} else {
					exitSource = null;
				}
				Integer exitCode = exitSource != null ? Integer.valueOf(exitSource.optInt("exit_code")) : null;
				JSONArray tail = task.optJSONArray("tail");
				// Indices run from 0 until the tail length, so a missing tail gives an empty list
				// and a three-item tail reads indices 0, 1, 2.
				IntRange indices = RangesKt.until(0, tail != null ? tail.length() : 0);
				int tailCapacity = CollectionsKt.collectionSizeOrDefault(indices, 10);
				ArrayList tailLines = new ArrayList<>(tailCapacity);
				Iterator iterator = indices.iterator();
				while (iterator.hasNext()) {
					int index = (Integer) iterator.next();
					tailLines.add(task.getJSONArray("tail").optString(index));
				}
				// Tasks reuse ChildEntry, with the command in the first slot and nulls where
				// subagents carry type, step, model and context use.
				tasks.add(new ChildEntry(command, null, state, running, startedAt, endedAt, null, null, null, exitCode,
						tailLines, 448));
			}
			JSONObject limit = insight.optJSONObject("limit");
			// null without a limit object, and an empty string when the object has no message.
			String limitMessage = limit != null ? limit.optString("message") : null;
			Iterable messageObjects = JsonUtils.jsonObjects(insight.optJSONArray("messages"));
			int messageCapacity = CollectionsKt.collectionSizeOrDefault(messageObjects, 10);
			ArrayList messages = new ArrayList<>(messageCapacity);
			for (JSONObject message : (Iterable<JSONObject>) messageObjects) {
				// fromYou is true only for role "you"; any other or missing role gives false.
				boolean fromYou = Intrinsics.areEqual(message.optString("role"), "you");
				String text = message.optString("text");
				String at = message.optString("at");
				String photo = JsonUtils.optStringOrNull("photo", message);
				messages.add(new SessionMessage(fromYou, text, at, photo));
			}
			String step = JsonUtils.optStringOrNull("step", insight);
			result = new AgentSummary(model, effort, used, window, subagents, tasks, limitMessage, messages, step);
			// provider is set on the built summary after construction rather than passed in.
			result.provider = JsonUtils.optStringOrNull("provider", insight);
		} else {
			result = null;
		}
		return result;
	}

	public final Receipt sendKeys(int generation, String sessionId, List keys) {
		try {
			List path = CollectionsKt.listOf(new String[]{"v1", "sessions", sessionId, "actions", "keys"});
			// The keys list becomes a JSON array in list order, e.g. ["enter"] from switchModel.
			JSONObject body = new JSONObject().put("keys", new JSONArray(keys)).put("expected_generation", generation);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final Receipt sendMessage(int generation, String id, String text) {
		try {
			List path = CollectionsKt.listOf(new String[]{"v1", "sessions", id, "messages"});
			JSONObject body = new JSONObject().put("text", text).put("expected_generation", generation);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final JSONObject post(List path, RequestBody body, String idempotencyKey, Pair... query) {
		Request.Builder request = new Request.Builder();
		HttpUrl.Builder url = baseUrl.newBuilder();
		Iterator iterator = path.iterator();
		while (iterator.hasNext()) {
			url.addPathSegment((String) iterator.next());
		}
		for (Pair parameter : query) {
			url.addQueryParameter((String) parameter.getFirst(), (String) parameter.getSecond());
		}
		request.url(url.build());
		authorize(request);
		// Idempotency-Key is sent only for a non-null key; resolveDelegate posts without one.
		if (idempotencyKey != null) {
			request.header("Idempotency-Key", idempotencyKey);
		}
		request.method("POST", body);
		return execute(request.build());
	}

	public final Receipt lookupReceipt(String idempotencyKey) {
		try {
			Receipt receipt;
			try {
				// getJSONObject throws JSONException when the reply has no receipt; recover
				// swallows that as a failed lookup.
				JSONObject json = getJson(CollectionsKt.listOf(new String[]{"v1", "actions"}), new Pair("idempotency_key", idempotencyKey))
						.getJSONObject("receipt");
				receipt = CoreUtils.toReceipt(json);
			} catch (ApiError e) {
				// Only the code "action_not_found" means no record exists and gives null; every
				// other ApiError is rethrown.
				if (!Intrinsics.areEqual(e.code, "action_not_found")) {
					throw e;
				}
				receipt = null;
			}
			return receipt;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final Receipt review(String sessionId, String revision, String note, String filePath, String hunkHeader,
			boolean approve) {
		try {
			List path = CollectionsKt.listOf(new String[]{"v1", "sessions", sessionId, "actions", "review"});
			// A null note is sent as "", and putOpt leaves out file_path and hunk_header when they
			// are null. Reviews carry no expected_generation.
			JSONObject body = new JSONObject().put("revision", revision).put("decision", approve ? "approve" : "request_changes")
					.put("note", note == null ? "" : note).putOpt("file_path", filePath).putOpt("hunk_header", hunkHeader);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final Receipt deliver(List path, RequestBody body, String idempotencyKey, Pair... query) {
		Receipt receipt;
		try {
			JSONObject json = post(path, body, idempotencyKey, Arrays.copyOf(query, query.length)).getJSONObject("receipt");
			receipt = CoreUtils.toReceipt(json);
		} catch (ApiError e) {
			int status = e.status;
			// A 4xx answer is final. It becomes a REJECTED receipt with an empty first field, the
			// key, the slash-joined path and "code: message"; e.g. [v1, sessions, s1, messages]
			// gives "v1/sessions/s1/messages".
			if (400 <= status && status < 500) {
				String joined = String.join("/", path);
				ReceiptStatus rejected = ReceiptStatus.REJECTED;
				String message = e.getMessage();
				String detail = e.code + ": " + message;
				receipt = new Receipt("", idempotencyKey, joined, rejected, detail, null);
			} else {
				// Other statuses, such as 5xx, leave it open whether the action was applied, so
				// the key is looked up instead.
				receipt = recover(path, idempotencyKey, e);
			}
		} catch (Exception e) {
			// Network and parsing failures take the same lookup path; Errors are not caught and
			// propagate.
			receipt = recover(path, idempotencyKey, e);
		}
		return receipt;
	}

	public final Receipt recover(List path, String idempotencyKey, Exception error) {
		Receipt receipt;
		try {
			// A lookup that throws is treated the same as one that finds no record.
			receipt = lookupReceipt(idempotencyKey);
		} catch (Throwable e) {
			receipt = null;
		}
		if (receipt == null) {
			String message;
			// With no receipt found, returns UNKNOWN with "delivery uncertain: " plus the error
			// message, or "connection lost" when it has none; a message "timeout" gives "delivery
			// uncertain: timeout".
			receipt = new Receipt("", idempotencyKey, String.join("/", path), ReceiptStatus.UNKNOWN,
					"delivery uncertain: ".concat((message = error.getMessage()) == null ? "connection lost" : message),
					null);
		}
		return receipt;
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable passes through unchanged while callers infer T
		// as RuntimeException and need no throws clause. The return type only lets callers write
		// "throw sneakyThrow(...)"; nothing is returned.
		throw (T) thrown;
	}

	// ---- Names other screens use, and the delegate calls ----

	/** The same as {@link #insight}. */
	public final AgentSummary getInsight(String id) throws JSONException {
		return insight(id);
	}

	/** The same as {@link #submit}. */
	public final Receipt postWithKey(List path, JSONObject body) {
		return submit(this, path, body);
	}

	/** The same as {@link #review}. */
	public final Receipt submitReview(String sessionId, String revision, String note, String filePath,
			String hunkHeader, boolean approve) {
		return review(sessionId, revision, note, filePath, hunkHeader, approve);
	}

	/**
	 * Asks the bridge which agent a spoken or typed task is for (POST v1/delegate/resolve). The
	 * answer's status is "resolved" with candidates, or another status with a reason and message.
	 */
	public final app.terminal.Resolution resolveDelegate(String text) {
		try {
			JSONObject body = new JSONObject().put("text", text);
			JSONObject json = post(CollectionsKt.listOf(new String[]{"v1", "delegate", "resolve"}),
					RequestBody.create(body.toString(), HttpDefaults.jsonMediaType), null);
			// The answer may be wrapped in a "resolution" object or sit at the top level; both are
			// read the same way.
			JSONObject answer = json.optJSONObject("resolution") != null ? json.optJSONObject("resolution") : json;
			ArrayList<app.terminal.Choice> candidates = new ArrayList<>();
			JSONArray array = answer.optJSONArray("candidates");
			if (array != null) {
				// A candidates entry that is not a JSON object makes getJSONObject throw
				// JSONException.
				for (int i = 0; i < array.length(); i++) candidates.add(app.terminal.Choice.fromJson(array.getJSONObject(i)));
			}
			// status defaults to "no_match" when absent, other fields are null when missing, and
			// candidates stays empty without an array.
			app.terminal.Resolution resolution = new app.terminal.Resolution(answer.optString("status", "no_match"),
					JsonUtils.optStringOrNull("session_id", answer), JsonUtils.optStringOrNull("instruction", answer),
					JsonUtils.optStringOrNull("agent", answer), JsonUtils.optStringOrNull("machine", answer),
					JsonUtils.optStringOrNull("project", answer), candidates, JsonUtils.optStringOrNull("reason", answer));
			resolution.message = JsonUtils.optStringOrNull("message", answer);
			return resolution;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Sends a JPEG photo to a session (POST v1/sessions/{id}/photos, base64 in JSON). */
	public final Receipt sendPhoto(int generation, String sessionId, byte[] jpeg) {
		try {
			List path = CollectionsKt.listOf(new String[]{"v1", "sessions", sessionId, "photos"});
			// The whole image is Base64-encoded in memory, growing by a third: 300 000 JPEG bytes
			// become 400 000 characters.
			JSONObject body = new JSONObject().put("image_base64", java.util.Base64.getEncoder().encodeToString(jpeg))
					.put("content_type", "image/jpeg").put("expected_generation", generation);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Lists one directory of the session's repository (GET v1/sessions/{id}/files?path=). */
	public final app.terminal.DirectoryListing listFiles(String sessionId, String path) {
		JSONObject json = getJson(CollectionsKt.listOf(new String[]{"v1", "sessions", sessionId, "files"}),
				new Pair("path", path == null ? "" : path));
		return app.terminal.DirectoryListing.fromJson(json);
	}

	/** The herd's recent timeline (GET v1/events), oldest first. */
	public final List<app.terminal.HerdEvent> events() throws JSONException {
		return parseEvents(getJson(CollectionsKt.listOf(new String[]{"v1", "events"})));
	}

	/** The recent timeline of one session (GET v1/events?session_id=...), oldest first. */
	public final List<app.terminal.HerdEvent> events(String sessionId) throws JSONException {
		return parseEvents(getJson(CollectionsKt.listOf(new String[]{"v1", "events"}), new Pair("session_id", sessionId)));
	}

	private static List<app.terminal.HerdEvent> parseEvents(JSONObject reply) throws JSONException {
		JSONArray array = reply.optJSONArray("events");
		List<app.terminal.HerdEvent> events = new ArrayList<>();
		// A reply without an events array gives an empty list, not null.
		if (array == null) return events;
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Entries that are not JSON objects are skipped, and the rest keep the reply's order.
			if (item != null) events.add(app.terminal.HerdEvent.fromJson(item));
		}
		return events;
	}
}
