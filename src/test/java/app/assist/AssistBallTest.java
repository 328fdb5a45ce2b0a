/*
 * Robolectric tests for the assist ball: the AssistService windows, dragging and tapping
 * BallIconView, the overlay that AssistHelper opens, and the /local/assist routes of
 * LocalApiRouter. Requests go straight to router.handleRequest with no socket, and window state is
 * read from ShadowWindowManagerImpl's view list. Positions are compared in pixels on the 720x1280
 * xhdpi screen, so every dp value doubles. Most tests begin with showBall, which queues the
 * AssistService intent and runs the service through create and one start command. Main-looper work
 * runs only when a test idles the looper.
 */
package app.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.endpoint.LocalApiRouter;
import app.endpoint.LocalProxyServer;
import app.endpoint.ResourceServer;
import com.freegm.assist.AssistPermissionActivity;
import com.freegm.assist.AssistService;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import session.AssistSession;

/** The assist ball, its overlay and the /local/assist jobs. Density 2: 1dp = 2px, screen 720x1280. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AssistBallTest {
    private Application app;
    private LocalApiRouter router;
    /**
     * Kept so tearDown can destroy whatever service a test started; a test that destroys it itself
     * sets it back to null.
     */
    private ServiceController<AssistService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // init keeps the first context it receives, so the static is cleared here; otherwise a
        // previous test's Application would stay in use.
        AssistSession.appContext = null;
        AssistSession.init(app);
        // With the overlay permission granted up front, the permission screen goes straight to
        // starting the service.
        ShadowSettings.setCanDrawOverlays(true);
        // The router is built on the shared LocalProxyServer instance, whose port the tests read
        // to build the expected page URL.
        router = new LocalApiRouter(app, LocalProxyServer.getInstance(app));
    }

    @After
    public void tearDown() {
        // Destroys any service the test left running, then idles the main looper so work posted by
        // the teardown or by the refresh request finishes before the next test.
        if (service != null) service.destroy();
        OverlayController.requestRefresh();
        idle();
    }

    @Test
    public void assistStartOpensPermissionScreenWhichShowsTheBallForThePendingGame() throws Exception {
        // The game comes from these pending fields: the start request body is empty, yet the
        // service intent below carries game_id 1001.
        AssistSession.setPendingId("1001");
        AssistSession.setPendingTitle("Star");
        AssistSession.setPendingPkg("com.example.star");
        call("/local/assist/start", new JSONObject());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistPermissionActivity.class.getName(), open.getComponent().getClassName());
        // create alone is enough: with the permission granted, the activity queues the
        // AssistService start during onCreate.
        Robolectric.buildActivity(AssistPermissionActivity.class, open).create();
        Intent start = nextService();
        assertEquals("1001", start.getStringExtra("game_id"));
        startService(start);

        BallIconView ball = FloatingBall.ballView;
        TextView tip = FloatingBall.current.getBallLabel();
        assertTrue(views().contains(ball) && views().contains(tip));
        assertEquals(28, params(ball).x);          // default place: 14dp, 190dp
        assertEquals(380, params(ball).y);
        assertEquals(28 + 128, params(tip).x);     // label 64dp right of the ball
        assertEquals(380 - 8, params(tip).y);      // and 4dp above it
        // After 4.2 s of main-looper time the label is hidden, so its hide is posted with a delay
        // of no more than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4200));
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void withoutOverlayPermissionTheSystemScreenIsAskedAndNoServiceStarts() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission, the activity itself starts the system overlay settings screen,
        // and no AssistService intent is queued.
        Activity activity = Robolectric.buildActivity(AssistPermissionActivity.class).create().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(nextService());
    }

    @Test
    public void bindHandsTheGameToTheRunningServiceStatusReportsItAndStopTakesTheBallAway() throws Exception {
        showBall("1001");
        // bind reaches the running service as another AssistService intent with the BIND action.
        call("/local/assist/bind", new JSONObject().put("id", "1002"));
        Intent bind = nextService();
        assertEquals("com.freegm.assist.BIND", bind.getAction());
        // The intent goes to the existing controller, not to a new service, which shows that bind
        // changes the game of the ball already on screen.
        service.withIntent(bind).startCommand(0, 2);
        assertEquals("1002", FloatingBall.gameId);

        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // App ops denies usage access, so status reports usage false, while game_pkg still holds
        // the package given at start.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        JSONObject status = call("/local/assist/status", new JSONObject());
        assertTrue(status.getBoolean("enabled"));
        assertTrue(status.getBoolean("overlay"));
        assertEquals("1002", status.getString("game_id"));
        assertEquals("com.example.star", status.getString("game_pkg"));
        assertFalse(status.getBoolean("usage"));

        call("/local/assist/stop", new JSONObject());
        // The stop request also arrives as a service intent; handling it makes the service stop
        // itself, and only the controller's destroy then runs onDestroy.
        service.withIntent(nextService()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        // Idle before checking, so any main-looper work queued by onDestroy has run.
        idle();
        assertFalse(AssistService.running);
        // No ball, label or overlay window is left.
        assertTrue(views().isEmpty());
    }

    @Test
    public void dragPastEightDpMovesBallAndLabelAndReleaseClampsAndSaves() {
        BallIconView ball = showBall("1001");
        TextView label = FloatingBall.current.getBallLabel();
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        // A 2000 px move on both axes is far past the 8dp (16 px) limit for a tap.
        touch(ball, MotionEvent.ACTION_MOVE, 2100, 2100);
        assertEquals(28 + 2000, params(ball).x);
        // While dragging, the ball follows the finger without clamping, at 28 + 2000, but the
        // label's x is capped at 720 - 500 = 220.
        assertEquals(720 - 500, params(label).x);  // never past screen width minus 250dp
        touch(ball, MotionEvent.ACTION_UP, 2100, 2100);
        // On release, x and y are clamped to 720 - 116 = 604 and 1280 - 116 = 1164, and those
        // pixel values are what ball_x and ball_y store.
        assertEquals(720 - 116, params(ball).x);   // clamped to the screen less the 58dp ball
        assertEquals(1280 - 116, params(ball).y);
        assertEquals(1280 - 116 - 8, params(label).y);
        assertEquals(604, AssistSession.prefs().getInt("ball_x", -1));
        assertEquals(1164, AssistSession.prefs().getInt("ball_y", -1));

        // Only an upper bound on y: a ball dragged above the top stays there, its label 8dp down.
        touch(ball, MotionEvent.ACTION_DOWN, 100, 2000);
        touch(ball, MotionEvent.ACTION_MOVE, 100, 0);
        touch(ball, MotionEvent.ACTION_UP, 100, 0);
        assertEquals(-836, params(ball).y);
        assertEquals(16, params(label).y);
        // Neither drag counted as a tap, so no overlay was opened.
        assertNull(AssistHelper.INSTANCE.getOverlayRoot());
    }

    @Test
    public void tapWithinEightDpOpensTheOverlayForTheSavedGameAndCloseBringsTheBallBack() throws Exception {
        // The ball is bound to "g-1001", yet the overlay URL checked below carries gid=1001.
        BallIconView ball = showBall("g-1001");
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 116, 100);  // exactly 8dp: still a tap
        touch(ball, MotionEvent.ACTION_UP, 116, 100);
        idle();
        View root = AssistHelper.INSTANCE.getOverlayRoot();
        assertTrue(views().contains(root));
        // The overlay takes the ball's place: the ball view is removed while the overlay shows.
        assertFalse(views().contains(ball));
        assertTrue(AssistHelper.INSTANCE.getOverlayShown());
        assertEquals("http://127.0.0.1:" + LocalProxyServer.instance.port() + "/m/index.html?assist=1&gid=1001",
                shadowOf(AssistHelper.INSTANCE.getOverlayWebView()).getLastLoadedUrl());

        // /local/assist/close closes the overlay from the API side and puts FloatingBall.ballView
        // back.
        call("/local/assist/close", new JSONObject());
        idle();
        assertFalse(views().contains(root));
        assertFalse(AssistHelper.INSTANCE.getOverlayShown());
        assertTrue(views().contains(FloatingBall.ballView));
    }

    @Test
    public void assistOpenShowsTheOverlayWhoseButtonsRechargeRefreshAndClose() throws Exception {
        BallIconView ball = showBall("1001");
        call("/local/assist/open", new JSONObject());
        idle();
        assertFalse(views().contains(ball));
        AssistHelper h = AssistHelper.INSTANCE;
        WebView web = h.getOverlayWebView();
        String page = "http://127.0.0.1:" + LocalProxyServer.instance.port() + "/m/index.html?assist=1&gid=1001";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        LinearLayout buttons = h.getContentPanel();  // HTTP check (hidden), recharge, refresh, close
        // Loading about:blank first shows whether the recharge button really loads the assist page
        // again.
        web.loadUrl("about:blank");
        // Child 1, recharge, loads the assist page again.
        buttons.getChildAt(1).performClick();
        idle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Child 2 reloads the current page exactly once.
        buttons.getChildAt(2).performClick();
        idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        View root = h.getOverlayRoot();
        // Child 3 closes the overlay, and the ball comes back.
        buttons.getChildAt(3).performClick();
        idle();
        assertFalse(views().contains(root));
        assertTrue(views().contains(FloatingBall.ballView));

        call("/local/assist/open", new JSONObject());  // a tap outside the panel closes it too
        idle();
        root = h.getOverlayRoot();
        // Clicking the root itself, outside the panel, closes the overlay as well.
        root.performClick();
        idle();
        assertFalse(views().contains(root));
        assertTrue(views().contains(FloatingBall.ballView));
    }

    @Test
    public void releaseAfter500msIsNotATap() throws Exception {
        BallIconView ball = showBall("1001");
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        Thread.sleep(500);  // the listener times the tap with System.currentTimeMillis
        // The release is at the same point as the press, so only the 500 ms that passed keeps this
        // from being a tap.
        touch(ball, MotionEvent.ACTION_UP, 100, 100);
        idle();
        assertNull(AssistHelper.INSTANCE.getOverlayRoot());
        assertTrue(views().contains(ball));
    }

    @Test
    public void httpCheckShowsConnectedWithItsStatusLineThenNotConnectedWithTheAttemptCount() throws Exception {
        // The HTTP check needs the overlay shown and ResourceServer listening; that server's port
        // builds the URL the status WebView should load.
        OverlayController.showCurrentGame(app, "1001");
        idle();
        ResourceServer.ensureStarted(app);
        AssistHelper h = AssistHelper.INSTANCE;
        String url = "http://127.0.0.1:" + ResourceServer.port + "/";
        // The first probe is attempt 1; the subtitle shows the HTTP status and the detail shows
        // the raw status line.
        assertEquals("已连通", probe());
        assertEquals(View.VISIBLE, h.getStatusPanel().getVisibility());
        assertTrue(h.getStatusSubtitle().getText().toString().startsWith("第 1 次 · HTTP 200"));
        assertTrue(h.getStatusDetail().getText().toString().contains("HTTP/1.1 200"));
        assertEquals(url, shadowOf(h.getStatusWebView()).getLastLoadedUrl());

        int live = ResourceServer.port;
        // Binding port 0 picks a free port, and closing it leaves a port where nothing listens, so
        // the next probe fails.
        ServerSocket s = new ServerSocket(0);
        ResourceServer.port = s.getLocalPort();
        s.close();
        try {
            assertEquals("未连通", probe());
            // The attempt count keeps rising across probes, so the failed probe is the second.
            assertTrue(h.getStatusSubtitle().getText().toString().startsWith("第 2 次"));
        } finally {
            // Restored in finally so the rest of the test uses the live port even when an
            // assertion fails.
            ResourceServer.port = live;
        }
        ((ViewGroup) h.getStatusPanel().getChildAt(1)).getChildAt(1).performClick();  // the page's 关闭 folds it
        idle();
        // Folding the panel hides it and blanks its WebView.
        assertEquals(View.GONE, h.getStatusPanel().getVisibility());
        assertEquals("about:blank", shadowOf(h.getStatusWebView()).getLastLoadedUrl());
    }

    @Test
    public void withUsageAccessTheBallShowsOnlyWhileTheBoundGameIsInFront() {
        BallIconView ball = showBall("1001");
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With usage access allowed by app ops, the ball's visibility follows the app in front.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A foreground event for another package from 2 s ago; after 2 s of looper time the
        // foreground check has run and hidden the ball.
        shadowOf(usm).addEvent("com.other", System.currentTimeMillis() - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, ball.getVisibility());
        // Once the bound game's package is the latest to come to the front, the next check shows
        // the ball again.
        shadowOf(usm).addEvent("com.example.star", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    private String probe() throws InterruptedException {
        AssistHelper h = AssistHelper.INSTANCE;
        h.getHttpCheckButton().performClick();
        idle();
        // Polls at most 250 times 20 ms, about 5 s, while the title still reads 检测中…; each round
        // sleeps in real time and idles the looper so both outside work and posted updates can
        // finish.
        for (int i = 0; i < 250 && h.getStatusTitle().getText().toString().equals("检测中…"); i++) {
            Thread.sleep(20);
            idle();
        }
        return h.getStatusTitle().getText().toString();
    }

    private BallIconView showBall(String gameId) {
        // Only queues the AssistService start intent; nothing runs until startService builds the
        // service from it.
        AssistService.start(app, gameId, "Star", "com.example.star");
        startService(nextService());
        return FloatingBall.ballView;
    }

    private void startService(Intent intent) {
        // Runs create, then one start command with startId 1; the controller is kept in service
        // for later intents and for tearDown.
        service = Robolectric.buildService(AssistService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** The next intent for AssistService (the resource service may start from its own thread). */
    private Intent nextService() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services, such as the resource service, are taken off the queue
            // and skipped during the search.
            if (AssistService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private JSONObject call(String path, JSONObject params) throws Exception {
        // Each route is called as POST with an empty third argument, and the response body is
        // parsed as JSON, so a body that is not JSON fails the test.
        return new JSONObject(router.handleRequest("POST", path, "", params).body);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; x and y are in pixels, so 16 px of movement is
        // 8dp.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // recycle returns the event to the pool once the view has handled it.
        e.recycle();
    }

    private static WindowManager.LayoutParams params(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private List<View> views() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists every view currently added through the window manager: ball, label and
        // overlay alike.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper without moving its clock; delayed
        // tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
