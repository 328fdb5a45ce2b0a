/*
 * Checks a server endpoint for a newer build, downloads it on a background thread and hands the
 * saved APK to the installer. checkForUpdate hashes the installed APK once (MD5 and length) and
 * sends that hash with the remembered seen key. It stores the returned data in updateInfo and
 * compares the server package with the local hash, so an identical package is not offered.
 * startDownload takes the size from updateInfo, resets the volatile progress fields and queues the
 * download, while getProgress reads those fields from any thread. Preferences keep the seen and
 * dismissed package keys across runs.
 */
package app.endpoint

import android.content.Context
import android.content.SharedPreferences
import app.task.TaskDispatcher
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 应用自更新：检测更新、后台下载安装包并触发安装。
 */
class UpdateManager(val context: Context) {

    /**
     * Holds seen_sig and dismissed_sig, the server package keys already matched locally or
     * declined by the user.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("freegm_update", Context.MODE_PRIVATE)
    private val updateDir = File(context.filesDir, "update")
    /**
     * A single worker thread, so queued downloads run one after another and never in parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(0))

    /**
     * startDownload treats downloading and installing as busy, and installUpdate sets done once
     * the installer call returns without throwing.
     */
    @Volatile var status: String = "idle"
    @Volatile var downloaded: Long = 0
    @Volatile var totalSize: Long = 0
    @Volatile var error: String = ""
    @Volatile var updateInfo: JSONObject? = null
    // 本机安装包的 MD5 与大小，首次检测时计算
    @Volatile private var fileSignature: Pair<String, Long>? = null

    fun installUpdate(): Reply {
        val apk = File(updateDir, "FreeGM-Games.apk")
        // A missing file, or one under 1024 bytes, counts as not yet downloaded.
        if (!apk.isFile || apk.length() < 1024) {
            return errorReply("更新包还没下载好")
        }
        return try {
            Installer.installApk(context, apk)
            status = "done"
            okReply("msg" to "正在安装更新")
        } catch (e: Exception) {
            errorReply("无法安装更新，请稍后重试")
        }
    }

    /**
     * 检测更新。manual 为 true 时请求中附加 manual=1。
     */
    fun checkForUpdate(manual: Boolean): Reply {
        // The hash is computed on the first call and then cached; a failed hash caches an empty
        // MD5 with size 0, and that is not retried.
        val sig = fileSignature ?: computeSignature().also { fileSignature = it }
        val signature = sig.first
        val fileSize = sig.second
        val seen = prefs.getString("seen_sig", "") ?: ""
        val base = EndpointResolver.getEndpoint().trimEnd('/')
        val url = base + "/api/client/update/check?device=ANDROID&sig=" + URLEncoder.encode(signature, "UTF-8") +
            "&size=" + fileSize +
            "&version=" + URLEncoder.encode("1.0.15", "UTF-8") +
            "&seen=" + URLEncoder.encode(seen, "UTF-8") +
            (if (manual) "&manual=1" else "")

        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 25000
                setRequestProperty("Accept-Encoding", "identity")
            }
            val code = conn.responseCode
            // Any non-2xx code throws into the catch, so the caller gets the error reply with
            // has_update and dismissed false.
            if (code !in 200..299) throw Exception("HTTP ${conn.responseCode}")
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            // The response must wrap its payload in a data object; anything else counts as a
            // failure.
            val data = JSONObject(body).optJSONObject("data")
                ?: throw Exception("bad envelope")
            updateInfo = data

            val hasUpdate = data.optBoolean("has_update", false)
            val packKey = data.optString("sig", "")
            val mdNew = data.optString("md5", "")
            val mdLen = data.optLong("size", 0)
            // 服务端的包与本机安装包一致时视为已是最新
            val currentFilePacked = packKey.isNotBlank() &&
                ((mdNew.isNotBlank() && mdNew.equals(signature, ignoreCase = true)) ||
                (mdNew.isBlank() && mdLen > 0 && mdLen == fileSize))
            // A match needs a non-blank sig, then an MD5 equal to the local one ignoring case (ABC
            // matches abc), or, only when md5 is blank, a positive size equal to the local length.
            // On a match the key is saved as seen and sent on the next check.
            if (currentFilePacked) prefs.edit().putString("seen_sig", packKey).apply()
            val dismissedKey = prefs.getString("dismissed_sig", "") ?: ""
            // A blank key never counts as dismissed, even when the stored key is also blank.
            val dismissed = packKey.isNotBlank() && packKey == dismissedKey

            // has_update is false whenever the server package equals the local APK, even if the
            // server reports true.
            okReply(
                "has_update" to (hasUpdate && !currentFilePacked),
                "size" to data.optLong("size", 0),
                "name" to data.optString("name", ""),
                "sig" to packKey,
                "force" to data.optBoolean("force", false),
                "source" to data.optString("source", ""),
                "dismissed" to dismissed
            )
        } catch (e: Exception) {
            errorReply(
                "无法连接服务器，请联系客服或管理员",
                "has_update" to false,
                "dismissed" to false
            )
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    fun dismissUpdate(packKey: String): Reply {
        // Blank keys are ignored, but the reply is still ok. Dismissing also marks the key as
        // seen.
        if (packKey.isNotBlank()) {
            prefs.edit()
                .putString("dismissed_sig", packKey)
                .putString("seen_sig", packKey)
                .apply()
        }
        return okReply()
    }

    /**
     * Synchronized, so two callers cannot both pass the status check and queue two downloads.
     */
    @Synchronized
    fun startDownload(): Reply {
        if (status == "downloading" || status == "installing") return okReply("msg" to "正在更新中")
        updateDir.mkdirs()
        val file = File(updateDir, "FreeGM-Games.apk")
        status = "downloading"
        downloaded = 0
        // The size comes from the last successful check, and is 0 when none has succeeded.
        totalSize = updateInfo?.optLong("size", 0) ?: 0
        error = ""
        executor.execute { downloadTask(file) }
        return okReply("msg" to "已开始下载更新")
    }

    fun getProgress(): Reply = okReply(
        "status" to status,
        "done" to downloaded,
        "total" to totalSize,
        "speed" to 0.0,
        "error" to error
    )

    // ═══════════════════════════════════════════════════════
    //  内部工具
    // ═══════════════════════════════════════════════════════

    private fun computeSignature(): Pair<String, Long> {
        return try {
            // sourceDir is the path of the installed base APK, so the hash covers exactly what is
            // installed.
            val f = File(context.applicationInfo.sourceDir)
            val md = MessageDigest.getInstance("MD5")
            val buf = ByteArray(65536)
            // Reads in 64 KiB chunks until read returns -1 at end of file.
            FileInputStream(f).use { fis -> var n: Int; while (fis.read(buf).also { n = it } > 0) md.update(buf, 0, n) }
            (md.digest().joinToString("") { "%02x".format(it) } to f.length())
        } catch (e: Exception) { ("" to 0L) }
    }

    /** 后台下载更新包并拉起安装（TaskDispatcher kind 5）。 */
    private fun downloadTask(file: File) = TaskDispatcher(this, 5, file).run()

    fun quarantineFile(f: File) {
        val bad = File(f.absolutePath + ".bad")
        try { bad.delete() } catch (_: Throwable) {}
        // Any earlier .bad copy is removed first so the rename can succeed. If the rename fails,
        // the file is deleted instead.
        try { if (!f.renameTo(bad)) { f.delete() } } catch (_: Throwable) { f.delete() }
        downloaded = 0
    }

    companion object {
        // 重试等待：每次多 500ms，最长 5 秒
        fun backoff(attempt: Int) {
            // Attempt 0 waits 500 ms and attempt 3 waits 2000 ms. From attempt 9 on
            // (500*9+500=5000), the wait stays capped at 5000 ms. An interrupt is swallowed.
            val sleep = minOf(500L * attempt + 500L, 5000L)
            try { Thread.sleep(sleep) } catch (_: Throwable) {}
        }
    }
}
