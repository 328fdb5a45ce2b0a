/*
 * Starts each web screen the way the app does, with Robolectric activities, routes called straight
 * through LocalApiRouter and a stub API server where a route needs one, then checks loaded URLs,
 * started intents, WebView clients and the JSON answers. Page results are faked by answering the
 * last evaluateJavascript callback, and the proxy singleton is torn down after every test so the
 * next one binds afresh.
 */
package com.freegm.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import apiserver.StubApiServer;
import app.endpoint.LocalApiRouter;
import app.endpoint.LocalProxyServer;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The web screens and QQ login, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Closes the singleton's socket and clears instance, so the next test's getInstance builds and
     * binds a new server instead of reusing this one.
     */
    @After
    public void stopProxy() throws Exception {
        LocalProxyServer p = LocalProxyServer.instance;
        if (p != null && p.getServerSocket() != null) p.getServerSocket().close();
        LocalProxyServer.instance = null;
    }

    /**
     * kv holds alternating keys and values, so ("url", "x", "title", "G") becomes
     * {"url":"x","title":"G"}; an odd count runs past the array. The call goes to the router
     * directly as a POST with an empty query, no socket involved, and its body is parsed as JSON.
     */
    private JSONObject call(String path, String... kv) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        return new JSONObject(new LocalApiRouter(app, LocalProxyServer.getInstance(app))
                .handleRequest("POST", path, "", params).body);
    }

    /**
     * Each call takes the next started intent off Robolectric's queue, so a test reads the intents
     * in the order they were started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Stands in for the page: the value, JSON-encoded as evaluateJavascript delivers it
     * ("\"handled\"", "null"), goes to the callback of the most recent script.
     */
    @SuppressWarnings("unchecked")
    private static void answer(WebView web, String value) {
        ((ValueCallback<String>) (ValueCallback<?>) shadowOf(web).getLastEvaluatedJavascriptCallback()).onReceiveValue(value);
    }

    /**
     * A main-frame GET with the given redirect flag, no gesture and no headers, enough for the
     * shouldOverrideUrlLoading overload that takes a request.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void mainScreenLoadsLocalPageAndStartsServers() {
        WebMainActivity a = Robolectric.buildActivity(WebMainActivity.class).setup().get();
        int port = LocalProxyServer.instance.port();
        assertTrue(port > 0);
        assertEquals("http://127.0.0.1:" + port + "/m/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertEquals("com.freegm.web.ResourceService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Other hosts and downloads go to an outside app; loopback stays.
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // The String overload is checked here; a loopback host stays in the WebView, another host
        // returns true and its URL becomes the next started intent's data.
        assertFalse(client.shouldOverrideUrlLoading(a.web, "http://localhost:1/x"));
        assertTrue(client.shouldOverrideUrlLoading(a.web, "https://shop.example/"));
        assertEquals("https://shop.example/", nextStarted().getDataString());
        // A download URL is also handed out as an ACTION_VIEW intent.
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://cdn.example/a.apk", "", "", "", 1);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void backAsksPageThenGoesBackThenNeedsSecondPressWithin2s() {
        WebMainActivity a = Robolectric.buildActivity(WebMainActivity.class).setup().get();
        // Each press first asks the page through a script: "handled" consumes it; null with
        // history makes one goBack; null with none shows the toast without finishing.
        a.onBackPressed();
        answer(a.web, "\"handled\"");
        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        answer(a.web, "null");
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        answer(a.web, "null");
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Setting the last press 2.5 s back puts it outside the 2 s window, so the next press
        // counts as a first press again and only the one right after it finishes.
        a.lastBackPressTime = System.currentTimeMillis() - 2500;
        a.onBackPressed();
        answer(a.web, "null");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        answer(a.web, "null");
        assertTrue(a.isFinishing());
    }

    @Test
    public void pendingGameOpensAssistConsoleOncePageIsReady() {
        Intent intent = new Intent(app, WebMainActivity.class).putExtra("game_id", "s-12a3");
        WebMainActivity a = Robolectric.buildActivity(WebMainActivity.class, intent).setup().get();
        // Once the page finishes, a probe script asks whether the page can take the pending game.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl());
        String probe = shadowOf(a.web).getLastEvaluatedJavascript();
        answer(a.web, "\"0\"");
        // After "0" the same probe runs again 250 ms later; only "1" goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(probe, shadowOf(a.web).getLastEvaluatedJavascript());
        answer(a.web, "\"1\"");
        // The id s-12a3 reaches the page as '123', its digits alone, and pendingAssist is cleared
        // so the console opens once.
        assertEquals("window.FGM.assistOpenConsole('123')", shadowOf(a.web).getLastEvaluatedJavascript());
        assertNull(a.pendingAssist);
    }

    @Test
    public void gameOpensFromGameOpenWithFullscreenKeyboardAndSchemes() throws Exception {
        // Only web URLs open: ftp is refused, https starts GameWebActivity.
        assertFalse(call("/local/game/open", "url", "ftp://g.example/").getBoolean("ok"));
        assertTrue(call("/local/game/open", "url", "https://g.example/play", "title", "G").getBoolean("ok"));
        GameWebActivity a = Robolectric.buildActivity(GameWebActivity.class, nextStarted()).setup().get();
        assertEquals("https://g.example/play", shadowOf(a.web).getLastLoadedUrl());
        int[] hidden = new int[2];
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        View video = new View(a);
        // A second custom view while one shows is dismissed at once (its callback runs) and the
        // first stays; back then closes the first, runs its callback once and shows the WebView
        // again without finishing.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        chrome.onShowCustomView(new View(a), () -> hidden[1]++);
        assertEquals(View.GONE, a.web.getVisibility());
        assertSame(video, a.customView);
        assertEquals(1, hidden[1]);
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertNull(a.customView);
        assertEquals(1, hidden[0]);
        assertFalse(a.isFinishing());
        // The keyboard pads the bottom.
        a.container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        // An IME inset of 300 at the bottom becomes 300 of bottom padding on the container.
        assertEquals(300, a.container.getPaddingBottom());
        // Custom schemes go out, web links stay.
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(a.web, "https://g.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(a.web, "mqqapi://card"));
        assertEquals("mqqapi://card", nextStarted().getDataString());
    }

    @Test
    public void flashOpenAsksServerForWebUrl() throws Exception {
        StubApiServer api = new StubApiServer(StubApiServer.defaultDataDir(), 0);
        api.start();
        try {
            app.getSharedPreferences("freegm_endpoint", 0).edit().putString("endpoint", api.baseUrl()).commit();
            // With the stub's data, id 1004 comes back as a web game whose URL and title ride as
            // extras of the started intent, while 1001 is answered not_web.
            assertEquals("web", call("/local/flash/open", "id", "1004").getString("kind"));
            Intent intent = nextStarted();
            assertEquals("https://webgame.example/play/1004", intent.getStringExtra("url"));
            assertEquals("Cloud Kingdom", intent.getStringExtra("title"));
            assertEquals("not_web", call("/local/flash/open", "id", "1001").getString("kind"));
        } finally {
            api.stop();
        }
    }

    @Test
    public void payPageLoadsWithRefererAndClosesWithItsControl() throws Exception {
        String url = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        call("/local/open", "url", url);
        PayWebActivity a = Robolectric.buildActivity(PayWebActivity.class, nextStarted()).setup().get();
        assertEquals(url, shadowOf(a.web).getLastLoadedUrl());
        // No referer was given to /local/open, so the page loads with this one.
        assertEquals("https://gamesite.example/", shadowOf(a.web).getLastAdditionalHttpHeaders().get("Referer"));
        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void payRulesReloadRedirectsAndPayHostsAndHandOutOtherSchemes() {
        Intent intent = new Intent(app, PayWebActivity.class).putExtra("url", "https://pay.weixin.qq.com/a")
                .putExtra("referer", "https://r.example/");
        PayWebActivity a = Robolectric.buildActivity(PayWebActivity.class, intent).setup().get();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // A plain link to another host stays in the WebView, but a redirect is taken over and
        // loaded by the activity itself, as the last loaded URL shows.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://other.example/", false)));
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://other.example/r", true)));
        assertEquals("https://other.example/r", shadowOf(a.web).getLastLoadedUrl());
        // A pay host is loaded again with the referer from the intent.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://m.tenpay.com/p", false)));
        assertEquals("https://r.example/", shadowOf(a.web).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("weixin://wxpay/bizpayurl?pr=1", false)));
        assertEquals("weixin://wxpay/bizpayurl?pr=1", nextStarted().getDataString());
        // An intent: link that nothing handles falls back to its browser_fallback_url.
        shadowOf(app).checkActivities(true);
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fallback.example/"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser.example";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, info);
        assertTrue(client.shouldOverrideUrlLoading(a.web, request(
                "intent://pay#Intent;scheme=nohandler;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end", false)));
        assertEquals("https://fallback.example/", nextStarted().getDataString());
    }

    @Test
    public void qqWebAuthOpensOnQqHostsOnlyAndReportsItsState() throws Exception {
        // Only https links on qq.com hosts open: http and a look-alike host are refused.
        assertFalse(call("/local/qq/web/open", "url", "http://graph.qq.com/x").getBoolean("ok"));
        assertFalse(call("/local/qq/web/open", "url", "https://notqq.com/x").getBoolean("ok"));
        assertTrue(call("/local/qq/web/open", "url", "https://graph.qq.com/oauth2.0/authorize").getBoolean("ok"));
        QQWebAuthActivity a = Robolectric.buildActivity(QQWebAuthActivity.class, nextStarted()).setup().get();
        assertEquals("https://graph.qq.com/oauth2.0/authorize", shadowOf(a.web).getLastLoadedUrl());
        assertEquals("1", call("/local/qq/web/state").getString("open"));
        // /local/qq/close finishes the open screen and the state reads 0 again.
        call("/local/qq/close");
        assertTrue(a.isFinishing());
        assertEquals("0", call("/local/qq/web/state").getString("open"));
        // Its close control closes it too.
        Intent intent = new Intent(app, QQWebAuthActivity.class).putExtra("url", "https://qq.com/");
        org.robolectric.android.controller.ActivityController<QQWebAuthActivity> c =
                Robolectric.buildActivity(QQWebAuthActivity.class, intent).setup();
        ((ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(c.get().isFinishing());
        // After the screen is torn down through the destroy step, the state reads 0.
        c.pause().stop().destroy();
        assertEquals("0", call("/local/qq/web/state").getString("open"));
    }

    @Test
    public void qqSdkLoginIsPendingThenGivesTheListenersAnswerOnce() throws Exception {
        // The answer depends on the appid: 12a gives noapp, 101 starts the login screen with the
        // appid as an extra.
        assertEquals("noapp", call("/local/qq/sdk/login", "appid", "12a").getString("status"));
        assertEquals("started", call("/local/qq/sdk/login", "appid", "101").getString("status"));
        Intent intent = nextStarted();
        assertEquals("101", intent.getStringExtra("appid"));
        assertEquals("pending", call("/local/qq/sdk/result").getString("status"));
        // The screen finishes during setup and leaves an error with code -1; the next read is
        // pending again, so each result is handed out once.
        QQSdkLoginActivity a = Robolectric.buildActivity(QQSdkLoginActivity.class, intent).setup().get();
        assertTrue(a.isFinishing());
        JSONObject r = call("/local/qq/sdk/result");
        assertEquals("error", r.getString("status"));
        assertEquals(-1, r.getInt("code"));
        assertEquals("pending", call("/local/qq/sdk/result").getString("status"));
    }

    @Test
    public void qqLoginListenerAnswersSuccessFailureAndCancel() throws Exception {
        // get() without setup: the listener only needs the instance, not a created screen.
        QQSdkLoginActivity a = Robolectric.buildActivity(QQSdkLoginActivity.class).get();
        app.webui.QQLoginListener l = new app.webui.QQLoginListener(a);
        l.onComplete(new JSONObject().put("access_token", "tok123456").put("openid", "OID"));
        JSONObject r = call("/local/qq/sdk/result");
        assertEquals("ok", r.getString("status"));
        assertEquals("OID", r.getString("openid"));
        // A reply without access_token counts as a failure with the retry message.
        l.onComplete(new JSONObject().put("openid", "OID"));
        r = call("/local/qq/sdk/result");
        assertEquals("error", r.getString("status"));
        assertEquals("QQ 授权失败，请重试", r.getString("message"));
        l.onCancel();
        assertEquals("cancel", call("/local/qq/sdk/result").getString("status"));
    }
}
