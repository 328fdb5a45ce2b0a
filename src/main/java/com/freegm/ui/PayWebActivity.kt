/*
 * Payment screen: loads the intent's url into a WebView with the referer extra sent as the Referer
 * header, under a close label whose click goes to ViewClickHandler(0, this). webWithClose stacks
 * the WebView at full size with a translucent 关闭 label pinned to the top-right corner.
 */
package com.freegm.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.webui.ViewClickHandler
import app.webui.WebViewNavigationClient

/** 支付页：intent 的 url，带 referer 作为 Referer 加载；右上角关闭。 */
class PayWebActivity : Activity() {

    lateinit var web: WebView
    @JvmField var refererUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing referer extra gives an empty value.
        refererUrl = intent.getStringExtra("referer") ?: ""
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewNavigationClient(this@PayWebActivity, 1)
        }
        setContentView(webWithClose(this, web, ViewClickHandler(0, this)))
        web.loadUrl(intent.getStringExtra("url") ?: "", mapOf("Referer" to refererUrl))
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }
}

/** WebView 铺满，右上角一个「关闭」。 */
internal fun webWithClose(activity: Activity, web: WebView, onClose: ViewClickHandler): FrameLayout {
    // Padding is in dp: on a density-3 screen 12 dp by 6 dp becomes 36 by 18 pixels.
    val dp = activity.resources.displayMetrics.density
    return FrameLayout(activity).apply {
        addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        addView(TextView(activity).apply {
            text = "关闭"
            textSize = 14f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#99000000"))
            setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
            setOnClickListener(onClose)
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ))
    }
}
