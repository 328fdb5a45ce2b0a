package app.assist

import android.content.Context
import android.view.WindowManager

/** Opens and closes the assist overlay (AssistHelper) for the ball's tap and /local/assist/open, /close. */
object OverlayController {
    /** Shows the overlay (once) and loads the local page for [gid]; the ball hides while it is open. */
    @JvmStatic fun showCurrentGame(ctx: Context, gid: String) {
        FloatingBall.current?.hideBall()
        if (AssistHelper.overlayShown && AssistHelper.overlayRoot != null) AssistHelper.assistSource = gid
        else {
            AssistHelper.showOverlayIfAllowed(ctx, gid)
            AssistHelper.mainHandler.post { AssistHelper.overlayShown = AssistHelper.overlayRoot != null }
        }
        AssistHelper.postRefresh()
    }

    /** Closes the overlay and lets the ball come back. */
    @JvmStatic fun requestRefresh() {
        AssistHelper.mainHandler.post {
            val root = AssistHelper.overlayRoot
            AssistHelper.overlayShown = false
            AssistHelper.releaseViews()
            try { AssistHelper.overlayWebView?.destroy() } catch (_: Throwable) {}
            AssistHelper.overlayWebView = null
            AssistHelper.overlayRoot = null
            try { if (root != null) (root.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(root) } catch (_: Throwable) {}
            FloatingBall.refresh()
        }
    }
}
