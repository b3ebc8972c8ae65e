// Stand-in for an outside server: the update host the app's update screen checks (Settings, System,
// App updates; the "updateUrl" of UpdateManager). GET /release.json answers the release
// description {url, size, sha256, versionCode, versionName, notes}, with the size and SHA-256
// computed from the file it serves; GET /update.apk serves that file. With setCorrupt(true), or under
// the /corrupt/ prefix (/corrupt/release.json), the description stays the same but the file served
// has one byte changed, so the app's verification must refuse it. Only for tests and the start
// runner, on 127.0.0.1.
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * A small update host. {@link #start()} binds an ephemeral port on 127.0.0.1 and returns the base
 * URL; point the app at {@link #releaseUrl()}. The file is a zip archive built from the version
 * (a stand-in package), about 256 KiB.
 */
public final class UpdateStubServer {
    private final long versionCode;
    private final String versionName;
    private final byte[] file;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean corrupt;
    private HttpServer server;

    /** A release newer than the app's manifest version (versionCode 1). */
    public UpdateStubServer() {
        this(2, "1.1");
    }

    public UpdateStubServer(long versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.file = buildPackage(versionCode, versionName);
    }

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The release description's address, the value of the app's update host setting. */
    public String releaseUrl() {
        return baseUrl() + "/release.json";
    }

    /** From now on, serve the file with one byte changed (the description is unchanged). */
    public UpdateStubServer setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
        return this;
    }

    /** "GET /path" of each request, in order. */
    public List<String> requests() {
        return requests;
    }

    /** The good file, as the description describes it. */
    public byte[] file() {
        return file.clone();
    }

    public String sha256() {
        return sha256(file);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            boolean bad = corrupt || path.startsWith("/corrupt/");
            String name = path.startsWith("/corrupt/") ? path.substring("/corrupt".length()) : path;
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "application/json", "{\"error\":\"method not allowed\"}".getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("/release.json")) {
                // A relative url: the app resolves it against the description's address, so the
                // /corrupt/ prefix carries over to the file.
                JSONObject release = new JSONObject()
                        .put("url", "update.apk")
                        .put("size", file.length)
                        .put("sha256", sha256(file))
                        .put("versionCode", versionCode)
                        .put("versionName", versionName)
                        .put("notes", "Stand-in release " + versionName + ".");
                send(exchange, 200, "application/json", release.toString().getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("/update.apk")) {
                byte[] body = file.clone();
                if (bad) body[body.length / 2] ^= 0x5a;
                send(exchange, 200, "application/vnd.android.package-archive", body);
            } else {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "application/json", ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A zip with a description entry and 256 KiB of data drawn from a generator seeded by the version. */
    private static byte[] buildPackage(long versionCode, String versionName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("release.txt"));
                zip.write(("dev.dalsavik " + versionName + " (" + versionCode + ")\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                byte[] data = new byte[256 * 1024];
                new Random(versionCode * 31 + versionName.hashCode()).nextBytes(data);
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(data);
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
