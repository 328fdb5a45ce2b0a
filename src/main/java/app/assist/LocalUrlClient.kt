package app.assist

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** WebViewClient of the overlay's WebViews (mode 1 the assist page, 0 the directory page): loopback pages stay inside, others open outside. */
class LocalUrlClient(val mode: Int) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val host = request.url.host ?: ""
        if (host == "127.0.0.1" || host == "localhost") return false
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {}
        return true
    }
}
