package app.task

import android.content.Context
import app.endpoint.ResourceServer

/** Thread fgm-res-watch: binds the resource server again when its socket closes or the active port changes. */
class WatchdogLoop(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        while (true) {
            try { ResourceServer.ensureListening(context) } catch (_: Throwable) {}
            try { Thread.sleep(2000L) } catch (_: InterruptedException) { return }
        }
    }
}
