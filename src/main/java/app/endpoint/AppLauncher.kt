/*
 * Keeps one JSON task record per game id in memory, mirrors those records to files in the app's
 * private storage, and drives each game from download through install to launch. startInstall
 * replaces the game's record and hands the work to the cached thread pool. The background path in
 * runInstall fetches metadata, then downloads each listed file in ranged chunks over links that
 * expire after 90 seconds, checks the size and MD5, finds the APKs and opens the system installer.
 * refreshGameList merges server list items, existing tasks and installed launcher apps, drops
 * duplicate titles and binds game ids to package names. Pause, removal and uninstall add the id to
 * cancelledIds, and the download and retry loops poll that set.
 */
package app.endpoint

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import app.task.TaskDispatcher
import com.freegm.assist.AssistPermissionActivity
import com.freegm.assist.AssistService
import com.freegm.web.ResourceService
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import session.AssistSession

/**
 * 游戏的下载、安装与启动管理。
 * 任务状态保存在 files/launcher/tasks.json，已删除的游戏记在 removed.json，
 * 游戏编号与包名的绑定记在 installed.json。
 */
class AppLauncher(val app: Context) {
    /**
     * Millisecond timestamp of the last refresh that ran. A refresh that is not forced is skipped
     * if it comes less than 15,000 ms after this and taskMap is not empty.
     */
    var lastRefreshTime = 0L

    /**
     * Maps a game id to its task record. Background threads update the same JSONObject in place,
     * and listGames returns those same objects. saveTasks writes every value in the map to
     * tasksFile.
     */
    val taskMap = ConcurrentHashMap<String, JSONObject>()

    /** 已暂停/取消的下载；下载循环发现后会退出。 */
    val cancelledIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /** runInstall 正在进行的游戏编号。 */
    val running: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Each game downloads into a subdirectory named after its id. Paths here are always resolved
     * through gameDir.
     */
    val packagesDir: File
    /**
     * Holds a JSON array of every task object. saveTasks rewrites the whole file each time.
     */
    val tasksFile: File
    /**
     * Holds game id → {title, pkg} bindings. These are read and written only through
     * InstalledApps.
     */
    val installedFile: File
    /**
     * Holds a JSON array of id strings, kept in step with removedIds by saveRemovedIds.
     */
    val removedFile: File

    /** 已被删除的游戏：列表刷新不会把它们加回来，直到再次点击下载。 */
    val removedIds: MutableSet<String>

    /**
     * A cached pool, so each submitted install or launch job gets a free or new thread and does
     * not wait in a queue.
     */
    val executor: ExecutorService

    /** 分片大小：每次 Range 请求最多 16 MB。 */
    val chunkSize: Long

    /** 同一个下载地址最多使用 90 秒，之后换新地址续传。 */
    val linkTimeoutMs: Long

    /**
     * The order of these steps matters. Fields and directories come first. Then saved tasks are
     * loaded and any that were cut off are reset. Removed ids are loaded and applied before the
     * forced refresh, so that refresh cannot bring deleted games back. Resuming starts only after
     * that.
     */
    init {
        val root = File(app.filesDir, "launcher")
        packagesDir = File(root, "packages")
        tasksFile = File(root, "tasks.json")
        installedFile = File(root, "installed.json")
        removedFile = File(root, "removed.json")
        removedIds = Collections.newSetFromMap(ConcurrentHashMap())
        executor = Executors.newCachedThreadPool(NamedThreadFactory(1))
        // 16 × 1024 × 1024 = 16,777,216 bytes for each Range request.
        chunkSize = 16L * 1024 * 1024
        // This is added to the current time to form the deadline passed to downloadFileRanged.
        linkTimeoutMs = 90_000L
        root.mkdirs()
        packagesDir.mkdirs()
        // Collects the ids of tasks caught mid-download, mid-extract or mid-install when the last
        // process ended. They are handed to the resume thread below.
        val interrupted = ArrayList<String>()
        try {
            if (tasksFile.exists()) {
                // If the file is corrupt, the empty catch keeps whatever tasks were read before
                // the bad entry, and startup goes on.
                val ordered = JSONArray(tasksFile.readText(Charsets.UTF_8))
                for (i in 0 until ordered.length()) {
                    val task = ordered.optJSONObject(i) ?: continue
                    // 上次被打断的任务重新排队
                    if (task.optString("status").toString() in listOf("downloading", "extracting", "installing")) {
                        // Every active status, including extracting and installing, is reset to
                        // downloading, so the whole job restarts from the download step. Any old
                        // error text is cleared.
                        task.put("status", "downloading")
                        task.put("error", "")
                        interrupted.add(task.optString("id"))
                    }
                    // Each task is keyed by its own "id" field. A later entry with the same id
                    // replaces an earlier one, and an entry with no id is stored under "".
                    taskMap[task.optString("id")] = task
                }
            }
        } catch (_: Exception) {
        }
        try {
            if (removedFile.isFile) {
                val array = JSONArray(removedFile.readText(Charsets.UTF_8))
                for (i in 0 until array.length()) {
                    // Entries that are not strings, or are blank, are skipped. The empty-string
                    // default makes both cases blank.
                    val id = array.optString(i, "")
                    if (!id.isBlank()) removedIds.add(id)
                }
            }
        } catch (_: Exception) {
        }
        // A removed id wins over a saved task. It is dropped from the map and is also kept out of
        // the resume list.
        removedIds.forEach { id ->
            taskMap.remove(id)
            interrupted.remove(id)
        }

        // Forced, and called with no server list, so the merge works only from saved tasks, stored
        // bindings and installed apps.
        refreshGameList(null, force = true)

        // The resume thread is started only when at least one task was cut off. It is a daemon
        // thread, so it does not keep the process alive.
        if (interrupted.isNotEmpty()) {
            Thread(TaskDispatcher(interrupted, 6, this), "fgm-resume")
                .apply { isDaemon = true }.start()
        }

        // Runs on its own daemon thread so that starting the resource service does not hold up the
        // constructor.
        Thread({ ResourceService.ensureStarted(app) }, "fgm-res-check").apply { isDaemon = true }.start()
    }

    /**
     * Returns null if the system service is missing or of another type. Every caller uses safe
     * calls on the result.
     */
    fun activityManager(): ActivityManager? {
        val service = app.getSystemService(Context.ACTIVITY_SERVICE)
        return service as? ActivityManager
    }

    /** 游戏编号对应的安装目录；解析后不在 packagesDir 之内时返回 null。 */
    private fun gameDir(gameId: String): File? {
        // The check works on canonical paths. "123" gives packages/123. "../x" resolves outside
        // packagesDir, so it gives null. "" and "." resolve to packagesDir itself, so they also
        // give null. The returned File is the non-canonical one.
        val dir = File(packagesDir, gameId)
        return try {
            val base = packagesDir.canonicalFile
            val resolved = dir.canonicalFile
            if (resolved != base && resolved.path.startsWith(base.path + File.separator)) dir else null
        } catch (_: Exception) {
            null
        }
    }

    /** 按游戏编号从接口取元数据；取不到时按 0.5→5 秒退避一直重试，直到拿到或被暂停。 */
    @Throws(InstallException::class)
    fun fetchGameMeta(gameId: String): JSONObject? {
        // The wait before each new attempt grows 500, 1000, 1500 … up to 5000 ms, then stays at
        // 5000. Only a 2xx response whose JSON has a "data" object ends the loop with a result.
        // Any other status, an empty body, non-JSON text or a missing "data" field leads to
        // another attempt.
        var waitMs = 0
        while (true) {
            // The URL is rebuilt on every pass, so a change of endpoint between attempts is used
            // on the next one.
            val reqUrl =
                "${EndpointResolver.getEndpoint().trimEnd('/')}/api/launcher/meta/${Uri.encode(gameId)}?device=ANDROID"
            var result: JSONObject? = null
            val connection = try {
                (URL(reqUrl).openConnection(Proxy.NO_PROXY) as HttpURLConnection)
                    .apply {
                        requestMethod = "GET"
                        connectTimeout = 8_000
                        readTimeout = 15_000
                        // Asks the server for an uncompressed body, which is then read as plain
                        // UTF-8 text.
                        setRequestProperty("Accept-Encoding", "identity")
                    }
            } catch (_: Throwable) {
                null
            }
            if (connection != null) {
                try {
                    val code = connection.responseCode
                    if (code in 200..299) {
                        val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // A body that is not JSON throws here. The catch below swallows it, and
                        // the loop retries.
                        if (!body.isBlank()) result = JSONObject(body).optJSONObject("data")
                    }
                } catch (_: Throwable) {
                }
                try {
                    connection.disconnect()
                } catch (_: Throwable) {
                }
            }
            // The pause check comes only after a failed attempt. A successful response is returned
            // even if the game was paused meanwhile.
            if (result != null) return result
            if (cancelledIds.contains(gameId))
                throw InstallException("已暂停下载")
            // The first failure waits 500 ms. After ten failures every wait is 5000 ms.
            waitMs = minOf(waitMs + 500, 5000)
            try {
                Thread.sleep(waitMs.toLong())
            } catch (_: Throwable) {
                // An interrupted sleep ends with null, and runInstall reports null as having no
                // mobile package.
                return null
            }
        }
    }

    /** 重试前等待 0.5→5 秒，每 100ms 检查一次是否已暂停。 */
    fun waitForRetry(tries: Int, gameId: String) {
        // tries 0 waits 500 ms, tries 1 waits 1000 ms, and tries 9 or more waits 5000 ms. The wait
        // is cut into 100 ms slices, so a pause is noticed within about 100 ms.
        var remaining = minOf(500L * tries + 500L, 5000L)
        while (remaining > 0) {
            if (cancelledIds.contains(gameId)) return
            // On a pause or an interrupt this returns quietly, with no exception. The caller's
            // loop then finds the cancel mark on its next pass.
            try { Thread.sleep(100); remaining -= 100 } catch (_: Throwable) { return }
        }
    }

    /** 记下待启动的游戏，有悬浮窗权限就开悬浮球，没有就提示一次去授权。 */
    fun showLaunchOverlay(id: String, title: String, pkgName: String) {
        // The pending id, title and package are stored in AssistSession before any overlay or
        // permission screen opens, so whichever of those starts next can read them.
        val ctx = app
        AssistSession.init(ctx)
        AssistSession.pendingId = id
        AssistSession.pendingTitle = title
        AssistSession.pendingPkg = pkgName
        if (Settings.canDrawOverlays(ctx)) {
            AssistService.start(ctx, id, title, pkgName)
        } else if (!AssistSession.prefs().getBoolean("perm_hinted", false)) {
            // Once "perm_hinted" is set, later launches without overlay permission open neither
            // the overlay nor the permission screen.
            AssistSession.prefs().edit().putBoolean("perm_hinted", true).apply()
            AssistPermissionActivity.open(ctx)
        }
    }

    /**
     * Adds the cancel mark even when no task exists for the id. The mark stays until startInstall
     * removes it. A running loop sees it at its next check and throws, and runInstall then records
     * the task as canceled.
     */
    @Throws(JSONException::class)
    fun cancelDownload(gameId: String): Reply {
        cancelledIds.add(gameId)
        taskMap[gameId]?.also {
            it.put("status", "canceled")
            it.put("speed", 0.0)
            it.put("updatedAt", System.currentTimeMillis())
        }
        // The status is written to disk at once, so a restart does not see this task as
        // interrupted and resume it.
        saveTasks()
        return okReply()
    }

    /**
     * 取下载地址：/api/launcher/link/{id}?i=&rel=，一次请求同时给出 url、文件大小和 ua。
     * 拿不到时按 0.5→5 秒退避一直重试，直到拿到或被取消。
     */
    @Throws(Exception::class)
    fun downloadPartFile(gameId: String, index: Int, relPath: String, dest: File, task: JSONObject, baseDone: Long, authorizedSize: Long, expectedMd5: String) {
        // Bytes collect in "<name>.part", which is renamed to dest only after finishPartialFile
        // accepts it. A .part file left by an earlier attempt is resumed from its current length.
        val tmp = File(dest.parentFile, dest.name + ".part")
        // Counts failed finishes across both the check below and InstallExceptions thrown by
        // downloadFileRanged. The second failure ends the download.
        var md5Retries = 0
        var tries = 0
        // Each pass asks for a new link. A timed-out link goes straight back to the top. Any other
        // failure waits with growing backoff first.
        while (true) {
            if (cancelledIds.contains(gameId)) throw Exception("canceled")
            val have = if (tmp.isFile) tmp.length() else 0L
            // Finishing is tried here only when the temp file already reaches the manifest size.
            // Two failed finishes, here or in downloadFileRanged, end the download with an error,
            // since the package has changed upstream.
            if (authorizedSize > 0 && have >= authorizedSize) {
                if (finishPartialFile(tmp, dest, authorizedSize, expectedMd5, task, baseDone)) return
                if (++md5Retries >= 2) throw Exception("网盘上的安装包已更新，请重新点击下载")
            }
            // index and rel pick out which manifest file to link. The link endpoint is asked again
            // on every pass.
            val linkUrl = "${EndpointResolver.getEndpoint().trimEnd('/')}/api/launcher/link/${Uri.encode(gameId)}?i=$index&rel=${Uri.encode(relPath)}&device=ANDROID&fresh=1"
            var data: JSONObject? = null
            val conn = try {
                (URL(linkUrl).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 45_000
                    setRequestProperty("Accept-Encoding", "identity")
                }
            } catch (_: Throwable) {
                null
            }
            if (conn != null) {
                try {
                    val code = conn.responseCode
                    // On a non-2xx status the error stream is read, so that the server's message
                    // can be shown to the user.
                    val body = try {
                        (if (code in 200..299) conn.inputStream else conn.errorStream)
                            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    } catch (_: Throwable) {
                        null
                    } ?: ""
                    // A 2xx body that is not JSON throws into the empty catch below, which leaves
                    // data null, so the link request is retried.
                    if (code in 200..299) {
                        data = JSONObject(body).optJSONObject("data")
                    } else {
                        // The error text is taken from "message", or from "msg" if that is blank.
                        // A non-2xx reply with neither field leaves data null and is retried
                        // rather than ending the download.
                        val json = try { JSONObject(body) } catch (_: Throwable) { null }
                        var errMsg = json?.optString("message", "") ?: ""
                        if (errMsg.isBlank()) errMsg = json?.optString("msg", "") ?: ""
                        if (!errMsg.isBlank()) data = JSONObject().put("error", errMsg)
                    }
                } catch (_: Throwable) {
                }
                try { conn.disconnect() } catch (_: Throwable) { }
            }
            // Each of the two checks below ends the download on the first occurrence. runInstall
            // shows its own generic text for a plain Exception, not this message.
            if (data != null) {
                val err = data.optString("error", "")
                if (!err.isBlank()) throw Exception(err)
                if (data.optBoolean("local", false)) throw Exception("这个安装包还放在服务器上，请管理员把它移到天翼网盘对应目录")
                val url = data.optString("url")
                if (!url.isBlank()) {
                    // The manifest size is preferred over the size the link reports. When both are
                    // 0, downloadFileRanged learns the size from the response headers.
                    val size = if (authorizedSize > 0) authorizedSize else data.optLong("size", 0L)
                    try {
                        val ua = data.optString("ua")
                        val ref = data.optString("referer")
                        // The deadline is set when the link is received. Once it passes,
                        // downloadFileRanged stops at the next chunk boundary, so a new link is
                        // fetched every 90 seconds or so.
                        downloadFileRanged(url, ua, ref, tmp, dest, task, baseDone, size, expectedMd5, gameId, System.currentTimeMillis() + linkTimeoutMs)
                        return
                    } catch (e: DownloadTimeoutException) {
                        /* 换新地址续传，不算错 */
                        tries = 0
                    } catch (e: Throwable) {
                        // A pause or removal is rethrown at once rather than retried, so
                        // runInstall can mark the task canceled; so is a second failed finish.
                        if (cancelledIds.contains(gameId) || e is InstallException && ++md5Retries >= 2) throw e
                        // Speed is reset and saved before the wait, so the list does not show an
                        // old rate while nothing is downloading.
                        task.put("speed", 0.0)
                        saveTasks()
                        val piece = if (tmp.isFile) tmp.length() else 0L
                        Log.w("FreeGM", "[DL] 中断 pos=$piece 原因=${e.message ?: ""}，自动续传")
                        // Example: a first network error waits 500 ms and a second waits 1000 ms.
                        // A link timeout resets tries to 0, so this backoff starts over.
                        waitForRetry(tries++, gameId)
                    }
                    continue
                }
            }
            // Reached when no link could be obtained, or when the reply had no url. Cancellation
            // is checked again at the top of the loop.
            waitForRetry(tries++, gameId)
        }
    }

    /** 临时文件达到预期大小后：截掉多余部分、校验 md5（不符则改名为 .bad），再改名为目标文件并更新进度。 */
    @Throws(JSONException::class)
    fun finishPartialFile(tmp: File, dest: File, authorizedSize: Long, expectedMd5: String, task: JSONObject, baseDone: Long): Boolean {
        // A size of 0 or less turns off both the size checks and the truncation.
        if (!tmp.isFile) return false
        var len = tmp.length()
        // Extra bytes can come from a 200 response that sent more than the manifest size. They are
        // cut off before hashing, so the digest covers exactly authorizedSize bytes.
        if (authorizedSize > 0 && len > authorizedSize) {
            try { RandomAccessFile(tmp, "rw").use { it.setLength(authorizedSize) } } catch (_: Throwable) {}
            len = tmp.length()
        }
        // The truncation above may have failed silently. This check keeps a short file from being
        // treated as complete.
        if (authorizedSize > 0 && len < authorizedSize) return false
        // The file is read in 64 KiB blocks. If reading fails, got is "" and the file is accepted
        // without a checksum check.
        if (!expectedMd5.isBlank()) {
            val got = try {
                val d = MessageDigest.getInstance("MD5")
                val b = ByteArray(65536)
                FileInputStream(tmp).use { s ->
                    while (true) { val n = s.read(b); if (n <= 0) break; d.update(b, 0, n) }
                }
                // Each digest byte becomes two lowercase hex digits, so a 16-byte MD5 gives a
                // 32-character string. The comparison below ignores case.
                d.digest().joinToString("") { "%02x".format(it) }
            } catch (_: Throwable) {
                ""
            }
            // On a mismatch, the data is moved to ".part.bad", replacing any older one. With no
            // .part left, the next attempt downloads from byte 0.
            if (!got.isBlank() && !expectedMd5.equals(got, true)) {
                val bad = File(tmp.absolutePath + ".bad")
                try { bad.delete() } catch (_: Throwable) {}
                try { tmp.renameTo(bad) } catch (_: Throwable) { tmp.delete() }
                return false
            }
        }
        // An existing dest is deleted first, because a rename onto an existing file may fail.
        if (dest.exists() && !dest.delete()) return false
        if (!tmp.renameTo(dest)) return false
        // Example: baseDone of 100 MB covers earlier files and dest holds 50 MB, so done becomes
        // 150 MB.
        task.put("done", dest.length() + baseDone); task.put("speed", 0.0); saveTasks(); return true
    }

    /**
     * For each of up to 64 running tasks, the top activity is checked before the base activity.
     * The result is -1 for a blank package, a missing manager, no match or any exception. The
     * return inside runCatching leaves the whole function, because the lambda is inline.
     */
    fun findTaskIdByPackage(packageName: String): Int {
        if (packageName.isBlank()) return -1
        return runCatching {
            val tasks = activityManager()?.getRunningTasks(64) ?: return -1
            for (task in tasks) {
                if (task.topActivity?.packageName == packageName) return task.id
                if (task.baseActivity?.packageName == packageName) return task.id
            }
            -1
        }.getOrDefault(-1)
    }

    /** 开始下载：返回 msg；已安装时另带 already=true。 */
    @Throws(JSONException::class)
    fun startInstall(gameId: String, title: String, launchName: String, user: Boolean, cover: String): Reply {
        // Clicking download clears a removed mark. The mark is saved before anything else, so a
        // refresh in this call no longer skips the id.
        if (gameId.isBlank()) return errorReply("编号无效")
        // 点击下载会解除删除标记；列表刷新不会复活被删除的游戏。
        if (removedIds.remove(gameId)) saveRemovedIds()
        // Only when user is false: a forced one-item refresh lets the id be matched to an already
        // installed app by its binding or its title. That refresh may already turn the task into
        // an installed record, which is then reported here.
        if (!user) {
            refreshGameList(buildSingleItemArray(gameId, title), force = true)
            if (taskMap[gameId]?.optString("status") == "installed") {
                return okReply("msg" to "这款游戏已经安装在手机上，无需重新下载", "already" to true)
            }
        }
        // 封面记到已有任务上
        if (!cover.isBlank()) {
            // Sets the cover on the old record. This matters only for the busy branch below,
            // because the new task object takes the cover directly.
            taskMap[gameId]?.put("cover", cover)
        }
        // 任务已在进行中则不重复开始
        val existing = taskMap[gameId]
        // When there is no existing task, the status string is "null", which is not an active
        // status.
        // A paused loop that has not ended yet counts as running, so its cancel mark stays.
        if (gameId in running || existing?.optString("status").toString() in listOf("downloading", "extracting", "installing")) {
            // In the busy case the old record is kept. It is saved only if its cover just changed.
            if (!cover.isBlank()) saveTasks()
            return errorReply("正在下载中")
        }
        // 用户点下载，解除暂停/取消状态，让任务重新可用
        cancelledIds.remove(gameId)
        // The previous file list is carried into the new record as "prevManifest". runInstall
        // compares the two to decide whether files already downloaded can be kept.
        val prevManifest = taskMap[gameId]?.optJSONArray("manifest")
        val task = JSONObject()
            .put("id", gameId)
            .put("title", title.ifBlank { "游戏 $gameId" })
            .put("cover", cover)
            .put("status", "downloading")
            .put("total", 0L)
            .put("done", 0L)
            .put("speed", 0.0)
            .put("error", "")
            .put("fileName", "")
            .put("launchName", launchName)
            .put("installDir", "")
            .put("exePath", "")
            .put("files", JSONArray())
            .put("fileIndex", 0)
            .put("launchItems", JSONArray())
            .put("version", "")
            .put("updatedAt", System.currentTimeMillis())
            .put("signatures", JSONArray())
            .put("skipped", 0)
            .put("manifest", JSONArray())
            .put("prevManifest", prevManifest ?: JSONArray())
        // The new record replaces the old one completely, so fields such as pkgName, launchItems
        // and installDir start empty again.
        taskMap[gameId] = task

        saveTasks()
        // The record is saved before the job is queued, so a crash right after still leaves a
        // downloading task for the next startup to resume.
        executor.execute(LaunchTask(this, gameId, launchName, user))
        return okReply("msg" to "已开始下载")
    }

    /** 启动已安装的游戏：已在运行则切回前台；找不到可启动的包时拉起安装器安装安装文件。 */
    @Throws(JSONException::class)
    fun launchGame(i: Int, gameId: String): Reply {
        // Queued before any check, so this job is submitted even when the game turns out not to be
        // installed.
        executor.execute(TaskDispatcher(this, 7, gameId))
        if (taskMap[gameId]?.optString("status") != "installed") {
            // The one-item forced refresh gives title and binding matching a chance to find the
            // app installed, and so to turn the record into an installed one before the checks
            // below.
            refreshGameList(buildSingleItemArray(gameId, taskMap[gameId]?.optString("title") ?: ""), force = true)
        }
        val task = taskMap[gameId] ?: return errorReply("游戏尚未安装")
        if (task.optString("status") != "installed") return errorReply("游戏尚未安装")
        val name = task.optString("title").ifBlank { "游戏" }

        // 多启动项时按编号取对应那个；pkg 为空时依次回退到 pkgName、安装文件里的包名。
        val item = task.optJSONArray("launchItems")?.optJSONObject(i)
        // Example: a launch item with an empty pkg and no task pkgName falls back to reading the
        // package name from the item's path, or from exePath, through readArchivePackageName. An
        // index i out of range leaves item null, and only the task-level fields are used.
        val pkgName = item?.optString("pkg").orEmpty()
            .ifBlank { task.optString("pkgName") }
            .ifBlank {
                val path = item?.optString("path").orEmpty().ifBlank { task.optString("exePath") }
                if (path.isNotBlank()) readArchivePackageName(File(path)) else ""
            }
        // This stays null when there is no package name or nothing can be started. In that case
        // control goes to the installer branch further down.
        var launchIntent: Intent? = null
        if (pkgName.isNotBlank()) {
            val pm = app.packageManager
            launchIntent = try {
                pm.getLaunchIntentForPackage(pkgName)?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            } catch (_: Exception) {
                null
            }
            // The fallback scans every MAIN/LAUNCHER activity and takes the first one that belongs
            // to pkgName.
            if (launchIntent == null) {
                try {
                    val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    for (resolveInfo in pm.queryIntentActivities(mainIntent, 0)) {
                        val info = resolveInfo.activityInfo ?: continue
                        if (info.packageName != pkgName) continue
                        launchIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClassName(pkgName, info.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        break
                    }
                } catch (_: Exception) {
                }
            }
        }

        // The overlay is set up before the game comes to the front. The rest of this block then
        // either starts or calls up a process, or moves an existing task to the front.
        if (launchIntent != null) {
            var taskId = -1
            try {
                showLaunchOverlay(gameId, name, pkgName)
                // A task id of 0 or more skips the start branch below and goes on to
                // moveTaskToFront.
                taskId = findTaskIdByPackage(pkgName)
                if (taskId < 0) {
                    // No task was found, but the package may still have a live process. In that
                    // case a launcher intent limited to the package is sent instead of the
                    // resolved one, and the message says the game is being called up rather than
                    // started.
                    var wasRunning = false
                    try {
                        val processes = activityManager()?.runningAppProcesses
                        if (processes != null) {
                            for (process in processes) {
                                val packageList = process.pkgList ?: continue
                                if (pkgName in packageList) {
                                    wasRunning = true
                                    break
                                }
                            }
                        }
                    } catch (_: Throwable) {
                    }
                    val launch = if (wasRunning) {
                        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setPackage(pkgName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    } else {
                        launchIntent
                    }
                    app.startActivity(launch)
                    return okReply("msg" to if (wasRunning) "正在呼出「$name」" else "正在启动「$name」")
                }
            } catch (_: Exception) {
                return errorReply("暂时无法启动，请重新安装后再试")
            }
            try {
                // wakeOk is false only if moveTaskToFront throws. A null manager skips the call
                // without throwing, so it still counts as success.
                val wakeOk = try {
                    activityManager()?.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
                    true
                } catch (_: Throwable) {
                    false
                }
                val overlayMsg = if (wakeOk) {
                    "已呼出「$name」，悬浮球已就绪"
                } else {
                    "「$name」已在后台运行，悬浮球已就绪，从最近任务切回即可"
                }
                return okReply("msg" to overlayMsg)
            } catch (_: Exception) {
            }
            return errorReply("暂时无法启动，请重新安装后再试")
        }

        // 找不到可启动的包时，改为按安装文件拉起安装器。
        val launchPath = item?.optString("path").orEmpty().ifBlank { task.optString("exePath") }
        // Reached when no package name was found or nothing could be started. If the item path or
        // exePath names a file, the system installer is opened for it.
        val target = File(launchPath)
        return if (target.isFile) {
            try {
                Installer.installApk(app, target)
                okReply("msg" to "请完成安装后再启动")
            } catch (e: Exception) {
                val message = e.message ?: ""
                errorReply(if (message.isBlank()) "暂时无法安装，请检查「允许安装未知应用」权限" else message)
            }
        } else {
            errorReply("游戏尚未安装")
        }
    }

    /** 刷新列表并返回全部任务。 */
    @Throws(JSONException::class)
    fun listGames(gamesMeta: JSONArray?): Reply {
        // Not forced, so a refresh run in the last 15 seconds is reused unless taskMap is empty.
        refreshGameList(gamesMeta, force = false)
        val out = JSONArray()
        // Tasks are sorted by id as strings, so "10" comes before "9".
        for (task in taskMap.values.sortedBy { it.optString("id") }) {
            out.put(task)
        }
        return okReply("list" to out)
    }

    /**
     * Returns "" when the file cannot be parsed as a package or when the package manager throws.
     */
    fun readArchivePackageName(file: File): String {
        return try {
            app.packageManager.getPackageArchiveInfo(file.absolutePath, 0)?.packageName ?: ""
        } catch (_: Exception) { "" }
    }

    /* ===================== 内部：列表合并 ===================== */

    @Synchronized
    fun saveTasks() {
        // The method shares its lock with refreshGameList and saveRemovedIds, so a save waits for
        // a refresh in progress to finish. Write errors are swallowed, so the file can lag behind
        // memory until the next save.
        try {
            val ordered = JSONArray()
            for (task in taskMap.values) ordered.put(task)
            tasksFile.writeText(ordered.toString(), Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }

    /**
     * The parent directory is created first, in case the launcher folder was removed after
     * startup.
     */
    @Synchronized
    fun saveRemovedIds() {
        try {
            val array = JSONArray()
            removedIds.forEach { array.put(it) }
            removedFile.parentFile?.mkdirs()
            removedFile.writeText(array.toString(), Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }

    /**
     * The lock keeps two refreshes from merging taskMap and the bindings file at the same time.
     */
    @Synchronized
    fun refreshGameList(phpGames: JSONArray?, force: Boolean) {
        val now = System.currentTimeMillis()
        // An empty taskMap always refreshes, even inside the 15-second window.
        if (!force && now - lastRefreshTime < 15000 && taskMap.isNotEmpty()) return
        lastRefreshTime = now

        // 本机已装的应用（包名 → 名称）和已记下的 编号 → 包名 绑定
        val installedPackages = InstalledApps.queryLauncherApps(app)
        // Bindings are reloaded from disk on every refresh, so removals made by removeGame or
        // uninstallGame show up here.
        val installedBindings = InstalledApps.loadFromFile(app, installedFile)
        val claimedPkgs = HashSet<String>()
        val mergedGames = LinkedHashMap<String, Pair<String, String>>()   // id → (pkg, title)
        val serverGames = LinkedHashMap<String, String>()      // 游戏 id → title
        val serverPlatform = HashMap<String, String>()
        val serverCover = HashMap<String, String>()
        phpGames?.let { arr ->
            for (i in 0 until arr.length()) {
                // Items that are not objects, have a blank id, are in removedIds or have the
                // platform "PC" (any case) are dropped. An item with no platform is kept.
                val item = arr.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id.isBlank() || id in removedIds) continue
                val platform = item.optString("platform")
                // 只保留非 PC 平台的游戏；没有平台字段的也保留。
                if (platform.equals("PC", ignoreCase = true)) continue
                serverGames[id] = item.optString("title")
                serverPlatform[id] = platform
                val c = item.optString("cover")
                if (!c.isBlank()) serverCover[id] = c
            }
        }
        // Tasks the server list did not mention are still treated as known games, so they keep
        // their entries and can still be bound.
        for ((id, task) in taskMap) {
            if (id !in serverGames && id !in removedIds) serverGames[id] = task.optString("title")
        }
        // Titles from the server come first, so they win over task titles for the same id.
        val allTitles = LinkedHashMap<String, String>()
        for ((id, title) in serverGames) allTitles[id] = title
        for ((id, task) in taskMap) {
            if (id !in allTitles) allTitles[id] = task.optString("title")
        }
        // 去重：按规范化后的名字合并，同名的多个编号只保留一个，其余清掉并解绑。
        val serverCanonical = HashMap<String, String>()
        val dupSkip = ArrayList<String>()
        for ((id, title) in allTitles) {
            if (id in removedIds) {
                dupSkip.add(id)
                continue
            }
            // Lower-cases the title, then removes every character outside the CJK range 一–龥, a–z
            // and 0–9. "Foo Game!" and "foo-game" both become "foogame". A title with none of
            // these characters is left out of duplicate checks.
            val key = title.lowercase().replace(Regex("[^一-龥a-z0-9]"), "")
            if (key.isEmpty()) continue
            // The first id seen for a key is kept. A later id replaces it only if the rules below
            // prefer it. Every loser goes to dupSkip.
            val kept = serverCanonical[key]
            if (kept == null) serverCanonical[key] = id
            else if (kept != id) {
                // 优先保留非 PC 的一边；平台相同时优先保留本机已绑定的，再看更新时间。
                val keptIsPc = serverPlatform[kept].equals("PC", true)
                val idIsPc = serverPlatform[id].equals("PC", true)
                if (keptIsPc && !idIsPc) {
                    dupSkip.add(kept)
                    serverCanonical[key] = id
                    continue
                }
                if (!keptIsPc && idIsPc) {
                    dupSkip.add(id)
                    continue
                }
                val keptLocal = installedBindings.containsKey(kept)
                val newLocal = installedBindings.containsKey(id)
                if (keptLocal && !newLocal) {
                    dupSkip.add(id)
                } else if (!keptLocal && newLocal) {
                    dupSkip.add(kept)
                    serverCanonical[key] = id
                } else {
                    // 两边都没绑定（或都绑定了）：保留更新时间较新的一边，相同时保留先出现的。
                    val keptTs = taskMap[kept]?.optLong("updatedAt") ?: 0L
                    // Example: ids 12 and 34 are both titled "Foo Game" and neither is bound. If
                    // task 34 has a later updatedAt, 12 is dropped. An id with no task counts as
                    // 0, so an earlier id with a task wins.
                    val candidateTs = taskMap[id]?.optLong("updatedAt") ?: 0L
                    if (candidateTs > keptTs) {
                        dupSkip.add(kept)
                        serverCanonical[key] = id
                    } else dupSkip.add(id)
                }
            }
        }
        // Each losing id loses its task and its binding, but it is not added to removedIds, so the
        // same title check decides again on every refresh.
        for (dup in dupSkip) {
            taskMap.remove(dup); serverGames.remove(dup)
            installedBindings.remove(dup)
        }
        // This save keeps the file free of bindings for duplicate and removed ids, even if no new
        // binding is added below.
        for (id in removedIds) installedBindings.remove(id)
        InstalledApps.saveToLocalFile(app, installedFile, installedBindings)

        // 1) 先用已记下的绑定：包仍装在本机且未被别的游戏占用的，直接算已安装。
        for ((id, binding) in installedBindings) {
            // A stored binding counts only for a known game whose package is still installed.
            // claimedPkgs lets the first binding in iteration order take a package, so one app
            // never backs two games.
            if (id in removedIds) continue
            if (id !in serverGames) continue
            val pkg = binding.optString("pkg")
            if (pkg.isBlank()) continue
            if (!InstalledApps.isAppInstalled(app, pkg, installedPackages)) continue
            if (!claimedPkgs.add(pkg)) continue
            val title = binding.optString("title").ifBlank { serverGames[id] ?: "" }
            mergedGames[id] = Pair(pkg, title)
        }
        // 2) 其余游戏：先看任务里记的包名，不在本机就按名字找最像的已装应用，并记下绑定。
        for ((id, title) in serverGames) {
            // Only games without a binding are handled here. The package the task recorded is
            // tried first. If it is missing or no longer installed, a title match is tried among
            // packages not yet claimed.
            if (id in mergedGames || id in removedIds) continue
            var pkg = taskMap[id]?.optString("pkgName") ?: ""
            if (pkg.isBlank() || !InstalledApps.isAppInstalled(app, pkg, installedPackages)) {
                pkg = InstalledApps.findBestMatch(title, installedPackages, claimedPkgs)?.packageName ?: ""
            }
            // The title saved in mergedGames is the app's installed label when one is known. The
            // new binding stores the server title.
            if (!pkg.isBlank() && claimedPkgs.add(pkg)) {
                mergedGames[id] = Pair(pkg, installedPackages[pkg] ?: title)
                installedBindings[id] = JSONObject().put("title", title).put("pkg", pkg)
            }
        }
        // Saved again so that bindings found by title are kept for later refreshes.
        InstalledApps.saveToLocalFile(app, installedFile, installedBindings)
        // 3) 本机已装的游戏写成已安装任务；已是已安装状态的只补上缺的包名。
        for ((id, meta) in mergedGames) {
            // Installed records keep their launch data and only gain a missing pkgName. Records in
            // any other status, including downloading, error and uninstalled, are replaced with a
            // new installed record.
            val entry = taskMap[id]
            if (entry != null && entry.optString("status") == "installed") {
                if (entry.optString("pkgName").isBlank()) entry.put("pkgName", meta.first)
                continue
            }
            // The title order is the installed label or binding title, then the server title, then
            // "游戏 <id>", which comes from buildInstalledRecord.
            val title = meta.second.ifBlank { serverGames[id] ?: "" }
            taskMap[id] = buildInstalledRecord(id, title, meta.first)
        }
        // 4) 已安装超过 10 分钟而包已不在本机的，标记为已卸载。
        for (task in taskMap.values) {
            // 600,000 ms is 10 minutes. A record from runInstall is checked only 10 minutes after
            // it was installed, while a record from buildInstalledRecord is checked on the very
            // next refresh.
            if (task.optString("status") == "installed" && now - task.optLong("updatedAt") >= 600000L) {
                var pkgName = task.optString("pkgName")
                if (pkgName.isBlank()) {
                    val arr = task.optJSONArray("launchItems")
                    pkgName = arr?.optJSONObject(0)?.optString("pkg").orEmpty()
                }
                if (!pkgName.isBlank()
                    && !InstalledApps.isAppInstalled(app, pkgName, installedPackages)
                ) {
                    // The record stays in the list. If the package comes back and is matched
                    // again, step 3 turns it back into an installed record.
                    task.put("status", "uninstalled")
                    task.put("error", "游戏已卸载")
                }
            }
        }
        // 5) 封面以接口返回的为准。
        for ((id, realCover) in serverCover) {
            // Covers only overwrite tasks that already exist. A server cover never creates a task.
            val task = taskMap[id] ?: continue
            if (task.optString("cover") == realCover) continue
            task.put("cover", realCover)
        }
        saveTasks()
    }

    /**
     * The cancel mark stops any loop still running. The removed mark keeps refreshes from adding
     * the game back. Unlike uninstallGame, the installed app itself is left in place.
     */
    @Throws(JSONException::class)
    fun removeGame(gameId: String): Reply {
        cancelledIds.add(gameId)
        taskMap.remove(gameId)
        // 记入删除名单，刷新不会再把它加回来。
        removedIds.add(gameId)
        // 清掉"已安装"的绑定。
        run {
            // The bindings are reloaded from disk and written back only if this id had one.
            val binding = InstalledApps.loadFromFile(app, installedFile)
            if (binding.remove(gameId) != null) {
                InstalledApps.saveToLocalFile(app, installedFile, binding)
            }
        }
        // If gameDir rejects the id, nothing is deleted. Delete errors are ignored.
        runCatching { gameDir(gameId)?.deleteRecursively() }
        saveTasks()
        saveRemovedIds()
        return okReply()
    }

    /* ===================== 后台安装任务（在 executor 中执行） ===================== */

    /** 取元数据、逐个下载文件，下完找出 APK 并拉起安装器。 */
    fun runInstall(gameId: String, launchName: String, redownload: Boolean) {
        // The early return comes before running.add, so a missing task never reaches the finally
        // block.
        val task = taskMap[gameId] ?: return
        // While the id is in running, startInstall reports it as busy, even after a pause, until
        // the finally block below removes it.
        running.add(gameId)
        try {
            ResourceService.start(app)
        } catch (_: Throwable) {
        }
        try {
            // fetchGameMeta retries without end, so this returns only with metadata, null after an
            // interrupt, or an exception after a pause.
            val meta = fetchGameMeta(gameId)
                ?: throw InstallException("暂无手机版安装包，请联系客服或管理员")
            // The server's notice text is the message for every "not available" outcome below. It
            // falls back to a fixed text when the notice is blank.
            var notice: String = meta.optString("notice", "") ?: ""
            if (notice.isBlank()) notice = "暂无手机版安装包，请联系客服或管理员"
            if (!meta.optBoolean("available")) throw InstallException(notice)
            val files = meta.optJSONArray("files") ?: JSONArray()
            if (files.length() == 0) throw InstallException(notice)
            // Queued on the pool, so it runs alongside the download and does not block it.
            executor.execute(ActionTask(this, gameId, meta, 1))

            // 启动名或文件名看起来是手机安装包才继续
            val launchNames = meta.optJSONArray("launch_names") ?: JSONArray()
            // The game counts as mobile if any launch name ends in .apk, if launchName contains
            // ".apk", if any file is .apk or .xapk, or if a .zip or .z01 file name contains apk,
            // xapk, android, 手游 or mobile. So "game_android.zip" passes, while "game.zip" or
            // "setup.exe" alone fail.
            var hasMobilePackage = false
            for (k in 0 until launchNames.length()) {
                if (launchNames.optString(k).trim().endsWith(".apk", ignoreCase = true)) hasMobilePackage = true
            }
            if (launchName.contains(".apk", ignoreCase = true)) hasMobilePackage = true
            val mobilePattern = Pattern.compile(
                "apk|xapk|android|手游|mobile",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            )
            for (k in 0 until files.length()) {
                val fileName = files.optJSONObject(k)?.optString("name") ?: ""
                if (fileName.endsWith(".apk", true) || fileName.endsWith(".xapk", true)) hasMobilePackage = true
                if ((fileName.endsWith(".zip", true) || fileName.endsWith(".z01", true)) &&
                    mobilePattern.matcher(fileName).find()
                ) {
                    hasMobilePackage = true
                }
            }
            if (!hasMobilePackage) throw InstallException("暂无手机版安装包，请联系客服或管理员")

            // total adds up the manifest sizes, counting a missing size as 0. It is the
            // denominator for progress, while done counts the bytes actually on disk.
            val manifest = JSONArray()
            var total = 0L
            for (k in 0 until files.length()) {
                val entry = files.optJSONObject(k) ?: continue
                total += entry.optLong("size", 0L)
                manifest.put(entry)
            }
            task.put("total", total)
            task.put("manifest", manifest)
            task.put("version", meta.optString("version", ""))
            // An id that resolves outside packagesDir fails here, before any file is touched.
            val installDir = gameDir(gameId) ?: throw InstallException("编号无效")
            // 文件清单变了才清空旧目录，否则保留已下的部分续传
            if (redownload && !manifestMatches(task.optJSONArray("prevManifest"), files)) {
                // The old directory is wiped only for a redownload whose file list changed.
                // Otherwise any .part files left there are resumed.
                installDir.deleteRecursively()
            }
            installDir.mkdirs()
            task.put("installDir", installDir.absolutePath)

            var done = 0L
            for (k in 0 until files.length()) {
                val entry = files.optJSONObject(k) ?: continue
                // index is what the link endpoint uses to pick the file. It defaults to the
                // position in the list.
                val index = entry.optInt("index", k)
                val rawName = entry.optString("name", "file_$k")
                val baseName = rawName.replace("\\", "/").substringAfterLast('/')
                // Directory parts are dropped, and every character other than ASCII letters,
                // digits, _, ., -, round or full-width parentheses and 一–龥 becomes "_". Example:
                // "data\游戏 v1.apk" becomes "游戏_v1.apk".
                var fileName = Pattern.compile("[^\\w.\\-()（）一-龥]").matcher(baseName).replaceAll("_")
                if (fileName.isBlank()) fileName = "package.bin"
                val dest = File(installDir, fileName)
                task.put("fileName", fileName)
                task.put("fileIndex", k)
                val size = entry.optLong("size", 0L)
                val md5 = entry.optString("md5", "")
                val rel = entry.optString("rel", "")
                // done is passed as baseDone, so the progress of this file adds to the files
                // already finished.
                downloadPartFile(gameId, index, rel, dest, task, done, size, md5)
                // This check is skipped when the manifest gives no size.
                if (size > 0 && dest.length() != size) throw InstallException("安装包不完整，请重新下载")
                // The real file length is added, not the manifest size. So done can differ from
                // total when the manifest has no sizes.
                done += dest.length()
                task.put("done", done)
                saveTasks()
            }

            // done is set to total here, so the list shows 100% while the APK search runs.
            task.put("status", "extracting")
            task.put("done", total)
            saveTasks()
            // Finding no APK fails the whole job, even though every file downloaded.
            val apks = Installer.findApkFiles(installDir)
            if (apks.isEmpty()) throw InstallException("安装包里没有找到 APK 文件")
            val launchItems = JSONArray()
            apks.forEachIndexed { idx, apk ->
                val apkPkg = readArchivePackageName(apk)
                launchItems.put(
                    JSONObject().put("index", idx).put("label", "启动 ${idx + 1}")
                        .put("name", apk.name).put("path", apk.absolutePath)
                        .put("kind", "apk").put("pkg", apkPkg)
                )
            }
            task.put("launchItems", launchItems)
            // The first APK becomes the default launch target and the source of pkgName. Other
            // APKs are reachable only through launchItems.
            task.put("exePath", apks[0].absolutePath)
            val pkgName = try {
                app.packageManager.getPackageArchiveInfo(apks[0].absolutePath, 0)?.packageName ?: ""
            } catch (_: Exception) {
                ""
            }
            task.put("pkgName", pkgName)
            task.put("status", "installed")
            task.put("speed", 0.0)
            // updatedAt is set to now, so refreshGameList starts checking whether the app is still
            // installed only 10 minutes later.
            task.put("updatedAt", System.currentTimeMillis())
            saveTasks()
            val savedPkg = task.optString("pkgName")
            // The binding lets later refreshes keep this game tied to its package, even if the
            // title changes.
            if (!savedPkg.isBlank()) {
                val bindings = InstalledApps.loadFromFile(app, installedFile)
                bindings[gameId] = JSONObject().put("title", task.optString("title")).put("pkg", savedPkg)
                InstalledApps.saveToLocalFile(app, installedFile, bindings)
            }
            try {
                // A failure to open the installer only stores an error. The status stays
                // installed.
                Installer.installApk(app, apks[0])
                task.put("error", "")
            } catch (e: Exception) {
                var message = e.message ?: ""
                if (message.isBlank()) message = "暂时无法打开安装界面"
                task.put("error", message)
                Log.w("FreeGM", "调起安装器失败: $message")
            }
            saveTasks()
        } catch (e: Exception) {
            // Only an InstallException's text reaches the user. Any other exception, including a
            // server's link error, shows the generic retry text.
            var message = if (e is InstallException) e.message ?: "" else "下载失败，请重试"
            // A pause overrides whatever failed. The record shows canceled with a fixed text, not
            // the error that broke the loop.
            if (cancelledIds.contains(gameId)) {
                task.put("status", "canceled")
                message = "已暂停下载"
            } else {
                task.put("status", "error")
            }
            task.put("error", message)
            task.put("speed", 0.0)
            task.put("updatedAt", System.currentTimeMillis())
            saveTasks()
        } finally {
            // Runs on success, failure and pause alike, so startInstall can accept this game
            // again.
            running.remove(gameId)
        }
    }

    /**
     * 按 Range 分片把 [url] 下载到临时文件 [tmp]，已有部分续传；整段下完后交给 finishPartialFile。
     * 到了 [deadline] 抛 DownloadTimeoutException，由调用方换新地址继续。
     */
    @Throws(Exception::class)
    fun downloadFileRanged(
        url: String, ua: String, referer: String, tmp: File, dest: File, task: JSONObject,
        baseDone: Long, expectedSize: Long, expectedMd5: String, gameId: String, deadline: Long
    ) {
        // total can start at 0. It is filled in from Content-Range, then Content-Length, then the
        // file length, whichever is first available.
        var total = expectedSize
        tmp.parentFile?.mkdirs()
        while (true) {
            // Pause and deadline are checked only between chunks. Inside a chunk, only the pause
            // check runs.
            if (cancelledIds.contains(gameId)) throw Exception("canceled")
            if (System.currentTimeMillis() >= deadline) throw DownloadTimeoutException()
            var have = if (tmp.isFile) tmp.length() else 0L
            // The temp file already holds the whole span. If finishing fails (a checksum mismatch
            // moves the temp file to ".bad"), the caller counts the failure and fetches a new link.
            if (total > 0 && have >= total) {
                if (finishPartialFile(tmp, dest, total, expectedMd5, task, baseDone)) return
                throw InstallException("网盘上的安装包已更新，请重新点击下载")
            }
            // Example with total 40 MiB (41,943,040 bytes): the requests are bytes 0–16777215,
            // then 16777216–33554431, then 33554432–41943039, because the last end is clamped to
            // total. With total unknown, every request asks for a full 16 MiB.
            var end = chunkSize + have
            if (total > 0) end = minOf(end, total)
            val last = end - 1
            val connection = (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 45_000
                instanceFollowRedirects = true
                setRequestProperty("Accept-Encoding", "identity")
                // An HTTP Range header is inclusive at both ends, so last is end − 1.
                setRequestProperty("Range", "bytes=$have-$last")
                setRequestProperty("Connection", "close")
                if (!ua.isBlank()) setRequestProperty("User-Agent", ua)
                if (!referer.isBlank()) setRequestProperty("Referer", referer)
            }
            try {
                val code = connection.responseCode
                // Any other status throws. downloadPartFile then waits and fetches a new link.
                if (code != 200 && code != 206) throw Exception("HTTP $code")
                val contentType = (connection.contentType ?: "").lowercase()
                // An HTML or JSON body in place of file data is treated as an expired link.
                if (contentType.contains("text/html") || contentType.contains("application/json")) {
                    throw Exception("网盘地址已失效，正在换新地址")
                }
                val contentRange = connection.getHeaderField("Content-Range") ?: ""
                // Of the parsed Content-Range values, the first is used as the start offset and
                // the third as the full length.
                val range = parseContentRange(contentRange)
                if (total <= 0 && range != null && range[2] > 0) total = range[2]
                var skip: Long
                // A 206 must start exactly where the temp file ends. Otherwise the bytes would
                // land at the wrong offset.
                if (code == 206) {
                    // With have at 0, a missing or odd Content-Range is accepted.
                    if (have > 0 && (range == null || range[0] != have)) {
                        throw Exception("续传起点不符，换新地址")
                    }
                    skip = 0L
                } else {
                    // 服务器忽略了 Range、从头发送：跳过本地已有的部分
                    skip = if (have > 0) have else 0L
                    // A 200 carries the whole file from byte 0. Content-Length is used as the size
                    // only when nothing better is known.
                    if (total <= 0) {
                        val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: 0L
                        if (contentLength > 0) total = contentLength
                    }
                }
                // A 206 chunk is read up to its requested length, for example 33554431 − 16777216
                // + 1 = 16,777,216 bytes. A 200 is read until the stream ends.
                val limit = if (code == 200) Long.MAX_VALUE else maxOf(last - have + 1, 1L)
                var lastTick = System.currentTimeMillis()
                // Progress is counted across all files: earlier files, plus what this file held
                // before the request, plus what has been written since.
                val startDone = baseDone + have
                // This marks when the current 30-second stall window started.
                var stallCheckAt = System.currentTimeMillis()
                val input = connection.inputStream
                var streamEnded = false
                var written = 0L
                try {
                    RandomAccessFile(tmp, "rw").use { raf ->
                        raf.seek(have)
                        // Reads in 256 KiB blocks. A 206 read is also capped so it never goes past
                        // the requested range.
                        val buffer = ByteArray(262144)
                        var stallMark = 0L
                        var lastDone = startDone
                        while (written < limit) {
                            if (cancelledIds.contains(gameId)) throw Exception("canceled")
                            // The cap on the read length is what keeps a 206 from writing past
                            // last, even if the server sends more.
                            val read = input.read(buffer, 0, minOf(262144L, limit - written).toInt())
                            if (read < 0) {
                                streamEnded = true
                                break
                            }
                            if (read == 0) {
                                try {
                                    Thread.sleep(10)
                                } catch (_: Throwable) {
                                }
                                continue
                            }
                            // On a 200 after a partial download, the first have bytes of the
                            // stream are thrown away. Example: with have = 1000 and a first read
                            // of 4096 bytes, 3096 bytes are written at offset 1000.
                            if (skip > 0) {
                                val skipped = minOf(skip, read.toLong()).toInt()
                                skip -= skipped
                                if (skipped < read) {
                                    raf.write(buffer, skipped, read - skipped)
                                    written += read - skipped
                                }
                            } else {
                                raf.write(buffer, 0, read)
                                written += read
                            }
                            val tick = System.currentTimeMillis()
                            // done is updated after every write. The speed and the disk save
                            // happen at most about every 400 ms.
                            val doneNow = startDone + written
                            task.put("done", doneNow)
                            val elapsed = tick - lastTick
                            if (elapsed > 400) {
                                // Bytes since the last sample × 1000 / elapsed ms. Example:
                                // 2,000,000 bytes in 500 ms gives 4,000,000 bytes per second.
                                task.put("speed", (doneNow - lastDone) * 1000.0 / (if (elapsed < 1) 1L else elapsed))
                                saveTasks()
                                lastTick = tick
                                lastDone = doneNow
                            }
                            // 30 秒内新写入不足 64 KB 视为卡住
                            if (tick - stallCheckAt > 30000) {
                                // Checked only after a read returns data. A read that blocks with
                                // no data is bounded by the 45-second read timeout instead.
                                if (written - stallMark < 65536) throw Exception("长时间没有数据，正在换线路续传")
                                stallMark = written
                                stallCheckAt = tick
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // On any failure, the connection is dropped and the stream is closed before
                    // the error is passed on to downloadPartFile.
                    if (!streamEnded) {
                        try {
                            connection.disconnect()
                        } catch (_: Throwable) {
                        }
                    }
                    try {
                        input.close()
                    } catch (_: Throwable) {
                    }
                    throw e
                }
                if (!streamEnded) {
                    try {
                        connection.disconnect()
                    } catch (_: Throwable) {
                    }
                }
                try {
                    input.close()
                } catch (_: Throwable) {
                }
                Log.d("FreeGM", "[DL] pos=$have code=$code cr=$contentRange 写入=$written 总长=$total")
                // An empty 206 chunk would loop forever at the same offset, so it fails and a new
                // link is fetched.
                if (written == 0L && code == 206) throw Exception("这一块没有数据，换新地址")
                // A 200 response has now been read to the end, so the file is either complete or
                // this link has nothing more to give.
                if (code == 200) {
                    // With no size from any source, whatever arrived is taken as the whole file.
                    if (total <= 0) total = tmp.length()
                    if (total > 0 && tmp.length() >= total &&
                        finishPartialFile(tmp, dest, total, expectedMd5, task, baseDone)
                    ) {
                        try {
                            connection.disconnect()
                        } catch (_: Throwable) {
                        }
                        return
                    }
                    // A checksum mismatch moved the temp file away: the caller counts it
                    if (!tmp.isFile) throw InstallException("网盘上的安装包已更新，请重新点击下载")
                    // 整个响应读完仍未完成：换新地址重来
                    throw DownloadTimeoutException()
                }
                try {
                    connection.disconnect()
                } catch (_: Throwable) {
                }
            } catch (e: Throwable) {
                try {
                    connection.disconnect()
                } catch (_: Throwable) {
                }
                throw e
            }
        }
    }

    /** 删除游戏记录和安装包，并请求系统卸载已装的应用。 */
    @Throws(JSONException::class)
    fun uninstallGame(gameId: String): Reply {
        // The task is removed before anything else, and the package name is read from it. Without
        // a task, only the local cleanup runs and no uninstall dialog opens.
        val task = taskMap.remove(gameId)
        val pkgName = task?.optString("pkgName") ?: ""
        cancelledIds.add(gameId)
        removedIds.add(gameId)
        saveRemovedIds()
        // If gameDir rejects the id, nothing is deleted.
        gameDir(gameId)?.deleteRecursively()
        val binding = InstalledApps.loadFromFile(app, installedFile)
        if (binding.remove(gameId) != null) {
            InstalledApps.saveToLocalFile(app, installedFile, binding)
        }
        saveTasks()
        if (!pkgName.isBlank()) {
            try {
                // Opens the system uninstall dialog. The result is not awaited, and the reply
                // below is the same whether or not the user confirms.
                val intent = Intent("android.intent.action.DELETE", Uri.parse("package:$pkgName"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                app.startActivity(intent)
            } catch (_: Exception) {
            }
        }
        return okReply("msg" to "已清理安装包")
    }

    /**
     * total is the number of files in the saved manifest, not a byte count. Nothing on disk is
     * checked, so unknown and missing are fixed values.
     */
    @Throws(JSONException::class)
    fun checkInstall(gameId: String): Reply {
        val task = taskMap[gameId] ?: return errorReply("未找到安装记录")
        return okReply(
            "unknown" to false,
            "total" to (task.optJSONArray("manifest")?.length() ?: 0),
            "missing" to JSONArray(),
            "install_dir" to task.optString("installDir"),
        )
    }

    /**
     * buildInstalledRecord makes the record used for an app already found on the device. updatedAt
     * is set back 660,000 ms (11 minutes), past the 10-minute threshold, so the next refresh
     * checks at once whether the package is still installed. Its one launch item has an empty
     * path, so launchGame cannot fall back to an installer for it.
     */
    companion object {
        /**
         * Builds the one-item list shape that refreshGameList reads. It has no platform field, so
         * the PC filter never drops it.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildSingleItemArray(id: String, title: String): JSONArray =
            JSONArray().put(JSONObject().put("id", id).put("title", title))

        /** 两份文件清单是否逐项相同（name/rel/size/md5/date）。 */
        @JvmStatic
        fun manifestMatches(previous: JSONArray?, current: JSONArray): Boolean {
            // A null or empty previous list counts as changed, so a task with no earlier manifest
            // has its directory wiped on a redownload.
            if (previous == null || previous.length() == 0 || previous.length() != current.length()) return false
            for (i in 0 until previous.length()) {
                val prevItem = previous.optJSONObject(i) ?: return false
                val curItem = current.optJSONObject(i) ?: return false
                if (prevItem.optString("name") != curItem.optString("name")) return false
                if (prevItem.optString("rel") != curItem.optString("rel")) return false
                // Entries are compared by position, so a reordered list counts as changed. The -1
                // default makes two entries with no size compare equal.
                if (prevItem.optLong("size", -1L) != curItem.optLong("size", -1L)) return false
                if (prevItem.optString("md5") != curItem.optString("md5")) return false
                if (prevItem.optString("date") != curItem.optString("date")) return false
            }
            return true
        }

        /** 本机已装游戏的恢复记录；更新时间往前拨 11 分钟，让卸载检测立即生效。 */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildInstalledRecord(id: String, title: String, pkgName: String): JSONObject =
            JSONObject()
                .put("id", id)
                .put("title", if (title.isBlank()) "游戏 $id" else title)
                .put("status", "installed")
                .put("total", 0L)
                .put("done", 0L)
                .put("speed", 0.0)
                .put("error", "")
                .put("fileName", "")
                .put("launchName", "")
                .put("installDir", "")
                .put("exePath", "")
                .put("pkgName", pkgName)
                .put("files", JSONArray())
                .put("fileIndex", 0)
                .put(
                    "launchItems",
                    JSONArray().put(
                        JSONObject().put("index", 0).put("label", "启动游戏").put("name", pkgName)
                            .put("path", "").put("kind", "apk").put("pkg", pkgName)
                    )
                )
                .put("version", "")
                .put("updatedAt", System.currentTimeMillis() - 660000L)
                .put("signatures", JSONArray())
                .put("skipped", 0)
                .put("manifest", JSONArray())
                .put("recovered", true)
    }
}
