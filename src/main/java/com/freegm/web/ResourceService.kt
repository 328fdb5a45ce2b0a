/*
 * onCreate sets running and posts an ongoing notification of minimum importance so startForeground
 * can hold the service in the foreground. Each onStartCommand initialises EndpointResolver and
 * makes sure ResourceServer is started, returning START_STICKY. The static start uses
 * startForegroundService on Android O and later and startService before that. ensureStarted runs
 * the same two init steps in the caller's context and starts the service only when running is
 * false.
 */
package com.freegm.web

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.endpoint.EndpointResolver
import app.endpoint.ResourceServer

/** 前台服务：让本地资源服务在后台也保持监听。 */
class ResourceService : Service() {

    override fun onCreate() {
        super.onCreate()
        running = true
        // Notification channels exist from API 26, and there a notification must name one; older
        // releases use the builder without a channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "本地服务", NotificationManager.IMPORTANCE_MIN))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText("本地服务运行中")
            .setOngoing(true)
            .build()
        // After startForegroundService on O and later, the service must call startForeground soon
        // or the system stops the app; 1 is the notification's id.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        EndpointResolver.init(this)
        ResourceServer.ensureStarted(this)
        // START_STICKY lets the system recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared so a later ensureStarted starts the service again.
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "fgm_res"

        @JvmField @Volatile var running = false

        @JvmStatic
        fun start(ctx: Context) {
            val intent = Intent(ctx, ResourceService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
        }

        /** 资源服务没在监听就立刻拉起，前台服务没运行就启动它。 */
        @JvmStatic
        fun ensureStarted(ctx: Context) {
            EndpointResolver.init(ctx)
            ResourceServer.ensureStarted(ctx)
            // running is set in onCreate and cleared in onDestroy, so a start is issued only when
            // no instance is alive.
            if (!running) start(ctx)
        }
    }
}
