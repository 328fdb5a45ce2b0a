package com.freegm.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import app.endpoint.LocalProxyServer
import app.webui.AssistConsoleCallback
import app.webui.BackPressCallback
import app.webui.ConsoleLogChromeClient
import app.webui.ExternalDownloadListener
import app.webui.FocusOnTouchListener
import app.webui.WebViewNavigationClient
import com.freegm.web.ResourceService

/** 启动页：本地服务上的 /m/index.html。 */
class WebMainActivity : Activity() {

    lateinit var web: WebView
    // 由 intent 带来的游戏 id；页面就绪后打开它的助手控制台
    @JvmField var pendingAssist: String? = null
    /**
     * Starts at 0, so no earlier back press is on record when the activity opens.
     */
    @JvmField var lastBackPressTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val server = LocalProxyServer.getInstance(this)
        ResourceService.start(this)
        pendingAssist = intent.getStringExtra("game_id")
        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Page media may start playing without a user tap.
                mediaPlaybackRequiresUserGesture = false
                // Insecure content may load into secure pages, whatever scheme a loaded page uses.
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            webViewClient = WebViewNavigationClient(this@WebMainActivity, 3)
            webChromeClient = ConsoleLogChromeClient()
            setDownloadListener(ExternalDownloadListener(this@WebMainActivity))
            setOnTouchListener(FocusOnTouchListener())
            // Focusable in touch mode so the WebView can take keyboard focus for inputs on the
            // page.
            isFocusable = true
            isFocusableInTouchMode = true
        }
        setContentView(web)
        // The port is read from the server object fetched above, so the URL matches whatever port
        // that server is bound to.
        web.loadUrl("http://127.0.0.1:" + server.port() + "/m/index.html")
    }

    /** 问页面是否已能打开助手控制台；未就绪时 AssistConsoleCallback 每 250 ms 再问。 */
    @Suppress("UNCHECKED_CAST")
    fun openPendingAssist(attempt: Int) {
        // Nothing happens when the intent brought no game id.
        val id = pendingAssist ?: return
        web.evaluateJavascript(
            "(window.FGM && window.FGM.assistOpenConsole) ? '1' : '0'",
            AssistConsoleCallback(id, this, attempt) as ValueCallback<String>
        )
    }

    // 先问页面（返回 handled 表示页面已处理），再由 BackPressCallback 后退或两次退出
    @Suppress("UNCHECKED_CAST")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The script gives 'handled' only when FGM and FGM.onBack both exist and onBack returns a
        // truthy value; any missing piece gives the empty string.
        web.evaluateJavascript(
            "(window.FGM && window.FGM.onBack && window.FGM.onBack()) ? 'handled' : ''",
            BackPressCallback(this) as ValueCallback<String>
        )
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        web.destroy()
        super.onDestroy()
    }
}
