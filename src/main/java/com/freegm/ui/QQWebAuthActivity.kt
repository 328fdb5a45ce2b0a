/*
 * Shows the page named by the url extra in a WebView with JavaScript and DOM storage on, wrapped
 * by webWithClose with a kind 1 ViewClickHandler, while WebViewNavigationClient kind 2 handles
 * navigation.
 */
package com.freegm.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import app.webui.ViewClickHandler
import app.webui.WebViewNavigationClient

/** QQ 网页授权：intent 的 url；打开期间 current 指向它。 */
class QQWebAuthActivity : Activity() {

    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewNavigationClient(this@QQWebAuthActivity, 2)
        }
        setContentView(webWithClose(this, web, ViewClickHandler(1, this)))
        web.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onDestroy() {
        // Cleared only while it still points here, so destroying an older instance does not wipe
        // out a newer one that already replaced it.
        if (current === this) current = null
        web.destroy()
        super.onDestroy()
    }

    companion object {
        @JvmField @Volatile var current: QQWebAuthActivity? = null
    }
}
