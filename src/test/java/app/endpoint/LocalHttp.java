/*
 * Helpers shared by the endpoint tests: freshProxy swaps the static LocalProxyServer instance,
 * startStub and setEndpoint point the endpoint preference at a server, and send makes one HTTP
 * request and captures its status, content type and body. call wraps send for the proxy's JSON
 * endpoints, and waitUntil polls a condition with a deadline. An instance is one captured
 * response.
 */
package app.endpoint;

import android.content.Context;
import apiserver.StubApiServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/** Test helper: a fresh LocalProxyServer for the test's context, HTTP calls, the stub API server. */
final class LocalHttp {
    final int code;
    final String type;
    final String body;
    /**
     * Kept so tests can read response headers after the body has been read.
     */
    final HttpURLConnection conn;

    private LocalHttp(HttpURLConnection conn, int code, String body) {
        this.conn = conn;
        this.code = code;
        this.type = conn.getContentType();
        this.body = body;
    }

    static LocalProxyServer freshProxy(Context ctx) throws Exception {
        LocalProxyServer old = LocalProxyServer.instance;
        // Closes the old server's socket before clearing the static instance, so getInstance
        // builds a new server bound to ctx instead of returning the old one.
        if (old != null) old.getServerSocket().close();
        LocalProxyServer.instance = null;
        return LocalProxyServer.getInstance(ctx);
    }

    /** The stub API server on a free port, with the endpoint setting pointed at it. */
    static StubApiServer startStub(Context ctx) throws Exception {
        // Port 0 lets the system pick a free port; baseUrl reports the one chosen.
        StubApiServer api = new StubApiServer(StubApiServer.defaultDataDir(), 0);
        api.start();
        setEndpoint(ctx, api.baseUrl());
        return api;
    }

    static void setEndpoint(Context ctx, String url) {
        // commit writes synchronously, so a proxy or launcher built right after sees the new
        // endpoint.
        ctx.getSharedPreferences("freegm_endpoint", 0).edit().putString("endpoint", url).commit();
    }

    /** An address where nothing listens. */
    static String deadUrl() throws Exception {
        // The socket closes on return, leaving a port that was free a moment ago with nothing
        // listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    static LocalHttp send(String method, String url, String body, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(30000);
        if (range != null) c.setRequestProperty("Range", range);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // For status 400 and above the body is on the error stream; when no stream is available
        // the body stays empty.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) try (InputStream s = in) { s.transferTo(buf); }
        return new LocalHttp(c, code, buf.toString(StandardCharsets.UTF_8));
    }

    /** POST of a JSON body (GET when body is null) to the proxy; its JSON answer. */
    static JSONObject call(String path, String body) throws Exception {
        String base = LocalProxyServer.instance.getBaseUrl();
        // The answer must be JSON; any other body makes the JSONObject constructor throw.
        return new JSONObject(send(body == null ? "GET" : "POST", base + path, body, null).body);
    }

    static void waitUntil(BooleanSupplier done) throws Exception {
        // 30-second deadline, polled every 100 ms; the AssertionError fails the calling test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }
}
