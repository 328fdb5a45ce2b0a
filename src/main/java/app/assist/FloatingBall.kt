/*
 * Manages a draggable floating ball window plus an optional label window through the
 * WindowManager, keeping the ball's position in session prefs. showBall builds window params from
 * the saved ball_x and ball_y, attaches a FloatingBallDragListener and marks the ball as showing.
 * hideBall saves the position and removes both windows later on the main thread. The companion
 * object holds the single current instance and shared flags: attach takes the ball from the
 * running AssistService and shows it, refresh re-shows it only while attached and the overlay is
 * closed, and release tears everything down.
 */
package app.assist

import android.view.WindowManager

/**
 * 悬浮小球管理器：持有小球与标签的窗口参数，负责标签跟随、收起与位置保存。
 */
internal class FloatingBall(
    val context: android.content.Context,
    val callbacks: BallController
) {
    val windowManager: WindowManager = context.getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // 悬浮球持有状态与悬空对象
    var ballParams: WindowManager.LayoutParams? = null
    var ballIcon: app.assist.BallIconView? = null
    var ballLabel: android.widget.TextView? = null
    /**
     * Guards showBall and hideBall so a window is never added or removed twice.
     */
    var ballShowing = false
    var pendingTask: Runnable? = null
    /**
     * Fixed at construction as 58dp; also used for the screen clamps below.
     */
    val ballSize = dpToPx(58)

    fun dpToPx(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Only caps from above: at 2340 px high and density 3 the ball is 174 px, so a saved y of 2300
     * becomes 2166, while negative values pass through unchanged.
     */
    fun clampToScreenHeight(rawY: Int): Int {
        val screenH = context.resources.displayMetrics.heightPixels - ballSize
        return rawY.coerceAtMost(if (screenH < 0) 0 else screenH)
    }

    fun hideBall() {
        if (!ballShowing) return
        // State is cleared at once so a following showBall can add a fresh ball, while the old
        // views are captured locally for the deferred removal.
        ballShowing = false
        val icon = ballIcon; val label = ballLabel
        ballIcon = null; ballLabel = null
        // The position is saved before the windows go away, so the next showBall reopens the ball
        // in the same place.
        savePosition(ballParams)
        mainHandler.post {
            // 移除标签与小球窗口
            try { if (label != null) windowManager.removeView(label) } catch (_: Throwable) {}
            try { if (icon != null) windowManager.removeView(icon) } catch (_: Throwable) {}
        }
    }

    /**
     * Places the label 6dp right of the ball and 4dp higher, capped so 250dp remain to its right
     * and kept at least 8dp from the top; e.g. x=42 at density 3 on 1080 px gives 42+174+18 = 234,
     * under the 330 cap.
     */
    fun updateBallPosition(lp: WindowManager.LayoutParams) {
        val label = ballLabel ?: return
        val labelLp = label.layoutParams as? WindowManager.LayoutParams ?: return
        val screenW = context.resources.displayMetrics.widthPixels
        labelLp.x = (lp.x + ballSize + dpToPx(6)).coerceAtMost(screenW - dpToPx(250))
        labelLp.y = (lp.y - dpToPx(4)).coerceAtLeast(dpToPx(8))
        try { windowManager.updateViewLayout(label, labelLp) } catch (_: Throwable) {}
    }

    fun savePosition(lp: WindowManager.LayoutParams?) {
        val l = lp ?: return
        try {
            session.AssistSession.attach(context)
            // Each key is written in its own edit and applied asynchronously.
            session.AssistSession.prefs().edit().putInt("ball_x", l.x).apply()
            session.AssistSession.prefs().edit().putInt("ball_y", l.y).apply()
        } catch (_: Throwable) {}
    }

    /** Adds the ball at its saved place (ball_x, ball_y) or the default, dragged and tapped through FloatingBallDragListener. */
    fun showBall() {
        if (ballShowing) return
        session.AssistSession.attach(context)
        val prefs = session.AssistSession.prefs()
        val size = ballSize
        val lp = WindowManager.LayoutParams(size, size,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.graphics.PixelFormat.TRANSLUCENT).apply {
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            // -1 marks no saved value; a saved x is capped at screen width minus ball size, e.g.
            // 1080 - 174 = 906 px.
            x = prefs.getInt("ball_x", -1).let { if (it < 0) dpToPx(14)
                else it.coerceAtMost(maxOf(0, context.resources.displayMetrics.widthPixels - size)) }
            y = prefs.getInt("ball_y", -1).let { if (it < 0) dpToPx(190) else clampToScreenHeight(it) }
        }
        val view = BallIconView(context)
        // The listener gets fresh holders for its drag state, the window params to move, and this
        // instance for callbacks.
        view.setOnTouchListener(FloatingBallDragListener(holder.FloatHolder(), holder.FloatHolder(),
            holder.IntHolder(), lp, holder.IntHolder(), holder.LongHolder(), holder.BooleanHolder(), this))
        windowManager.addView(view, lp)
        // Flags are set only after addView succeeds, so a throwing addView leaves ballShowing
        // false.
        ballParams = lp; ballIcon = view; ballShowing = true
        // These are the companion's shared fields, updated to the newly added view.
        rootView = view; ballView = view
    }

    /** The ball of the running AssistService, shown by TaskDispatcher kind 3 for [gameId]. */
    companion object {
        @JvmField @Volatile var attached = false
        @JvmField @Volatile var gameId = ""
        @JvmField var current: FloatingBall? = null
        @JvmField var rootView: android.view.View? = null
        @JvmField var ballView: BallIconView? = null
        @JvmField val handler = android.os.Handler(android.os.Looper.getMainLooper())
        /**
         * A single Runnable instance, so release can cancel it with removeCallbacks.
         */
        @JvmField val refreshTask = Runnable { refresh() }

        fun attach(ctx: android.content.Context) {
            // The context must be the running AssistService; any other context makes this cast
            // throw.
            val ball = (ctx as com.freegm.assist.AssistService).ball
            current = ball
            ball.showBall()
        }

        /** Brings the ball back (it hides while the overlay is open) once the overlay is closed. */
        fun refresh() {
            val ball = current ?: return
            // Shows the ball only while attached, not already showing and with the overlay closed.
            if (attached && !ball.ballShowing && !AssistHelper.overlayShown) ball.showBall()
        }

        fun release() {
            attached = false
            handler.removeCallbacks(refreshTask)
            // OverlayMonitor is removed as a pending callback from the same handler.
            handler.removeCallbacks(OverlayMonitor)
            // hideBall saves the position before the shared references are cleared.
            current?.hideBall()
            current = null; rootView = null; ballView = null
        }
    }
}
