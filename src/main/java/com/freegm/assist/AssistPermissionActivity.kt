/*
 * Obtains overlay permission, then starts AssistService for a game. With permission it proceeds at
 * once; otherwise it opens the system overlay settings for this package and proceeds when that
 * screen returns. It finishes itself after proceeding or when the settings screen cannot be
 * opened.
 */
package com.freegm.assist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import session.AssistSession

/**
 * 悬浮窗授权页：没有权限就打开系统授权界面；有权限后为待开辅助的游戏启动 AssistService。
 */
class AssistPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Settings.canDrawOverlays(this)) return proceed()
        try {
            startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")), 1)
        } catch (_: Throwable) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Permission is checked again in proceed rather than read from resultCode.
        proceed()
    }

    /** The pending game is the one launch named, else the bound one (bind). */
    fun proceed() {
        if (Settings.canDrawOverlays(this)) {
            AssistSession.init(this)
            val p = AssistSession.prefs()
            // Id, title and package each fall back separately to the saved binding when their
            // pending value is blank.
            AssistService.start(this,
                AssistSession.pendingId.ifBlank { p.getString("game_id", "") ?: "" },
                AssistSession.pendingTitle.ifBlank { p.getString("game_title", "") ?: "" },
                AssistSession.pendingPkg.ifBlank { p.getString("game_pkg", "") ?: "" })
        }
        finish()
    }

    companion object {
        @JvmStatic fun open(ctx: Context) {
            ctx.startActivity(Intent(ctx, AssistPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
