/*
 * Builds a full-screen overlay window holding a WebView panel, a right-hand column of action
 * buttons and a hidden status panel that probes a local HTTP service. showOverlayIfAllowed records
 * the source URL, checks the draw-over-apps permission and posts showOverlay to the main thread.
 * showOverlay builds the view tree, stores its parts in this object's fields and adds the root to
 * the WindowManager. loadLocalPage, probeServer and hideStatusPanel work only through those
 * fields, so they do nothing useful before showOverlay runs. releaseViews drops the status
 * references, and a probe itself runs on a daemon thread through HttpProbeTask.
 */
package app.assist

import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.probe.HttpProbeTask
import app.task.TaskDispatcher
import com.freegm.R

// ─── 实际 WebView 内嵌 overlay ──────────────────────────────────────────
internal object AssistHelper {

    /**
     * Main-looper handler; showOverlay and the button actions are posted through it so view work
     * runs on the thread that owns the overlay's views.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only at the end of showOverlay, after WindowManager.addView has returned.
     */
    var overlayRoot: FrameLayout? = null
    /**
     * The main panel's WebView; loadLocalPage returns early while it is null.
     */
    var overlayWebView: WebView? = null
    /**
     * hideStatusPanel makes this column visible again, but only while overlayShown is true.
     */
    var contentPanel: LinearLayout? = null   // 右侧功能按钮列
    /**
     * Volatile because it may be read off the main thread; this object never writes it, while
     * hideStatusPanel and FloatingBall.refresh read it.
     */
    @Volatile var overlayShown: Boolean = false

    // HTTP 检测结果面板（盖在主面板上，初始隐藏）
    var statusPanel: LinearLayout? = null
    /**
     * releaseViews destroys it, while hideStatusPanel only blanks its page so the same instance
     * serves the next probe.
     */
    var statusWebView: WebView? = null       // 检测结果面板里的 WebView
    var statusTitle: android.widget.TextView? = null
    var statusSubtitle: android.widget.TextView? = null
    var statusDetail: android.widget.TextView? = null
    /**
     * Counts probes since the panel was last closed: each probeServer call adds one, and
     * hideStatusPanel and releaseViews reset it to zero.
     */
    var probeCount: Int = 0                  // 检测次数
    var httpCheckButton: app.assist.BallView? = null  // HTTP 检测按钮（初始隐藏）

    // 来源 URL；loadLocalPage 取其中的数字作为 gid
    var assistSource: String = ""

    // ── 漂浮球 ────────────────────────────────────────────────────────────
    fun showOverlayIfAllowed(context: android.content.Context, assistUrl: String) {
        // An existing session context is kept; only a missing one is filled with the application
        // context.
        if (session.AssistSession.appContext == null) session.AssistSession.appContext = context.applicationContext
        // Runs before the permission check, so the resolver is initialised even when no overlay is
        // shown.
        app.endpoint.EndpointResolver.init(context.applicationContext)
        // Without the draw-over-other-apps permission the overlay window could not be added, so
        // the call returns silently.
        if (!android.provider.Settings.canDrawOverlays(context)) return
        // Any exception from building or adding the overlay is swallowed here, leaving no overlay
        // and no error.
        mainHandler.post {
            try {
                // Set before the views exist so a later loadLocalPage can take the gid from it.
                assistSource = assistUrl
                showOverlay(context)
            } catch (_: Throwable) {
            }
        }
    }

    fun showOverlay(context: android.content.Context) {
        // Wraps the application context in the app theme so views built outside an activity still
        // get themed attributes.
        val themed = android.view.ContextThemeWrapper(
            context.applicationContext, R.style.Theme_FreeGM
        )
        val density = context.resources.displayMetrics

        // Truncates to whole pixels; for example 40dp at density 2.75 gives 110 px.
        fun dp(value: Int) = (value * density.density).toInt()

        val root = FrameLayout(themed).apply {
            // The translucent root fills the window, and a tap outside the panel closes the
            // overlay. Taps on the panel itself are swallowed further down.
            setBackgroundColor(Color.parseColor("#B3050910"))
            isClickable = true
            setOnClickListener { OverlayController.requestRefresh() }
        }

        // Example: on a 1080x2340 px screen at density 3, 4dp is 12 px, so the panel is 1068x2328
        // px; the 300x420dp floor only applies on smaller screens.
        val pw = (density.widthPixels - dp(4)).coerceAtLeast(dp(300))
        val ph = (density.heightPixels - dp(4)).coerceAtLeast(dp(420))

        // Being clickable, together with the empty listener set further down, keeps taps on the
        // panel from reaching root's close handler.
        val panel = FrameLayout(themed).apply {
            isClickable = true
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FF0B0F17"))
                cornerRadius = dp(10).toFloat()
                setStroke(1, Color.parseColor("#10FFFFFF"))
            }
        }

        val webView = WebView(themed).apply {
            setBackgroundColor(Color.parseColor("#0B0F17"))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                useWideViewPort = false
                loadWithOverviewMode = false
                setSupportZoom(false)
                textZoom = 100
                builtInZoomControls = false
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            webViewClient = LocalUrlClient(1)
            // Focus is allowed because the overlay window is added without FLAG_NOT_FOCUSABLE, so
            // page inputs can receive the keyboard.
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // Added first, so the status panel and the button column added after it are drawn above
        // it.
        panel.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // HTTP 检测结果页 statusPanel：状态卡片 + 按钮行 + 说明 + 目录页，初始隐藏。
        // 目录页高度取剩余空间，至少 180dp。
        val headerH = dp(98)
        val buttonRowH = dp(48)
        val hintH = dp(34)
        val minBgH = dp(180)
        // Example at density 3: the fixed rows take 294+144+102 = 540 px, so a 2328 px panel
        // leaves 1788 px for the directory page; anything under 540 px (180dp) is raised to 540.
        val rawBgH = ph - headerH - buttonRowH - hintH
        val bgH = if (rawBgH < minBgH) minBgH else rawBgH
        // HTTP 检测页面（初始隐藏）；两个按钮：刷新检测 / 关闭。
        val bg = LinearLayout(themed).apply {
            // It fills the panel but is added before the button column, so the column still draws
            // on top unless hidden; isClickable stops taps from reaching the WebView below.
            orientation = LinearLayout.VERTICAL
            visibility = android.view.View.GONE
            isClickable = true
            setBackgroundColor(Color.parseColor("#FF0B0F17"))
            // 大号状态卡片：标题 + 副标（第几次、什么状态）+ 详情
            val headerHost = LinearLayout(themed).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.parseColor("#FF151D2E"))
                setPadding(dp(16), dp(8), dp(16), dp(6))
            }
            val title = android.widget.TextView(themed).apply {
                text = "检测中…"
                textSize = 23f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(Color.parseColor("#E6ECF7"))
            }
            val subtitle = android.widget.TextView(themed).apply {
                text = "正在连接本机服务…"
                textSize = 12f
                setTextColor(Color.parseColor("#9AA8C4"))
            }
            val detail = android.widget.TextView(themed).apply {
                text = ""
                textSize = 10f
                setTextColor(Color.parseColor("#6C7899"))
            }
            // The three rows take 34+22+18 = 74dp plus 14dp of vertical padding, inside the 98dp
            // header.
            headerHost.addView(title, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(34)))
            headerHost.addView(subtitle, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(22)))
            headerHost.addView(detail, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(18)))
            addView(headerHost, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, headerH))
            // 按钮行：刷新检测（高亮） + 关闭
            val btnRow = LinearLayout(themed).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(14), dp(6), dp(14), dp(6))
            }
            // Both actions are posted rather than run inline, so they execute after the current
            // click dispatch has finished.
            btnRow.addView(createActionText(themed, density, "刷新检测", true) {
                mainHandler.post { probeServer() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                rightMargin = dp(6)
            })
            btnRow.addView(createActionText(themed, density, "关闭", false) {
                mainHandler.post { hideStatusPanel() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(btnRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, buttonRowH))
            // 说明：下面是服务目录页；空目录显示「暂无内容」属正常，连通性以上方结果为准
            val hint = android.widget.TextView(themed).apply {
                text = "下方是服务目录页；空目录显示「暂无内容」属正常，连通性以上方结果为准。"
                textSize = 10f
                setTextColor(Color.parseColor("#7E8BA5"))
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), 0, dp(14), 0)
            }
            addView(hint, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, hintH))
            // 目录页
            val bgHost = WebView(themed).apply {
                setBackgroundColor(Color.parseColor("#0B0F17"))
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    cacheMode = WebSettings.LOAD_DEFAULT
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    textZoom = 100
                    setSupportZoom(false)
                }
                webViewClient = LocalUrlClient(0)
                isFocusable = true
                isFocusableInTouchMode = true
            }
            addView(bgHost, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, bgH))
            // These references let probeServer and hideStatusPanel reach the panel later. They stay
            // null until showOverlay runs.
            statusPanel = this
            statusWebView = bgHost
            statusTitle = title
            statusSubtitle = subtitle
            statusDetail = detail
        }
        // Stacked over the main WebView in the same FrameLayout; visibility alone decides which
        // one the user sees.
        panel.addView(bg, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Each button is a 40dp square followed by a 10dp margin; the GONE HTTP button takes no
        // space, so three visible buttons make the column 150dp tall.
        val btnSize = dp(40)
        val btnGap = dp(10)
        val contentHost = LinearLayout(themed).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 自上而下：HTTP 检测（隐藏）、充值、刷新、关闭
        val httpButton = createActionButton(themed, contentHost, btnSize, btnGap,
            app.assist.BallAction.HTTP, false, "本地服务检测") {
            mainHandler.post { probeServer() }
        }
        // Kept in httpCheckButton so other code can reveal it later; while GONE it takes no room
        // in the column.
        httpButton.visibility = android.view.View.GONE
        httpCheckButton = httpButton

        createActionButton(themed, contentHost, btnSize, btnGap,
            app.assist.BallAction.RECHARGE, true, "充值免币") { doRecharge(webView) }
        createActionButton(themed, contentHost, btnSize, btnGap,
            app.assist.BallAction.REFRESH, false, "刷新后台") { doRefresh(webView) }
        createActionButton(themed, contentHost, btnSize, btnGap,
            app.assist.BallAction.CLOSE, false, "关闭后台") { OverlayController.requestRefresh() }
        contentPanel = contentHost

        // 按钮列靠右贴边、垂直居中
        val contentLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL
        ).apply { rightMargin = dp(6) }
        panel.addView(contentHost, contentLp)

        val contentLp2 = FrameLayout.LayoutParams(pw, ph).apply {
            gravity = Gravity.CENTER
        }
        // The panel is centered in root at the pw x ph size computed above.
        root.addView(panel, contentLp2)
        // 吞掉面板上的点击，避免穿透到外层遮罩
        panel.setOnClickListener { }

        // FLAG_DIM_BEHIND with dimAmount 0.32 darkens the apps underneath on top of root's own
        // translucent fill; SOFT_INPUT_ADJUST_RESIZE shrinks the window when the keyboard opens.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            PixelFormat.TRANSLUCENT
        ).apply {
            dimAmount = 0.32f
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }

        val wm = context.getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
        wm.addView(root, lp)
        // Set only after addView returns, so a throwing addView leaves the previous values in
        // place.
        overlayRoot = root
        overlayWebView = webView
    }

    /**
     * Creates a BallView for the action, appends it to the layout as a size-by-size square with
     * gap below, and returns it so the caller can keep or hide it.
     */
    fun createActionButton(
        themed: android.view.ContextThemeWrapper,
        layout: LinearLayout,
        size: Int,
        gap: Int,
        action: app.assist.BallAction,
        highlighted: Boolean,
        description: String,
        onClick: () -> Unit
    ): app.assist.BallView {
        val view = app.assist.BallView(themed, action, highlighted).apply {
            contentDescription = description
            isClickable = true
            setOnClickListener { onClick() }
        }
        val lp = LinearLayout.LayoutParams(size, size).apply {
            bottomMargin = gap
        }
        layout.addView(view, lp)
        return view
    }

    /**
     * Builds a centered, rounded text button; highlighted only switches between two fill colors,
     * and dp repeats showOverlay's conversion for the given metrics.
     */
    fun createActionText(
        themed: android.view.ContextThemeWrapper,
        density: DisplayMetrics,
        label: String,
        highlighted: Boolean,
        onClick: () -> Unit
    ): android.widget.TextView {
        fun dp(v: Int) = (v * density.density).toInt()
        return android.widget.TextView(themed).apply {
            text = label
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(Color.parseColor(if (highlighted) "#F04B3A9E" else "#E6192140"))
                cornerRadius = dp(9).toFloat()
            }
            isClickable = true
            setOnClickListener { onClick() }
        }
    }

    // ── HTTP 检测结果页：释放 / 隐藏 ──
    fun releaseViews() {
        // A destroyed WebView must not be used again, so the reference is cleared right after,
        // which also makes probeServer return early; overlayRoot, overlayWebView and overlayShown
        // are left untouched.
        try { statusWebView?.destroy() } catch (_: Throwable) {}
        statusWebView = null
        statusPanel = null
        statusTitle = null
        statusSubtitle = null
        statusDetail = null
        contentPanel = null
        httpCheckButton = null
        probeCount = 0
    }

    fun hideStatusPanel() {
        // 收起 HTTP 检测面板，并停掉其内 WebView 的页面。
        statusPanel?.visibility = android.view.View.GONE
        // 恢复显示右侧按钮
        if (overlayShown) contentPanel?.visibility = android.view.View.VISIBLE
        // Resetting here makes the next opened panel show its first probe as number 1.
        probeCount = 0
        // 只停 HTTP 结果 WebView 的页面（不销毁）
        try { statusWebView?.stopLoading() } catch (_: Throwable) {}
        // Loading about:blank replaces the page so nothing keeps running in it, while the WebView
        // stays alive for the next probe.
        try { statusWebView?.loadUrl("about:blank") } catch (_: Throwable) {}
    }

    fun loadLocalPage() {
        val wv = overlayWebView ?: return
        // Port of the local proxy's server socket; a missing instance or any exception gives 0,
        // and the method then returns without loading.
        val portVal = run {
            try { app.endpoint.LocalProxyServer.instance?.serverSocket?.localPort ?: 0 } catch (_: Throwable) { 0 }
        }
        if (portVal <= 0) return
        // Keeps only the digits in order, e.g. "game/12/a3" gives "123"; a source without digits
        // gives an empty gid.
        val gid = assistSource.filter { it.isDigit() }
        wv.loadUrl("http://127.0.0.1:$portVal/m/index.html?assist=1&gid=$gid")
    }

    // ── HTTP 启动检测 ─────────────────────────────────────────────────────
    // 先更新标题/副标题显示第几次检测，再在后台线程里探测本地服务。
    fun probeServer() {
        // Returns before counting while no status WebView exists, i.e. before showOverlay or after
        // releaseViews.
        val wv = statusWebView ?: return
        probeCount++
        statusTitle?.text = "检测中…"
        statusTitle?.setTextColor(Color.parseColor("#E6ECF7"))
        statusSubtitle?.text = "第 $probeCount 次 · 正在连接本机服务…"

        // 拿当前 ResourceServer 端口；服务未启动就直接报故障
        val port = run {
            // The probe targets ResourceServer, not the LocalProxyServer that loadLocalPage reads;
            // a thrown error counts as port 0.
            try { app.endpoint.ResourceServer.port } catch (_: Throwable) { 0 }
        }
        if (port <= 0) {
            statusTitle?.text = "未连通"
            statusTitle?.setTextColor(Color.parseColor("#FF6B6B"))
            statusSubtitle?.text = "第 $probeCount 次 · 服务未启动"
            statusDetail?.text = ""
            return
        }
        val url = "http://127.0.0.1:$port/"
        statusDetail?.text = url
        // The daemon thread does not keep the process alive; HttpProbeTask receives the probe
        // number, the status WebView and the URL.
        Thread(HttpProbeTask(probeCount, wv, url), "fgm-http-probe").apply { isDaemon = true }.start()
    }

    // ── 充值 ──────────────────────────────────────────────────────────────
    private fun doRecharge(webView: WebView) {
        // Uses the themed context the WebView was created with; the watchdog ping is posted so it
        // runs after the dispatch call has returned.
        val ta = webView.context ?: return
        TaskDispatcher.recharge(ta)
        mainHandler.post { BackendWatchdog.ping(ta) }
    }

    // ── 刷新 ──────────────────────────────────────────────────────────────
    private fun doRefresh(webView: WebView) {
        val ta = webView.context ?: return
        TaskDispatcher.refresh(ta)
        mainHandler.post { BackendWatchdog.ping(ta) }
    }

    // ── helper ────────────────────────────────────────────────────────────
    fun postRefresh() {
        // Posted so the load runs on the main thread even when called from elsewhere.
        mainHandler.post { loadLocalPage() }
    }
}
