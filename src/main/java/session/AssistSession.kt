package session

import android.content.Context
import android.content.SharedPreferences

/**
 * 辅助会话：应用上下文与 freegm_assist 偏好（绑定的游戏、令牌、悬浮球位置），以及待开辅助的游戏。
 */
object AssistSession {
    @JvmField @Volatile var appContext: Context? = null

    // The game that launch named for the assist ball, kept until the permission screen starts it.
    @JvmStatic @Volatile var pendingId: String = ""
    @JvmStatic @Volatile var pendingTitle: String = ""
    @JvmStatic @Volatile var pendingPkg: String = ""

    /** The first context stays; later calls keep it. */
    @JvmStatic fun init(ctx: Context) {
        if (appContext == null) appContext = ctx.applicationContext ?: ctx
    }

    @JvmStatic fun attach(ctx: Context) = init(ctx)

    @JvmStatic fun prefs(): SharedPreferences =
        (appContext ?: throw IllegalStateException("AssistSession.init() 尚未调用"))
            .getSharedPreferences("freegm_assist", Context.MODE_PRIVATE)

    @JvmStatic fun saveGameId(s: String) = prefs().edit().putString("game_id", s).apply()
    @JvmStatic fun saveGameTitle(s: String) = prefs().edit().putString("game_title", s).apply()
    @JvmStatic fun saveGamePkg(s: String) = prefs().edit().putString("game_pkg", s).apply()
}
