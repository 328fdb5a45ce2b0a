package app.assist

import android.view.WindowManager

/**
 * 悬浮小球管理器：持有小球与标签的窗口参数，负责标签跟随、收起与位置保存。
 */
internal class FloatingBall(
    val context: android.content.Context,
    val callbacks: BallController
) {
    /**
     * "window" is the value of Context.WINDOW_SERVICE.
     */
    val windowManager: WindowManager = context.getSystemService("window") as WindowManager
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // 悬浮球持有状态与悬空对象
    var ballParams: WindowManager.LayoutParams? = null
    var ballMenu: app.assist.BallIconView? = null
    var ballLabel: android.widget.TextView? = null
    var ballShowing = false
    var pendingTask: androidx.activity.d_2? = null
    /**
     * This 58dp offset is used both to cap the y position and to shift the label right of the
     * ball.
     */
    val statusBarHeight = dpToPx(58)

    fun dpToPx(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()

    fun clampToScreenHeight(rawY: Int): Int {
        // At 2400 px height and density 3 the limit is 2400 - 174 = 2226. Only an upper bound is
        // applied, so a negative rawY is returned unchanged.
        val screenH = context.resources.displayMetrics.heightPixels - statusBarHeight
        return rawY.coerceAtMost(if (screenH < 0) 0 else screenH)
    }

    fun hideBall() {
        // The flag and references are cleared first, so a second call returns early and does not
        // remove the views twice.
        if (!ballShowing) return
        ballShowing = false
        val menu = ballMenu; val label = ballLabel
        ballMenu = null; ballLabel = null
        savePosition(ballParams)
        // Removal is posted to the main thread, and errors from views already gone are ignored.
        mainHandler.post {
            // 移除标签与小球窗口
            try { if (label != null) windowManager.removeView(label) } catch (_: Throwable) {}
            try { if (menu != null) windowManager.removeView(menu) } catch (_: Throwable) {}
        }
    }

    fun updateBallPosition(lp: WindowManager.LayoutParams) {
        val label = ballLabel ?: return
        val labelLp = label.layoutParams as? WindowManager.LayoutParams ?: return
        val screenW = context.resources.displayMetrics.widthPixels
        // The label sits 64dp right of the ball, but never past screen width minus 250dp.
        labelLp.x = (lp.x + statusBarHeight + dpToPx(6)).coerceAtMost(screenW - dpToPx(250))
        // The label sits 4dp above the ball and is never placed higher than 8dp from the top.
        labelLp.y = (lp.y - dpToPx(4)).coerceAtLeast(dpToPx(8))
        try { windowManager.updateViewLayout(label, labelLp) } catch (_: Throwable) {}
    }

    fun savePosition(lp: WindowManager.LayoutParams?) {
        val l = lp ?: return
        try {
            app.endpoint.AppPrefs.attach(context)
            // The two keys are written in separate asynchronous commits.
            app.endpoint.AppPrefs.prefs().edit().putInt("ball_x", l.x).apply()
            app.endpoint.AppPrefs.prefs().edit().putInt("ball_y", l.y).apply()
        } catch (_: Throwable) {}
    }
}
