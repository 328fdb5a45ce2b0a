/*
 * Drives the /local/update endpoints of the local proxy through LocalHttp, against the stub API
 * server whose data directory holds the package it offers. Each test starts the stub and a fresh
 * proxy, may point the saved endpoint elsewhere (an unreachable address or its own HttpServer),
 * then checks the JSON answers, the files under files/update and the installer intent that gets
 * started.
 */
package app.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import apiserver.StubApiServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The /local/update jobs of UpdateManager against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The package the stub serves; its length and bytes are what size, done, total and the
     * downloaded file are compared with.
     */
    private final File served = new File(StubApiServer.defaultDataDir(), "update/FreeGM-Games-1.0.16.apk");
    private Application app;
    private StubApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = LocalHttp.startStub(app);
        LocalHttp.freshProxy(app);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private String status() throws Exception {
        return LocalHttp.call("/local/update/status", null).getString("status");
    }

    @Test
    public void checkReportsTheUpdateAndADismissedSig() throws Exception {
        JSONObject c = LocalHttp.call("/local/update/check?manual=1", null);
        assertTrue(c.getBoolean("has_update"));
        assertEquals(served.length(), c.getLong("size"));
        assertFalse(c.getBoolean("dismissed"));
        // The sig from the check is what dismiss takes; a later check without manual=1 then
        // reports that update as dismissed.
        assertTrue(LocalHttp.call("/local/update/dismiss", "{\"sig\":\"" + c.getString("sig") + "\"}").getBoolean("ok"));
        assertTrue(LocalHttp.call("/local/update/check", null).getBoolean("dismissed"));
    }

    @Test
    public void checkSeesThatTheServedPackageIsTheInstalledOne() throws Exception {
        // With the app's own sourceDir pointing at the served package, the check finds nothing
        // newer to offer.
        app.getApplicationInfo().sourceDir = served.getAbsolutePath();
        assertFalse(LocalHttp.call("/local/update/check", null).getBoolean("has_update"));
    }

    @Test
    public void checkWithoutServerGivesTheError() throws Exception {
        // An unreachable endpoint makes check answer ok false with the user-facing message rather
        // than throwing.
        LocalHttp.setEndpoint(app, LocalHttp.deadUrl());
        JSONObject c = LocalHttp.call("/local/update/check", null);
        assertFalse(c.getBoolean("ok"));
        assertFalse(c.getBoolean("has_update"));
        assertEquals("无法连接服务器，请联系客服或管理员", c.getString("msg"));
    }

    @Test
    public void startDownloadsInTheBackgroundAndOpensTheInstaller() throws Exception {
        // Starting against the unreachable endpoint leaves the job in downloading, which gives the
        // test time to plant a stale part file before the real server is set.
        LocalHttp.setEndpoint(app, LocalHttp.deadUrl());
        assertEquals("已开始下载更新", LocalHttp.call("/local/update/start", "{}").getString("msg"));
        // A second start while the first job runs gets the in-progress message, not the start
        // message.
        assertEquals("正在更新中", LocalHttp.call("/local/update/start", "{}").getString("msg"));
        assertEquals("downloading", status());
        File part = new File(app.getFilesDir(), "update/FreeGM-Games.apk.part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), new byte[(int) served.length() + 10]);  // a leftover longer than the package
        LocalHttp.setEndpoint(app, api.baseUrl());
        LocalHttp.waitUntil(() -> { try { return status().equals("done"); } catch (Exception e) { return false; } });
        JSONObject s = LocalHttp.call("/local/update/status", null);
        // done and total both equal the served length, so the oversized leftover was not counted
        // as progress, and the file is byte for byte the served package.
        assertEquals(served.length(), s.getLong("done"));
        assertEquals(served.length(), s.getLong("total"));
        File apk = new File(app.getFilesDir(), "update/FreeGM-Games.apk");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void aSecondChecksumMismatchEndsWithTheMessage() throws Exception {
        // Port 0 lets the system pick a free port; base uses the port actually bound so the link
        // can point back here.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + bad.getAddress().getPort();
        bad.createContext("/api/client/update/link", ex -> {
            // The link names a 2000-byte file at /f and an md5 that the 2000 bytes from /f do not
            // match, so each checksum check fails.
            byte[] b = ("{\"data\":{\"url\":\"" + base + "/f\",\"size\":2000,\"md5\":\"" + "0".repeat(32) + "\"}}").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        bad.createContext("/f", ex -> {
            byte[] b = new byte[2000];
            Arrays.fill(b, (byte) 'P');
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        bad.start();
        LocalHttp.setEndpoint(app, base);
        LocalHttp.call("/local/update/start", "{}");
        // The server is stopped only after the job has settled in error; status then carries the
        // checksum message.
        LocalHttp.waitUntil(() -> { try { return status().equals("error"); } catch (Exception e) { return false; } });
        bad.stop(0);
        assertEquals("更新包校验失败，请稍后重试", LocalHttp.call("/local/update/status", null).getString("error"));
    }

    @Test
    public void applyOpensTheInstallerForADownloadedPackage() throws Exception {
        // Apply looks for files/update/FreeGM-Games.apk: before it exists the answer says the
        // package is not ready; once the served bytes are copied there it says installing and an
        // ACTION_VIEW activity starts.
        assertEquals("更新包还没下载好", LocalHttp.call("/local/update/apply", "{}").getString("msg"));
        File apk = new File(app.getFilesDir(), "update/FreeGM-Games.apk");
        apk.getParentFile().mkdirs();
        Files.copy(served.toPath(), apk.toPath());
        assertEquals("正在安装更新", LocalHttp.call("/local/update/apply", "{}").getString("msg"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }
}
