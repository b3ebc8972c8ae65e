package app.relay;

import a0.A_2;
import a0.C_2;
import a0.D_2;
import a0.x_2;
import a0.y_2;

import app.json.CoreUtils;
import app.json.JsonUtils;
import app.net.HttpUtils;
import app.terminal.ChatMessage;
import app.terminal.Insight;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;
import app.terminal.WorkItem;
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

/**
 * Client for the relay HTTP API. Every write carries the caller's expected_generation and an
 * idempotency key, and delivery problems come back as a Receipt instead of an exception.
 */
public final class SessionClient {
	public final a0.p_2 baseUrl;
	public final String token;
	public final a0.v_2 baseClient;
	public final a0.v_2 timeoutClient;

	public SessionClient(String relayBaseUrl, String token) {
		a0.v_2 http = HttpDefaults.client;
		this.token = token;
		this.baseClient = http;
		String trimmed = Q.m_2.M0(relayBaseUrl, '/');
		a0.o_2 urlBuilder = new a0.o_2();
		urlBuilder.f(null, trimmed);
		baseUrl = urlBuilder.d();
		a0.u_2 clientBuilder = this.baseClient.a();
		clientBuilder.c(45L, TimeUnit.SECONDS);
		timeoutClient = new a0.v_2(clientBuilder);
	}

	/**
	 * Each call makes a fresh random key, which recover later uses to find the stored receipt. A
	 * retry of the same action must reuse that key, so calling submit again would count as a new
	 * action.
	 */
	public static Receipt submit(SessionClient client, List path, JSONObject body) {
		String key = UUID.randomUUID().toString();
		String json = body.toString();
		return client.deliver(path, HttpUtils.requestBody(json, HttpDefaults.json), key);
	}

	public final void authorize(x_2 builder) {
		builder.b("Authorization", "Bearer " + token);
	}

	/**
	 * Closes the response in every case. A missing body is treated as "". A non-success status
	 * throws the API error built from the status and the body. A success body must parse as a JSON
	 * object, so an empty 2xx body throws JSONException.
	 */
	public final JSONObject execute(y_2 request) {
		try {
			a0.v_2 http = this.baseClient;
			try (C_2 response = new e0.j_2(http, request, false).g()) {
				D_2 body = response.g;
				String text;
				if (body != null) {
					text = body.f();
				} else {
					text = null;
				}
				if (text == null) {
					text = "";
				}
				if (!response.e()) {
					throw HttpUtils.apiError(response.d, text);
				}
				return new JSONObject(text);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Sends "/model <name>" and only when it is ACCEPTED follows with an enter key press. Both use
	 * the same generation. Blocks the calling thread for 2.5 s between the two, and an interrupt
	 * ends the wait with InterruptedException.
	 */
	public final Receipt switchModel(int generation, String sessionId, String model) throws InterruptedException {
		Receipt receipt = sendMessage(generation, sessionId, "/model ".concat(model));
		ReceiptStatus accepted = ReceiptStatus.ACCEPTED;
		if (receipt.status != accepted) {
			return receipt;
		}
		Thread.sleep(2500L);
		return sendKeys(generation, sessionId, CoreUtils.listOf("enter"));
	}

	public final Receipt explain(int generation, String sessionId, String text) {
		try {
			List path = y.l_2.Y(new String[]{"v1", "sessions", sessionId, "actions", "explain"});
			// consent is always sent as true.
			JSONObject body = new JSONObject().put("text", text).put("consent", true).put("expected_generation", generation);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Each path element is added as its own URL segment, and query pairs are appended in the order
	 * given.
	 */
	public final JSONObject getJson(List path, x.a_2... query) {
		a0.o_2 url = baseUrl.f();
		Iterator iterator = path.iterator();
		while (iterator.hasNext()) {
			url.a((String) iterator.next());
		}
		for (x.a_2 parameter : query) {
			url.c((String) parameter.a, (String) parameter.b);
		}
		a0.p_2 built = url.d();
		x_2 request = new x_2();
		request.b = built;
		authorize(request);
		request.d("GET", null);
		return execute(request.a());
	}

	/**
	 * Returns null when the reply has no "insight" object.
	 */
	public final Insight insight(String id) throws JSONException {
		JSONObject insight = getJson(y.l_2.Y(new String[]{"v1", "sessions", id, "insight"})).optJSONObject("insight");
		Insight result;
		if (insight != null) {
			JSONObject context = insight.optJSONObject("context");
			String model = JsonUtils.optStringOrNull("model", insight);
			String effort = JsonUtils.optStringOrNull("effort", insight);
			// When context is present but has no "used", this is 0, not null.
			Integer used = context != null ? Integer.valueOf(context.optInt("used")) : null;
			Integer window;
			if (context != null) {
				// A "window" that is missing or JSON null gives null, not 0.
				if (context.isNull("window")) {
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
			int subagentCapacity = y.m_2.d0(subagentObjects);
			ArrayList subagents = new ArrayList<>(subagentCapacity);
			for (JSONObject subagent : (Iterable<JSONObject>) subagentObjects) {
				String description = subagent.optString("description");
				String type = JsonUtils.optStringOrNull("type", subagent);
				String state = subagent.optString("state");
				// working is true only for the exact state "working".
				boolean working = M.l_2.a(subagent.optString("state"), "working");
				String startedAt = JsonUtils.optStringOrNull("started_at", subagent);
				String endedAt = JsonUtils.optStringOrNull("ended_at", subagent);
				String step = JsonUtils.optStringOrNull("step", subagent);
				String subagentModel = JsonUtils.optStringOrNull("model", subagent);
				if (subagent.isNull("context_used")) {
					subagent = null;
				}
				Integer contextUsed = subagent != null ? Integer.valueOf(subagent.optInt("context_used")) : null;
				subagents.add(new WorkItem(description, type, state, working, startedAt, endedAt, step, subagentModel,
						contextUsed, null, null, 1536));
			}
			Iterable taskObjects = JsonUtils.jsonObjects(insight.optJSONArray("tasks"));
			int taskCapacity = y.m_2.d0(taskObjects);
			ArrayList tasks = new ArrayList<>(taskCapacity);
			for (JSONObject task : (Iterable<JSONObject>) taskObjects) {
				String command = task.optString("command");
				String state = task.optString("state");
				boolean running = M.l_2.a(task.optString("state"), "running");
				String startedAt = JsonUtils.optStringOrNull("started_at", task);
				String endedAt = JsonUtils.optStringOrNull("ended_at", task);
				JSONObject exitSource;
				// A missing or null exit_code gives null, so a real exit code of 0 stays distinct
				// from none.
				if (!task.isNull("exit_code")) {
					exitSource = task;
				} else {
					exitSource = null;
				}
				Integer exitCode = exitSource != null ? Integer.valueOf(exitSource.optInt("exit_code")) : null;
				JSONArray tail = task.optJSONArray("tail");
				// A missing tail array counts as length 0, so the loop never reaches getJSONArray,
				// which would throw on a missing key.
				N.a_2 indices = JsonUtils.until(0, tail != null ? tail.length() : 0);
				int tailCapacity = y.m_2.d0(indices);
				ArrayList tailLines = new ArrayList<>(tailCapacity);
				Iterator iterator = indices.iterator();
				while (((N.b_2) iterator).c) {
					int index = ((N.b_2) iterator).a();
					tailLines.add(task.getJSONArray("tail").optString(index));
				}
				tasks.add(new WorkItem(command, null, state, running, startedAt, endedAt, null, null, null, exitCode,
						tailLines, 448));
			}
			JSONObject limit = insight.optJSONObject("limit");
			// null only when there is no limit object. A limit without a message gives "".
			String limitMessage = limit != null ? limit.optString("message") : null;
			Iterable messageObjects = JsonUtils.jsonObjects(insight.optJSONArray("messages"));
			int messageCapacity = y.m_2.d0(messageObjects);
			ArrayList messages = new ArrayList<>(messageCapacity);
			for (JSONObject message : (Iterable<JSONObject>) messageObjects) {
				// Only the exact role "you" counts as sent by the user.
				boolean fromYou = M.l_2.a(message.optString("role"), "you");
				String text = message.optString("text");
				String at = message.optString("at");
				String photo = JsonUtils.optStringOrNull("photo", message);
				messages.add(new ChatMessage(fromYou, text, at, photo));
			}
			String step = JsonUtils.optStringOrNull("step", insight);
			result = new Insight(model, effort, used, window, subagents, tasks, limitMessage, messages, step);
		} else {
			result = null;
		}
		return result;
	}

	public final Receipt sendKeys(int generation, String sessionId, List keys) {
		try {
			List path = y.l_2.Y(new String[]{"v1", "sessions", sessionId, "actions", "keys"});
			JSONObject body = new JSONObject().put("keys", new JSONArray(keys)).put("expected_generation", generation);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final Receipt sendMessage(int generation, String id, String text) {
		try {
			List path = y.l_2.Y(new String[]{"v1", "sessions", id, "messages"});
			JSONObject body = new JSONObject().put("text", text).put("expected_generation", generation);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final JSONObject post(List path, A_2 body, String idempotencyKey, x.a_2... query) {
		x_2 request = new x_2();
		a0.o_2 url = baseUrl.f();
		Iterator iterator = path.iterator();
		while (iterator.hasNext()) {
			url.a((String) iterator.next());
		}
		for (x.a_2 parameter : query) {
			url.c((String) parameter.a, (String) parameter.b);
		}
		request.b = url.d();
		authorize(request);
		// Without a key, the POST carries no Idempotency-Key header.
		if (idempotencyKey != null) {
			request.b("Idempotency-Key", idempotencyKey);
		}
		request.d("POST", body);
		return execute(request.a());
	}

	/**
	 * Returns null only for the API error code action_not_found. Every other error propagates.
	 */
	public final Receipt lookupReceipt(String idempotencyKey) {
		try {
			Receipt receipt;
			try {
				// lets the compiler accept the catch below; the exception arrives undeclared
				if (false) {
					throw (ApiException) null;
				}
				JSONObject json = getJson(y.l_2.Y(new String[]{"v1", "actions"}), new x.a_2("idempotency_key", idempotencyKey))
						.getJSONObject("receipt");
				receipt = CoreUtils.toReceipt(json);
			} catch (ApiException e) {
				if (!M.l_2.a(e.code, "action_not_found")) {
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
			List path = y.l_2.Y(new String[]{"v1", "sessions", sessionId, "actions", "review"});
			JSONObject body = new JSONObject().put("revision", revision).put("decision", approve ? "approve" : "request_changes")
					.put("note", note == null ? "" : note).putOpt("file_path", filePath).putOpt("hunk_header", hunkHeader);
			return submit(this, path, body);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * A 4xx is final. It becomes REJECTED with an empty id, and no lookup is made. Other statuses
	 * and transport errors may have reached the relay, so they go to recover.
	 */
	public final Receipt deliver(List path, A_2 body, String idempotencyKey, x.a_2... query) {
		Receipt receipt;
		try {
			// lets the compiler accept the catch below; the exception arrives undeclared
			if (false) {
				throw (ApiException) null;
			}
			JSONObject json = post(path, body, idempotencyKey, Arrays.copyOf(query, query.length)).getJSONObject("receipt");
			receipt = CoreUtils.toReceipt(json);
		} catch (ApiException e) {
			int status = e.status;
			if (400 <= status && status < 500) {
				String joined = y.k_2.o0(path, "/", null, null, null, 62);
				ReceiptStatus rejected = ReceiptStatus.REJECTED;
				String message = e.getMessage();
				String detail = e.code + ": " + message;
				receipt = new Receipt("", idempotencyKey, joined, rejected, detail, null);
			} else {
				receipt = recover(path, idempotencyKey, e);
			}
		} catch (Exception e) {
			receipt = recover(path, idempotencyKey, e);
		}
		return receipt;
	}

	/**
	 * Asks the relay whether the action was stored under this key. If no receipt comes back, the
	 * result is UNKNOWN with the original error's text, or "connection lost" when that error has
	 * no message, because the POST's outcome cannot be known.
	 */
	public final Receipt recover(List path, String idempotencyKey, Exception error) {
		Object result;
		try {
			result = lookupReceipt(idempotencyKey);
		} catch (Throwable e) {
			result = CoreUtils.failure(e);
		}
		Receipt receipt = (Receipt) (result instanceof x.b_2 ? null : result);
		if (receipt == null) {
			String message;
			receipt = new Receipt("", idempotencyKey, y.k_2.o0(path, "/", null, null, null, 62), ReceiptStatus.UNKNOWN,
					"delivery uncertain: ".concat((message = error.getMessage()) == null ? "connection lost" : message),
					null);
		}
		return receipt;
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
