/*
 * Web game screen. The WebView fills a black FrameLayout; FullscreenChromeClient gets the
 * container and WebView, and customView and customViewCallback hold the page's full-screen view
 * while it is shown. exitCustomView removes that view, shows the WebView again, notifies the
 * callback and restores the system bars, and the back key calls it before normal back handling.
 */
package com.freegm.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import app.webui.BottomPaddingInsetsListener
import app.webui.FullscreenChromeClient
import app.webui.WebViewNavigationClient

/** 网页游戏：intent 的 url、title；页面的全屏视频盖住 WebView，返回键退出全屏。 */
class GameWebActivity : Activity() {

    lateinit var container: FrameLayout
    lateinit var web: WebView
    @JvmField var customView: View? = null
    @JvmField var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title") ?: ""
        container = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Media may start playing without a tap.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            webViewClient = WebViewNavigationClient(this@GameWebActivity, 0)
        }
        web.webChromeClient = FullscreenChromeClient(this, container, web)
        container.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // 键盘弹出时按输入法高度垫高底部
        container.setOnApplyWindowInsetsListener(BottomPaddingInsetsListener())
        setContentView(container)
        // With no custom view yet, this starts with the system bars shown.
        applySystemBarsStyle()
        web.loadUrl(intent.getStringExtra("url") ?: "")
    }

    /** 全屏视频时隐藏状态栏和导航栏，否则显示。 */
    @Suppress("DEPRECATION")
    fun applySystemBarsStyle() {
        window.decorView.systemUiVisibility = if (customView != null)
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        else View.SYSTEM_UI_FLAG_VISIBLE
    }

    fun exitCustomView() {
        val v = customView ?: return
        // The field is cleared first, so a second call returns at once.
        customView = null
        container.removeView(v)
        web.visibility = View.VISIBLE
        val cb = customViewCallback
        // The callback is cleared before being invoked, and a throw from it is swallowed so the
        // bars are still restored.
        customViewCallback = null
        try { cb?.onCustomViewHidden() } catch (_: Throwable) {}
        applySystemBarsStyle()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (customView != null) exitCustomView() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Destroying the WebView here stops the page along with the activity.
        web.destroy()
        super.onDestroy()
    }
}
