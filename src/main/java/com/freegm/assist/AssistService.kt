/*
 * Background service holding the floating ball. onCreate sets running and creates the
 * FloatingBall; each start command saves any non-blank game id, title and package to
 * AssistSession, then runs TaskDispatcher kind 3 with the saved game id. The STOP action stops the
 * service, and onDestroy clears running and releases the ball.
 */
package com.freegm.assist

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.assist.BallController
import app.assist.FloatingBall
import app.task.TaskDispatcher
import session.AssistSession

/**
 * 辅助服务：在游戏上方显示悬浮球（TaskDispatcher kind 3）。BIND 换绑游戏，STOP 收起小球并停止。
 */
internal class AssistService : Service() {

    lateinit var ball: FloatingBall

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        AssistSession.init(this)
        ball = FloatingBall(this, BallController(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        val id = intent?.getStringExtra("game_id") ?: ""
        // Blank extras leave the earlier binding in place, so a start without extras reuses the
        // saved game.
        if (id.isNotBlank()) AssistSession.saveGameId(id)
        intent?.getStringExtra("game_title")?.let { if (it.isNotBlank()) AssistSession.saveGameTitle(it) }
        intent?.getStringExtra("game_pkg")?.let { if (it.isNotBlank()) AssistSession.saveGamePkg(it) }
        TaskDispatcher(AssistSession.prefs().getString("game_id", "") ?: "", 3, this).run()
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        FloatingBall.release()
        super.onDestroy()
    }

    companion object {
        const val ACTION_BIND = "com.freegm.assist.BIND"
        const val ACTION_STOP = "com.freegm.assist.STOP"
        @JvmField @Volatile var running = false

        @JvmStatic fun start(ctx: Context, id: String, title: String, pkg: String) {
            ctx.startService(Intent(ctx, AssistService::class.java).setAction(ACTION_BIND)
                .putExtra("game_id", id).putExtra("game_title", title).putExtra("game_pkg", pkg))
        }
    }
}
