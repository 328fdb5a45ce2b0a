/*
 * Tests the local proxy's own /local endpoints, its forwarding of other paths to the API server,
 * and the ResourceServer that serves files from the app's HTTP directory. setUp starts the API
 * server, points the endpoint preference at it and builds a fresh proxy. Resource tests write
 * their files first and then rebind the server's static socket under ResourceServer.lock.
 * Activities opened by endpoints are read in order from Robolectric's started-activity queue.
 */
package app.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import apiserver.StubApiServer;
import com.freegm.ui.PayWebActivity;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local servers and the local API over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class LocalServersTest {
    private Application app;
    private StubApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        session.AssistSession.appContext = null;
        api = LocalHttp.startStub(app);
        LocalHttp.freshProxy(app);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Binds the resource server for this test's files, from the endpoint's port upward. */
    private String restartResourceServer() throws Exception {
        // The old socket is closed and the field cleared before start, so start binds again
        // instead of keeping the earlier server.
        synchronized (ResourceServer.lock) {
            if (ResourceServer.serverSocket != null) ResourceServer.serverSocket.close();
            ResourceServer.serverSocket = null;
            ResourceServer.start(app);
        }
        return "http://127.0.0.1:" + ResourceServer.port;
    }

    @Test
    public void proxyAnswersLocalPathsAndForwardsTheRest() throws Exception {
        // Answered by the proxy itself, with no call to the API server.
        JSONObject win = LocalHttp.call("/local/win/state", null);
        assertTrue(win.getBoolean("ok"));
        assertFalse(win.getBoolean("maximized"));

        String base = LocalProxyServer.instance.getBaseUrl();
        // A path outside /local is forwarded to the API server; the body must equal the data file
        // decoded as UTF-8.
        LocalHttp page = LocalHttp.send("GET", base + "/m/index.html", null, null);
        assertEquals(200, page.code);
        assertTrue(page.type.startsWith("text/html"));
        assertEquals(new String(Files.readAllBytes(new File(StubApiServer.defaultDataDir(), "m/index.html").toPath()),
            StandardCharsets.UTF_8), page.body);

        // Errors from the API server pass through with their status and JSON message.
        LocalHttp missing = LocalHttp.send("GET", base + "/api/launcher/web/nope", null, null);
        assertEquals(404, missing.code);
        assertEquals("没有找到这个游戏", new JSONObject(missing.body).getString("message"));

        // A missing icon still answers with type image/png, alongside the 404.
        LocalHttp icon = LocalHttp.send("GET", base + "/local/emu/icon", null, null);
        assertEquals(404, icon.code);
        assertEquals("image/png", icon.type);
    }

    @Test
    public void resourceServerServesFilesOverHttp() throws Exception {
        File http = ResourceServer.getHttpDir(app);
        new File(http, "site/sub").mkdirs();
        Files.write(new File(http, "site/index.html").toPath(), "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(http, "sub.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // A dot file must be left out of the directory listing.
        Files.write(new File(http, ".hidden").toPath(), new byte[1]);
        String base = restartResourceServer();

        LocalHttp txt = LocalHttp.send("GET", base + "/sub.txt", null, null);
        assertEquals(200, txt.code);
        assertEquals("text/plain; charset=utf-8", txt.type);
        assertEquals("0123456789", txt.body);
        // Last-Modified uses the HTTP date format, which ends in "GMT".
        assertTrue(txt.conn.getHeaderField("Last-Modified").endsWith("GMT"));
        // HEAD reports the full length of 10 bytes with an empty body.
        LocalHttp head = LocalHttp.send("HEAD", base + "/sub.txt", null, null);
        assertEquals("10", head.conn.getHeaderField("Content-Length"));
        assertEquals("", head.body);

        // A directory holding index.html serves that file; the root has none and gets a listing
        // that links each entry with a leading slash.
        assertEquals("<p>hi</p>", LocalHttp.send("GET", base + "/site/", null, null).body);
        String listing = LocalHttp.send("GET", base + "/", null, null).body;
        assertTrue(listing.contains("href=\"/site/\"") && listing.contains("href=\"/sub.txt\""));
        assertFalse(listing.contains(".hidden"));

        // Ranges on the 10-byte "0123456789": bytes=2-4 gives "234" as 2-4/10; the open end 7-
        // runs to the last byte, 7-9; the suffix -2 takes the final two bytes, 8-9.
        String[][] ranges = {{"bytes=2-4", "234", "bytes 2-4/10"}, {"bytes=7-", "789", "bytes 7-9/10"},
            {"bytes=-2", "89", "bytes 8-9/10"}};
        for (String[] r : ranges) {
            LocalHttp part = LocalHttp.send("GET", base + "/sub.txt", null, r[0]);
            assertEquals(206, part.code);
            assertEquals(r[1], part.body);
            assertEquals(r[2], part.conn.getHeaderField("Content-Range"));
        }

        assertEquals(404, LocalHttp.send("GET", base + "/nothing.txt", null, null).code);
        // An encoded ".." that would climb out of the HTTP directory into shared_prefs gets 404,
        // the same as a missing file.
        assertEquals(404, LocalHttp.send("GET", base + "/%2e%2e/shared_prefs", null, null).code);
        // A POST to a file is refused with 405.
        assertEquals(405, LocalHttp.send("POST", base + "/sub.txt", "{}", null).code);
    }

    @Test
    public void resourceServerTakesTheNextPortAndIsRebound() throws Exception {
        // The endpoint's port is taken, so the resource server must bind one of the next 10 ports
        // above it.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            LocalHttp.setEndpoint(app, "http://127.0.0.1:" + taken.getLocalPort());
            restartResourceServer();
            assertTrue(ResourceServer.port > taken.getLocalPort() && ResourceServer.port <= taken.getLocalPort() + 10);
        }
        // After its socket is closed, the server binds again on its own; the wait checks that a
        // new open socket appears.
        ResourceServer.ensureStarted(app);
        ResourceServer.serverSocket.close();
        LocalHttp.waitUntil(() -> ResourceServer.serverSocket != null && !ResourceServer.serverSocket.isClosed());
        LocalHttp.setEndpoint(app, api.baseUrl());
        // Switching the endpoint moves startPort to the new endpoint's port and the bound port
        // above it; both are polled, since the rebind happens in the background.
        LocalHttp.waitUntil(() -> ResourceServer.startPort == api.port() && ResourceServer.port > api.port());
    }

    @Test
    public void resourcePingAndStatus() throws Exception {
        restartResourceServer();
        assertTrue(LocalHttp.call("/local/res/ping", null).getBoolean("ok"));
        JSONObject status = LocalHttp.call("/local/res/status", null);
        assertEquals(1, status.getInt("running"));
        // The foreground field mirrors ResourceService.running at the time of the call.
        assertEquals(com.freegm.web.ResourceService.running ? 1 : 0, status.getInt("foreground"));
        assertTrue(status.has("battery_ignored"));
        synchronized (ResourceServer.lock) {
            ResourceServer.serverSocket.close();
            // close() returns before the thread blocked in accept() wakes, and that thread still takes a connection
            // that comes first: wait for it to end, or the probe below may be answered.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("fgm-res-accept")) t.join(5000);
            // Still inside the lock and with no accept thread left, ping must fail with the
            // service-not-responding message.
            JSONObject ping = LocalHttp.call("/local/res/ping", null);
            assertFalse(ping.getBoolean("ok"));
            assertEquals("服务未响应，请重启 App 后重试", ping.getString("msg"));
        }
    }

    @Test
    public void sessionIsSavedAndReadBack() throws Exception {
        // Saving the session also stores the token in the freegm_assist preferences, and
        // /local/assist/session overwrites that token.
        assertTrue(LocalHttp.call("/local/session", "{\"token\":\"t1\",\"user\":\"u1\"}").getBoolean("ok"));
        JSONObject got = LocalHttp.call("/local/session", null);
        assertEquals("t1", got.getString("token"));
        assertEquals("u1", got.getString("user"));
        assertEquals("t1", app.getSharedPreferences("freegm_assist", 0).getString("token", ""));
        LocalHttp.call("/local/assist/session", "{\"token\":\"t2\"}");
        assertEquals("t2", app.getSharedPreferences("freegm_assist", 0).getString("token", ""));
    }

    @Test
    public void openSendsPayLinksToThePayScreen() throws Exception {
        // A payment link goes to PayWebActivity with the url and a fixed referer; other links open
        // through ACTION_VIEW, and an empty url is refused.
        assertTrue(LocalHttp.call("/local/open", "{\"url\":\"https://wx.tenpay.com/pay?a=1\"}").getBoolean("ok"));
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(PayWebActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("https://wx.tenpay.com/pay?a=1", pay.getStringExtra("url"));
        assertEquals("https://gamesite.example/", pay.getStringExtra("referer"));

        LocalHttp.call("/local/open", "{\"url\":\"https://other.example/x\"}");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());

        JSONObject empty = LocalHttp.call("/local/open", "{\"url\":\"\"}");
        assertFalse(empty.getBoolean("ok"));
        assertEquals("链接无效", empty.getString("msg"));
    }

    @Test
    public void fixedAnswers() throws Exception {
        // Each window command answers with maximized false.
        for (String p : new String[]{"/local/win/drag", "/local/win/minimize", "/local/win/close"}) {
            assertFalse(LocalHttp.call(p, "{}").getBoolean("maximized"));
        }
        JSONObject settings = LocalHttp.call("/local/settings", null);
        assertEquals("应用内部存储（自动管理）", settings.getString("active_dir"));
        // The folder dialog always reports canceled "1", and the emulator dialog answers with a
        // fixed message.
        assertEquals("1", LocalHttp.call("/local/dialog/folder", "{}").getString("canceled"));
        assertEquals("手机端无需设置模拟器", LocalHttp.call("/local/dialog/exe", "{}").getString("msg"));
        assertTrue(LocalHttp.call("/local/flash/status", null).getBoolean("installed"));
        assertFalse(LocalHttp.call("/local/flash/download", "{}").getBoolean("ok"));
        assertFalse(LocalHttp.call("/local/flash/remove", "{}").getBoolean("ok"));
        assertEquals("请重新下载安装", LocalHttp.call("/local/launcher/repair", "{}").getString("msg"));
        assertTrue(LocalHttp.call("/local/launcher/folder", "{}").getBoolean("ok"));

        // The battery call opens the screen for ignoring battery optimizations for this package,
        // and the usage call opens the usage access settings.
        assertEquals("已打开设置", LocalHttp.call("/local/res/battery", "{}").getString("msg"));
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        assertTrue(LocalHttp.call("/local/assist/usage", "{}").getBoolean("ok"));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
