package app.task

import android.content.Context
import app.endpoint.LocalProxyServer
import com.freegm.web.ResourceService

/** Posted by TaskDispatcher kind 2: makes sure the local servers are up. */
class ContextTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        try { ResourceService.ensureStarted(context) } catch (_: Throwable) {}
        try { LocalProxyServer.getInstance(context) } catch (_: Throwable) {}
    }
}
