/*
 * Runs ResourceServer.probe off the main thread, then posts to the main handler to switch the
 * overlay to its status panel, show whether the server answered together with this attempt's
 * number, and load url into webView.
 */
package app.probe

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import app.assist.AssistHelper
import app.endpoint.ResourceServer

/**
 * HTTP 检测：在后台线程探测 ResourceServer，再回到主线程在状态面板显示结果（第几次），并把目录页载入 [webView]。
 */
class HttpProbeTask(val count: Int, val webView: WebView, val url: String) : Runnable {
    override fun run() {
        // A thrown probe becomes a failed result carrying the exception text, so the panel still
        // updates; only an ok value equal to Int 1 counts as connected.
        val result: Map<*, *> = try { ResourceServer.probe() } catch (e: Throwable) { mapOf("ok" to 0, "msg" to e.toString()) }
        AssistHelper.mainHandler.post {
            val ok = result["ok"] == 1
            AssistHelper.statusPanel?.visibility = View.VISIBLE
            AssistHelper.contentPanel?.visibility = View.GONE
            AssistHelper.statusTitle?.text = if (ok) "已连通" else "未连通"
            AssistHelper.statusTitle?.setTextColor(Color.parseColor(if (ok) "#5BD68A" else "#FF6B6B"))
            AssistHelper.statusSubtitle?.text = "第 $count 次 · " + (if (ok) "HTTP ${result["code"]}" else "无法连接本机服务")
            AssistHelper.statusDetail?.text = "$url  ${result["msg"] ?: ""}"
            webView.loadUrl(url)
        }
    }
}
