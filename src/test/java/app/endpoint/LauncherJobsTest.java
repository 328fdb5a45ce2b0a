/*
 * Exercises the /local/launcher endpoints of AppLauncher over HTTP through the local proxy, with a
 * StubApiServer as the endpoint and Robolectric's shadow package manager and started-activity
 * queue as the device. Each test seeds state first (saved tasks.json, apps registered in the
 * package manager), then calls launcher(), which builds a fresh proxy so the launcher reads that
 * state. Helpers share the launcher field: status() reads its task map directly, while task() goes
 * through the list endpoint. installAndWait polls until no download runs and the task has left
 * "downloading", and activity helpers drain the started-activity queue as they read it.
 */
package app.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import apiserver.StubApiServer;
import com.freegm.assist.AssistPermissionActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The /local/launcher jobs of AppLauncher against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    /**
     * Three games share one title: a PC build, an ANDROID build, and an entry with no platform
     * whose title differs only in punctuation; the list test expects only 1001 back, so the PC
     * entry and the near-duplicate are both left out.
     */
    private static final String GAMES = "{\"games\":[{\"id\":\"1000\",\"title\":\"Star Puzzle\",\"platform\":\"PC\"},"
        + "{\"id\":\"1001\",\"title\":\"Star Puzzle\",\"platform\":\"ANDROID\"},{\"id\":\"1009\",\"title\":\"Star-Puzzle!\"}]}";
    private Application app;
    private StubApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static context on AssistSession so each test starts without one from an
        // earlier test.
        session.AssistSession.appContext = null;
        // Starts the API server on a free port and points the endpoint preference at it; tearDown
        // stops it.
        api = LocalHttp.startStub(app);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private AppLauncher launcher() throws Exception {
        // Each call closes any previous proxy and builds a new one, so the launcher sees
        // tasks.json and preferences as they are now; saveTasks and installApp must run before it.
        return LocalHttp.freshProxy(app).getRouter().getLauncher();
    }

    /** Saved tasks, as a stopped app leaves them in files/launcher/tasks.json. */
    private void saveTasks(JSONObject... tasks) throws Exception {
        // The launcher reads this file when it is created, which is how tests seed saved tasks
        // before launcher().
        File f = new File(app.getFilesDir(), "launcher/tasks.json");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), new JSONArray(tasks).toString());
    }

    private void installApp(String pkg, String label) {
        // Registers the package both as installed and as resolving the MAIN/LAUNCHER intent, with
        // activity pkg + ".Main", the class the launch test expects to be started first.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private JSONObject task(String id) throws Exception {
        // Goes through the list endpoint, so it sees statuses as the endpoint reports them;
        // returns null when the id is not listed.
        JSONArray list = LocalHttp.call("/local/launcher/list", "{}").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        return null;
    }

    private JSONObject installAndWait(String id) throws Exception {
        // Sends the synthetic title "G" + id; the reply must be the download-started message
        // before waiting begins.
        JSONObject r = LocalHttp.call("/local/launcher/install", "{\"id\":\"" + id + "\",\"title\":\"G" + id + "\"}");
        assertEquals("已开始下载", r.getString("msg"));
        // Right after the call the status is already "downloading", so waiting only for an empty
        // running set could return before the job is registered; requiring the status to have
        // moved on closes that gap. waitUntil fails after 30 seconds.
        LocalHttp.waitUntil(() -> launcher.getRunning().isEmpty() && !"downloading".equals(status(id)));
        return task(id);
    }

    /**
     * Set by each test from launcher() before any helper reads it; status() would throw a
     * NullPointerException otherwise.
     */
    private AppLauncher launcher;

    private String status(String id) {
        // Reads the in-memory task map without an HTTP round trip, which keeps polling in
        // waitUntil cheap.
        JSONObject t = launcher.getTaskMap().get(id);
        return t == null ? null : t.optString("status");
    }

    /** Class names of the activities started since the last call, latest first. */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) names.add(i.getComponent().getClassName());
        return names;
    }

    private Intent nextActivity(String action) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) if (action.equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void listBindsInstalledAppsAndLeavesOutPcAndDuplicates() throws Exception {
        // The label carries extra text after the game title, yet the list still binds this package
        // to game 1001.
        installApp("com.example.starpuzzle", "Star Puzzle 官方版");
        launcher = launcher();
        JSONArray list = LocalHttp.call("/local/launcher/list", GAMES).getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("1001", list.getJSONObject(0).getString("id"));
        assertEquals("installed", list.getJSONObject(0).getString("status"));
        assertEquals("com.example.starpuzzle", list.getJSONObject(0).getString("pkgName"));
        // The binding is also persisted in the launcher's installed file as id mapped to an object
        // holding "pkg".
        JSONObject bindings = new JSONObject(Files.readString(launcher.getInstalledFile().toPath()));
        assertEquals("com.example.starpuzzle", bindings.getJSONObject("1001").getString("pkg"));
    }

    @Test
    public void listMarksGoneGamesUninstalledAfterTenMinutesAndSortsById() throws Exception {
        long now = System.currentTimeMillis();
        // Neither package is installed; only record "9" lacks a recent updatedAt, and only it is
        // reported uninstalled, while "10", stamped now, still counts as installed. The expected
        // order puts "10" ahead of "9".
        saveTasks(AppLauncher.buildInstalledRecord("9", "Old", "com.gone.old"),
            AppLauncher.buildInstalledRecord("10", "New", "com.gone.new").put("updatedAt", now));
        launcher = launcher();
        JSONArray list = LocalHttp.call("/local/launcher/list", "{}").getJSONArray("list");
        assertEquals("10", list.getJSONObject(0).getString("id"));
        assertEquals("installed", list.getJSONObject(0).getString("status"));
        assertEquals("uninstalled", list.getJSONObject(1).getString("status"));
        assertEquals("游戏已卸载", list.getJSONObject(1).getString("error"));
    }

    @Test
    public void installDownloadsChecksBindsAndOpensTheInstaller() throws Exception {
        launcher = launcher();
        JSONObject t = installAndWait("1001");
        assertEquals("installed", t.getString("status"));
        assertEquals("com.example.starpuzzle", t.getString("pkgName"));
        // exePath names the downloaded APK, and done equal to total shows the download completed.
        File apk = new File(t.getString("exePath"));
        assertTrue(apk.isFile());
        assertEquals(t.getLong("total"), t.getLong("done"));
        assertEquals("com.example.starpuzzle",
            new JSONObject(Files.readString(launcher.getInstalledFile().toPath())).getJSONObject("1001").getString("pkg"));
        // The installer intent carries the APK as a content URI with read permission granted
        // rather than as a file path.
        Intent installer = nextActivity(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installFindsTheApkInsideAZip() throws Exception {
        launcher = launcher();
        // Game 1002's download is a zip; the task ends bound to the package of the APK inside it,
        // and its first launch item names that APK.
        JSONObject t = installAndWait("1002");
        assertEquals("installed", t.getString("status"));
        assertEquals("com.example.fruitlink", t.getString("pkgName"));
        assertEquals("fruit-link.apk", t.getJSONArray("launchItems").getJSONObject(0).getString("name"));
    }

    @Test
    public void installRefusesGamesWithoutAMobilePackage() throws Exception {
        launcher = launcher();
        // Both 1003 and 1004 end with status "error", each with its own message: no mobile package
        // for one, a web game to open directly for the other.
        JSONObject pc = installAndWait("1003");
        assertEquals("error", pc.getString("status"));
        assertEquals("暂无手机版安装包，请联系客服或管理员", pc.getString("error"));
        assertEquals("这是网页游戏，请直接打开游玩", installAndWait("1004").getString("error"));
    }

    @Test
    public void downloadErrorPaths() throws Exception {
        launcher = launcher();
        File dir = new File(app.getFilesDir(), "dl");
        dir.mkdirs();
        File dest = new File(dir, "a.apk");
        JSONObject t = new JSONObject();
        String msg = null;
        // A file name not among the game's files makes downloadPartFile throw with the not-found
        // message.
        try { launcher.downloadPartFile("1001", 0, "nope.apk", dest, t, 0, 0, ""); } catch (Exception e) { msg = e.getMessage(); }
        assertEquals("没有找到这个文件", msg);
        try {
            // This URL answers with an HTML page instead of the package; the launcher treats that
            // as an expired cloud-drive address.
            launcher.downloadFileRanged(api.baseUrl() + "/m/index.html", "", "", new File(dir, "b.part"), dest, t, 0, 0, "", "1001", Long.MAX_VALUE);
            msg = null;
        } catch (Exception e) { msg = e.getMessage(); }
        assertEquals("网盘地址已失效，正在换新地址", msg);

        // This server always answers 206 with a range starting at byte 0 while the part file
        // already holds 2 bytes, so the resume offset is wrong; the launcher must throw and leave
        // the part file untouched at 2 bytes.
        HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wrong.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Range", "bytes 0-3/10");
            ex.sendResponseHeaders(206, 4);
            ex.getResponseBody().write("abcd".getBytes());
            ex.close();
        });
        wrong.start();
        File part = new File(dir, "c.part");
        Files.write(part.toPath(), new byte[]{1, 2});
        try {
            launcher.downloadFileRanged("http://127.0.0.1:" + wrong.getAddress().getPort() + "/f", "", "", part, dest, t, 0, 10, "", "1001", Long.MAX_VALUE);
            msg = null;
        } catch (Exception e) { msg = e.getMessage(); }
        wrong.stop(0);
        assertEquals("续传起点不符，换新地址", msg);
        assertEquals(2, part.length());

        // Here the checksum check fails: finishPartialFile returns false, renames the part to a
        // ".bad" file, and creates no destination file.
        assertFalse(launcher.finishPartialFile(part, dest, 2, "00000000000000000000000000000000", t, 0));
        assertTrue(new File(dir, "c.part.bad").isFile());
        assertFalse(dest.exists());

        // A package changed upstream ends after the second failed check instead of downloading again and again.
        long size = new File(StubApiServer.defaultDataDir(), "games/1001/files/star-puzzle.apk").length();
        // Runs on its own thread so get can bound it to 20 seconds; the id is marked cancelled in
        // finally so a loop still running after a timeout stops.
        Future<?> changed = Executors.newSingleThreadExecutor().submit(() -> {
            launcher.downloadPartFile("1001", 0, "star-puzzle.apk", dest, t, 0, size, "0".repeat(32));
            return null;
        });
        try {
            changed.get(20, TimeUnit.SECONDS);
            msg = null;
        } catch (ExecutionException e) {
            msg = e.getCause().getMessage();
        } finally {
            launcher.getCancelledIds().add("1001");
        }
        assertEquals("网盘上的安装包已更新，请重新点击下载", msg);
    }

    @Test
    public void cancelPausesAndASecondInstallCarriesOn() throws Exception {
        // The install request connects but gets no answer, so the job stays in the running set
        // long enough to be cancelled.
        ServerSocket silent = new ServerSocket(0);  // takes the connection, never answers
        LocalHttp.setEndpoint(app, "http://127.0.0.1:" + silent.getLocalPort());
        launcher = launcher();
        LocalHttp.call("/local/launcher/install", "{\"id\":\"1001\",\"title\":\"Star Puzzle\"}");
        assertEquals("downloading", status("1001"));
        LocalHttp.waitUntil(() -> launcher.getRunning().contains("1001"));
        assertTrue(LocalHttp.call("/local/launcher/cancel", "{\"id\":\"1001\"}").getBoolean("ok"));
        // The paused loop still waits on the server: a second one must not start beside it.
        assertEquals("正在下载中", LocalHttp.call("/local/launcher/install", "{\"id\":\"1001\"}").getString("msg"));
        silent.close();
        // Closing the socket fails the pending request, which lets the paused loop end and leave
        // the running set.
        LocalHttp.waitUntil(() -> launcher.getRunning().isEmpty());
        assertEquals("canceled", task("1001").getString("status"));
        assertEquals("已暂停下载", task("1001").getString("error"));

        File source = new File(StubApiServer.defaultDataDir(), "games/1001/files/star-puzzle.apk");
        byte[] bytes = Files.readAllBytes(source.toPath());
        // A 100-byte prefix of the real package is left where the launcher keeps partial
        // downloads; the second install resumes from it, and the final file must match the source
        // byte for byte.
        File part = new File(app.getFilesDir(), "launcher/packages/1001/star-puzzle.apk.part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), java.util.Arrays.copyOf(bytes, 100));
        LocalHttp.setEndpoint(app, api.baseUrl());
        JSONObject t = installAndWait("1001");
        assertEquals("installed", t.getString("status"));
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(new File(t.getString("exePath")).toPath())));
    }

    @Test
    public void downloadsRunningAtStopResumeOnStart() throws Exception {
        // A task saved as "downloading" is resumed when the launcher is created and reaches
        // "installed" with no install call.
        saveTasks(new JSONObject().put("id", "1001").put("title", "Star Puzzle").put("status", "downloading"));
        launcher = launcher();
        LocalHttp.waitUntil(() -> "installed".equals(status("1001")));
    }

    @Test
    public void launchStartsTheGameAndAsksForTheBallOnce() throws Exception {
        installApp("com.example.starpuzzle", "Star Puzzle");
        launcher = launcher();
        // The list call binds 1001 to the installed package before launching.
        LocalHttp.call("/local/launcher/list", GAMES);
        JSONObject r = LocalHttp.call("/local/launcher/launch", "{\"id\":\"1001\"}");
        assertEquals("正在启动「Star Puzzle」", r.getString("msg"));
        // The first launch starts the game and then AssistPermissionActivity; the second starts
        // only the game, so the permission screen is asked for once.
        assertEquals(Arrays.asList("com.example.starpuzzle.Main", AssistPermissionActivity.class.getName()), started());
        LocalHttp.call("/local/launcher/launch", "{\"id\":\"1001\"}");
        assertEquals(Arrays.asList("com.example.starpuzzle.Main"), started());

        // An id with no task or binding answers that the game is not installed.
        assertEquals("游戏尚未安装", LocalHttp.call("/local/launcher/launch", "{\"id\":\"777\"}").getString("msg"));
    }

    @Test
    public void launchOpensTheInstallerWhenOnlyTheApkIsThere() throws Exception {
        launcher = launcher();
        installAndWait("1001");
        // Drops the installer intent the install itself started, so the one found below comes from
        // launch.
        shadowOf(app).clearNextStartedActivities();
        JSONObject r = LocalHttp.call("/local/launcher/launch", "{\"id\":\"1001\"}");
        assertEquals("请完成安装后再启动", r.getString("msg"));
        assertEquals("application/vnd.android.package-archive", nextActivity(Intent.ACTION_VIEW).getType());
    }

    @Test
    public void verifyReportsTheInstallRecord() throws Exception {
        // A manifest of two entries is reported as total 2, and installDir comes back as
        // install_dir.
        saveTasks(AppLauncher.buildInstalledRecord("1001", "Star Puzzle", "p")
            .put("manifest", new JSONArray("[{\"name\":\"a\"},{\"name\":\"b\"}]")).put("installDir", "/x"));
        launcher = launcher();
        JSONObject r = LocalHttp.call("/local/launcher/verify", "{\"id\":\"1001\"}");
        assertEquals(2, r.getInt("total"));
        assertEquals("/x", r.getString("install_dir"));
        assertEquals("未找到安装记录", LocalHttp.call("/local/launcher/verify", "{\"id\":\"5\"}").getString("msg"));
    }

    @Test
    public void removeDropsTaskFilesAndBindingForGood() throws Exception {
        installApp("com.example.starpuzzle", "Star Puzzle");
        launcher = launcher();
        LocalHttp.call("/local/launcher/list", GAMES);
        // The package directory is created here only so the test can check that remove deletes it.
        File dir = new File(launcher.getPackagesDir(), "1001");
        dir.mkdirs();
        assertTrue(LocalHttp.call("/local/launcher/remove", "{\"id\":\"1001\"}").getBoolean("ok"));
        assertFalse(dir.exists());
        assertFalse(new JSONObject(Files.readString(launcher.getInstalledFile().toPath())).has("1001"));
        // Resetting the refresh time lets the next list call rebind from GAMES; 1001 must still be
        // absent although its app stays installed.
        launcher.setLastRefreshTime(0);
        JSONArray list = LocalHttp.call("/local/launcher/list", GAMES).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) assertFalse(list.getJSONObject(i).getString("id").equals("1001"));
    }

    @Test
    public void uninstallAlsoOpensTheSystemUninstallScreen() throws Exception {
        saveTasks(AppLauncher.buildInstalledRecord("1001", "Star Puzzle", "com.example.starpuzzle"));
        launcher = launcher();
        // Uninstall drops the task, so task() returns null, and starts ACTION_DELETE for the bound
        // package.
        assertEquals("已清理安装包", LocalHttp.call("/local/launcher/uninstall", "{\"id\":\"1001\"}").getString("msg"));
        Intent delete = nextActivity(Intent.ACTION_DELETE);
        assertEquals("package:com.example.starpuzzle", delete.getDataString());
        assertEquals(null, task("1001"));
    }
}
