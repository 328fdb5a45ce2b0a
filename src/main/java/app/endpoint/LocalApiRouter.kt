/*
 * Serves a local HTTP-style API for the app's web front end, mapping each request path to an
 * Android action and a JSON reply built with okReply or errorReply. handleRequest is the single
 * entry point: it picks a branch by path, reads arguments from params, and starts activities or
 * services, writes preferences or delegates to the launcher, updater, assist session, overlay or
 * resource-server objects. Several desktop-style routes (window, folder and emulator dialogs,
 * player component) answer with fixed values or errors so the same front end can run on a phone.
 * AssistSession must be initialised before its prefs() are read, which is why assist branches call
 * init first.
 */
package app.endpoint

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import app.assist.OverlayController
import app.assist.OverlayMonitor
import com.freegm.assist.AssistPermissionActivity
import com.freegm.assist.AssistService
import com.freegm.ui.GameWebActivity
import com.freegm.ui.PayWebActivity
import com.freegm.ui.QQSdkLoginActivity
import com.freegm.ui.QQWebAuthActivity
import com.freegm.web.ResourceService
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import session.AssistSession

/**
 * Holds the app context used for every startActivity and preference call, and the proxy server
 * whose base URL openWebGame queries; one router owns one launcher and one updater for its
 * lifetime.
 */
class LocalApiRouter(val context: Context, val server: LocalProxyServer) {

    /**
     * Keeps the game task map that the bind route reads titles from, so it must be the same
     * instance the install and launch routes use.
     */
    val launcher = AppLauncher(context)
    val updater = UpdateManager(context)

    /**
     * Dispatches on path alone; method matters only for session and settings, where GET reads and
     * any other verb writes, and query is read only by the update check. Unknown paths fall to the
     * final branch and get a plain success reply rather than an error.
     */
    fun handleRequest(method: String, path: String, query: String, params: JSONObject): Reply {
        return when (path) {

            "/local/win/state" -> okReply("maximized" to false)
            "/local/win/drag", "/local/win/minimize", "/local/win/maximize",
            "/local/win/close", "/local/win/resize" -> okReply("maximized" to false)

            "/local/open" -> {
                // A missing url key yields an empty string from optString, so absent and blank
                // URLs are both rejected here before any Intent is built.
                val url = params.optString("url"); if (url.isBlank()) return errorReply("链接无效")
                try {
                    val uri = Uri.parse(url)
                    val ctx = context
                    // Payment links open inside PayWebActivity with a fixed referer; every other
                    // link goes to whatever app handles ACTION_VIEW, and failures such as no
                    // matching app land in the catch below.
                    if (isPayUri(uri)) {
                        ctx.startActivity(Intent(ctx, PayWebActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("url", url)
                            .putExtra("referer", "https://gamesite.example/"))
                    } else {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                catch (_: Exception) { return errorReply("无法打开链接，请联系客服或管理员") }
                okReply()
            }

            "/local/session" -> {
                // GET returns the stored token and user, with empty strings when nothing has been
                // saved.
                if (method == "GET") {
                    val p = context.getSharedPreferences("freegm_session", Context.MODE_PRIVATE)
                    okReply("token" to (p.getString("token", "") ?: ""), "user" to (p.getString("user", "") ?: ""))
                } else {
                    val token = params.optString("token", "")
                    val ctx = context
                    ctx.getSharedPreferences("freegm_session", Context.MODE_PRIVATE).edit()
                        .putString("token", token).putString("user", params.optString("user", "")).apply()
                    // The token is written twice, to the session file and to the assist
                    // preferences, so the assist side can use it without reading the session file;
                    // init must run before prefs().
                    AssistSession.init(ctx)
                    AssistSession.prefs().edit().putString("token", token).apply()
                    okReply()
                }
            }

            "/local/assist/status" -> {
                // Reports whether the assist service is running, whether overlay and usage-access
                // permissions are granted, and which game is bound, using empty strings for fields
                // never saved.
                val ctx = context; AssistSession.init(ctx)
                val running = AssistService.running
                val overlay = Settings.canDrawOverlays(ctx)
                val gid = AssistSession.prefs().getString("game_id", "") ?: ""
                val gtitle = AssistSession.prefs().getString("game_title", "") ?: ""
                val gpkg = AssistSession.prefs().getString("game_pkg", "") ?: ""
                val usage = OverlayMonitor.hasUsageAccess(ctx)
                okReply(
                    "enabled" to running, "overlay" to overlay,
                    "game_id" to gid, "game_title" to gtitle, "game_pkg" to gpkg,
                    "usage" to usage
                )
            }

            "/local/assist/session" -> {
                AssistSession.init(context)
                // optString without a default returns an empty string when the key is missing, so
                // this can overwrite a stored token with an empty one.
                val token = params.optString("token")
                AssistSession.prefs().edit().putString("token", token).apply()
                okReply()
            }
            "/local/assist/bind" -> {
                val gid = params.optString("id")
                // A blank id is ignored but still answered with success, leaving the previously
                // bound game in place.
                if (gid.isNotBlank()) {
                    val ctx = context
                    // The title comes from the launcher's task map, so it is empty when the game
                    // has no entry there and the saved title is then left unchanged.
                    val gtitle = launcher.taskMap[gid]?.optString("title") ?: ""
                    val gpkg = ""
                    AssistSession.init(ctx)
                    AssistSession.saveGameId(gid)
                    if (gtitle.isNotBlank()) AssistSession.saveGameTitle(gtitle)
                    if (gpkg.isNotBlank()) AssistSession.saveGamePkg(gpkg)
                    // A running service is told about the new game through a BIND intent; when it
                    // is not running, the saved values are picked up from the session store
                    // instead, and start errors are swallowed.
                    if (AssistService.running) {
                        try { ctx.startService(Intent(ctx, AssistService::class.java)
                            .setAction("com.freegm.assist.BIND").putExtra("game_id", gid).putExtra("game_title", gtitle).putExtra("game_pkg", gpkg)) }
                        catch (_: Throwable) {}
                    }
                }
                okReply()
            }
            "/local/assist/start" -> {
                val ctx = context
                // Sets the shared application context only once, so a later call never replaces
                // it, then opens the permission screen, which is responsible for actually starting
                // the service.
                if (AssistSession.appContext == null) AssistSession.appContext = ctx.applicationContext
                EndpointResolver.init(ctx.applicationContext)
                AssistPermissionActivity.open(context)
                okReply()
            }
            "/local/assist/stop" -> {
                val ctx = context
                // STOP is sent only when the service reports itself running, so stopping an idle
                // service is a no-op that still succeeds.
                if (AssistService.running) try { ctx.startService(Intent(ctx, AssistService::class.java).setAction("com.freegm.assist.STOP")) } catch (_: Throwable) {}
                okReply()
            }
            "/local/assist/usage" -> {
                val ctx = context
                // Tries the usage-access settings screen first and falls back to this app's
                // details page, because some devices lack the former; only if both fail is an
                // error returned.
                try { ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); okReply() }
                catch (_: Throwable) {
                    try { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); okReply() }
                    catch (_: Throwable) { errorReply("无法打开设置，请到系统设置里开启「使用情况访问」") }
                }
            }
            "/local/assist/close" -> {
                OverlayController.requestRefresh()
                okReply()
            }
            "/local/assist/open" -> {
                val ctx = context
                // Unlike the other assist routes this does not call init, and throws if no context
                // was stored earlier; the exception is not caught here and leaves handleRequest.
                val appCtx = AssistSession.appContext
                    ?: throw IllegalStateException("AssistSession.init() 尚未调用")
                val gid = appCtx.getSharedPreferences("freegm_assist", Context.MODE_PRIVATE).getString("game_id", "") ?: ""
                OverlayController.showCurrentGame(ctx, gid)
                okReply()
            }

            "/local/settings" -> {
                // Non-GET writes are accepted and discarded, since the phone build keeps no
                // editable settings.
                if (method == "GET") {
                    val active = "应用内部存储（自动管理）"
                    val preset = JSONArray()
                    okReply("games_dir" to "", "active_dir" to active, "default_dir" to active,
                        "hotkey" to "", "hotkey_active" to "1",
                        "emulator_path" to "", "emulators" to preset, "emulator_auto" to "",
                        "emulator_effective" to "", "version" to "", "tray" to "1")
                } else okReply()
            }

            "/local/res/status" -> {
                val dir = ResourceServer.getHttpDir(context)
                val socket: ServerSocket? = ResourceServer.serverSocket
                val running = socket != null && !socket.isClosed
                val port = if (ResourceServer.port > 0) ResourceServer.port else EndpointResolver.getActivePort()
                val want = EndpointResolver.getActivePort()
                // Count non-hidden files below the root, stopping at 4000
                val pending = ArrayDeque<File>()
                // Breadth-first walk from the resource root: a directory named with a leading dot
                // is neither counted nor entered, and listFiles returning null for an unreadable
                // folder simply skips it. For example, a root with 3 files and one subfolder of 5
                // files counts 8.
                pending.add(dir)
                var fileCount = 0
                while (pending.isNotEmpty() && fileCount < 4000) {
                    val current = pending.removeFirst()
                    var children: Array<File>? = null
                    try { children = current.listFiles() } catch (_: Throwable) {}
                    if (children == null) continue
                    for (child in children) {
                        if (!child.name.startsWith(".")) {
                            // The inner break stops mid-folder once the cap is hit, and the outer
                            // loop condition then stops the walk.
                            if (child.isDirectory) pending.add(child) else fileCount++
                            if (fileCount >= 4000) break
                        }
                    }
                }
                val error = ResourceServer.lastError
                val url = "http://127.0.0.1:$port/"
                // Uptime is whole seconds by integer division, so 65,500 ms since start gives 65,
                // and it is 0 when the socket is closed.
                val uptime = if (running) (System.currentTimeMillis() - ResourceServer.startedAt) / 1000 else 0L
                val status = mapOf("running" to (if (running) 1 else 0), "port" to port, "want" to want,
                    "root" to dir.absolutePath, "files" to fileCount, "error" to error, "url" to url, "uptime" to uptime)
                // Only the running flag from the status map is sent, alongside whether the
                // foreground resource service is up and whether battery optimisation is ignored.
                okReply("running" to (status["running"] ?: 0),
                    "foreground" to (if (ResourceService.running) 1 else 0),
                    "battery_ignored" to run {
                        val ctx = context
                        // If the power service cannot be queried the app is reported as exempt
                        // (1), so the front end does not keep asking for the setting.
                        try { val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                            if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) 1 else 0
                        } catch (_: Throwable) { 1 }
                    })
            }

            "/local/res/ping" -> {
                val status = ResourceServer.probe()
                // The probe value must be exactly the Int 1; a missing key or any other type
                // counts as no response.
                val ok = status["ok"] as? Int
                if (ok == 1) okReply() else errorReply("服务未响应，请重启 App 后重试")
            }

            "/local/res/battery" -> {
                val ctx = context
                // Asks directly for exemption for this package, falling back to the general
                // battery-optimisation list when that request screen cannot be opened.
                try { ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); okReply("msg" to "已打开设置") }
                catch (_: Throwable) {
                    try { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); okReply("msg" to "已打开设置") }
                    catch (_: Throwable) { errorReply("请在系统设置里把本应用设为「不受电池优化限制」") }
                }
            }

            "/local/dialog/folder" -> errorReply("手机端使用应用内部存储，无需选择目录", "canceled" to "1")
            "/local/dialog/exe" -> errorReply("手机端无需设置模拟器", "canceled" to "1")

            "/local/emu/icon" -> Reply(404, "", "image/png")

            "/local/flash/status" -> {
                // Reports the player component as built in and idle with zero sizes, so the front
                // end never offers a download.
                okReply("installed" to true, "version" to "内置",
                    "size" to 0L, "busy" to false, "done" to 0L, "total" to 0L, "error" to "",
                    "server" to JSONObject().put("available", false).put("version", "").put("size", 0L))
            }
            "/local/flash/download" -> errorReply("安卓端无需安装播放组件")
            "/local/flash/remove" -> errorReply("安卓端无需安装播放组件")
            "/local/flash/open" -> {
                val id = params.optString("id")
                openWebGame(id)
            }

            "/local/qq/sdk/login" -> {
                val appid = params.optString("appid").trim()
                // The appid must be non-empty after trimming and contain only digits, e.g. " 1234
                // " passes as "1234" while "12a4" is rejected before any activity starts.
                if (appid.isEmpty() || appid.any { !it.isDigit() })
                    return errorReply("QQ 授权暂不可用", "status" to "noapp")
                try {
                    // Clears any earlier result under the shared lock before launching, so a later
                    // result poll cannot return a stale login.
                    synchronized(QQSdkLoginActivity.resultLock) { QQSdkLoginActivity.cachedResult = null }
                    val ctx = context
                    ctx.startActivity(Intent(ctx, QQSdkLoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("appid", appid))
                    okReply("status" to "started")
                } catch (_: Throwable) { errorReply("QQ 授权暂不可用", "status" to "noapp") }
            }

            "/local/qq/sdk/result" -> qqSdkResult()

            "/local/qq/web/open" -> {
                val url = params.optString("url")
                val ctx = context
                val uri = try { Uri.parse(url.trim()) } catch (_: Throwable) { null }
                val host = (uri?.host ?: "").lowercase()
                // Only https URLs whose host is the checked domain or a subdomain of it are
                // opened; the dot in the suffix test means a host that merely ends in the same
                // letters without a dot is rejected.
                if (uri == null || !"https".equals(uri.scheme, ignoreCase = true) || (host != "qq.com" && !host.endsWith(".qq.com")))
                    errorReply("授权地址无效")
                else try {
                    ctx.startActivity(Intent(ctx, QQWebAuthActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("url", url.trim()))
                    okReply()
                } catch (_: Throwable) { errorReply("无法打开 QQ 登录，请稍后再试") }
            }

            "/local/qq/web/state" -> okReply("open" to (if (QQWebAuthActivity.current != null) "1" else "0"))

            "/local/qq/close" -> {
                // Clears the static reference before finishing so the state route reports closed
                // at once, even if finish throws.
                QQWebAuthActivity.current?.let { a -> QQWebAuthActivity.current = null; try { a.finish() } catch (_: Throwable) {} }
                okReply()
            }

            "/local/game/open" -> openGame(params)

            "/local/launcher/list" -> launcher.listGames(params.optJSONArray("games"))

            "/local/launcher/install" -> launcher.startInstall(
                params.optString("id"), params.optString("title"), params.optString("launch_name"),
                params.optBoolean("update"), params.optString("cover")
            )
            "/local/launcher/launch" -> {
                val gid = params.optString("id")
                // A missing index defaults to 0.
                val index = params.optInt("index", 0)
                launcher.launchGame(index, gid)
            }
            "/local/launcher/cancel" -> {
                val gid = params.optString("id")
                launcher.cancelDownload(gid)
            }
            "/local/launcher/remove" -> {
                val gid = params.optString("id")
                launcher.removeGame(gid)
            }
            "/local/launcher/verify" -> {
                val gid = params.optString("id")
                launcher.checkInstall(gid)
            }
            "/local/launcher/repair" -> errorReply("请重新下载安装")
            "/local/launcher/uninstall" -> {
                val gid = params.optString("id")
                launcher.uninstallGame(gid)
            }
            "/local/launcher/folder" -> okReply()

            "/local/update/check" -> updater.checkForUpdate(query.contains("manual=1"))
            "/local/update/status" -> updater.getProgress()
            "/local/update/start" -> updater.startDownload()
            "/local/update/apply" -> updater.installUpdate()
            "/local/update/dismiss" -> {
                val sig = params.optString("sig")
                updater.dismissUpdate(sig)
            }

            else -> okReply()
        }
    }

    /**
     * Looks the game up on the local server and opens it in GameWebActivity when it has an http or
     * https web_url; every failure, including a blank id, a network error or a non-web game,
     * returns the same not_web reply with an empty message.
     */
    fun openWebGame(id: String): Reply {
        if (id.isBlank()) return errorReply("", "kind" to "not_web")
        val ctx = context
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(server.getBaseUrl() + "/api/launcher/web/" + Uri.encode(id))
            // Bypasses any system proxy and uses short timeouts so the local call fails within
            // seconds, and asks for an uncompressed body so readText gets plain JSON.
            conn = (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 2000; readTimeout = 3000
                setRequestProperty("Accept-Encoding", "identity")
            }
            // A non-success HTTP status makes inputStream throw, which the catch turns into
            // not_web.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A missing data object becomes an empty one, whose web_url is empty and fails the
            // scheme test below.
            val json = JSONObject(body).optJSONObject("data") ?: JSONObject()
            val webUrl = json.optString("web_url").trim()
            if (!webUrl.startsWith("http://", true) && !webUrl.startsWith("https://", true)) {
                errorReply("", "kind" to "not_web")
            } else {
                // A blank title is replaced with a default label for the activity.
                val title = json.optString("title").ifBlank { "游戏" }
                ctx.startActivity(Intent(ctx, GameWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("url", webUrl)
                    .putExtra("title", title))
                okReply("msg" to "正在启动游戏", "kind" to "web")
            }
        } catch (_: Throwable) { errorReply("", "kind" to "not_web") }
        finally { try { conn?.disconnect() } catch (_: Throwable) {} }
    }

    /**
     * Opens a caller-supplied URL directly, accepting only http or https in any letter case; other
     * schemes and start failures give the same error.
     */
    fun openGame(params: JSONObject): Reply {
        val url = params.optString("url").trim()
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true))
            return errorReply("游戏暂时无法启动，请联系客服或管理员")
        val ctx = context
        return try {
            ctx.startActivity(Intent(ctx, GameWebActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("url", url)
                .putExtra("title", params.optString("title")))
            okReply()
        } catch (_: Throwable) { errorReply("游戏暂时无法启动，请联系客服或管理员") }
    }

    /**
     * Takes and clears the cached login result in one locked step, so each result is delivered to
     * exactly one poll and later polls see pending.
     */
    fun qqSdkResult(): Reply {
        var cached: JSONObject? = null
        synchronized(QQSdkLoginActivity.resultLock) {
            cached = QQSdkLoginActivity.cachedResult
            QQSdkLoginActivity.cachedResult = null
        }
        if (cached == null) return okReply("status" to "pending")
        val c = cached!!
        // Defaults fill gaps in a partial result: status becomes "error", code 0, and text fields
        // empty strings.
        val status = c.optString("status", "error")
        val message = c.optString("message")
        val code = c.optInt("code", 0)
        val detail = c.optString("detail")
        val accessToken = c.optString("access_token")
        val openid = c.optString("openid")
        return okReply(
            "status" to status, "message" to message,
            "code" to code, "detail" to detail,
            "access_token" to accessToken, "openid" to openid
        )
    }

    companion object {
        /**
         * Treats the payment app scheme as payment outright; for http and https it matches the two
         * named hosts or any subdomain of the checked domain, comparing in lower case, and any
         * other scheme is not payment.
         */
        fun isPayUri(uri: Uri): Boolean {
            val scheme = (uri.scheme ?: "").lowercase()
            if (scheme == "weixin") return true
            if (scheme != "http" && scheme != "https") return false
            val host = (uri.host ?: "").lowercase()
            return host == "wx.tenpay.com" || host.endsWith(".tenpay.com") || host == "pay.weixin.qq.com"
        }
    }
}
