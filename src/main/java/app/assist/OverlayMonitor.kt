package app.assist

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.view.View
import session.AssistSession

/**
 * Keeps the ball to the bound game: every 2 s, while attached, brings the ball back after the overlay closes and,
 * with usage access, shows it only while the game's package (game_pkg) is in the foreground.
 */
object OverlayMonitor : Runnable {
    @JvmStatic fun start() {
        FloatingBall.handler.removeCallbacks(this)
        FloatingBall.handler.post(this)
    }

    override fun run() {
        if (!FloatingBall.attached) return
        FloatingBall.refresh()
        val ctx = AssistSession.appContext
        val pkg = if (ctx == null) "" else AssistSession.prefs().getString("game_pkg", "") ?: ""
        val view = FloatingBall.current?.ballIcon
        if (ctx != null && view != null && pkg.isNotBlank() && hasUsageAccess(ctx)) {
            val fg = foregroundPackage(ctx)
            if (fg != null) view.visibility = if (fg == pkg) View.VISIBLE else View.GONE
        }
        FloatingBall.handler.postDelayed(this, 2000L)
    }

    /** Whether the user granted usage access (the one check /local/assist/status reports). */
    @JvmStatic fun hasUsageAccess(ctx: Context): Boolean {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        else ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** The package last moved to the foreground in the past 10 s, or null when none moved. */
    fun foregroundPackage(ctx: Context): String? {
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usm.queryEvents(now - 10000L, now) ?: return null
        val e = UsageEvents.Event()
        var pkg: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) pkg = e.packageName
        }
        return pkg
    }
}
