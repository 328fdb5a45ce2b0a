/*
 * Runs one of several unrelated jobs, chosen by the integer kind, and casts target and argument to
 * whatever that kind expects. The jobs cover advancing a serial queue, forwarding a loaded
 * typeface, a delayed start-up post, attaching the floating ball and its tooltip, a resumable
 * self-update download and install, resuming pending downloads, and socket accept loops for two
 * local servers. Kinds 8 and 10 are accept loops that hand each accepted socket to an executor as
 * a new dispatcher of kind 9 or 11. Kinds 3 and 4 share state held on FloatingBall: its handler,
 * views, refresh task and pending hide task.
 */
package app.task

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.endpoint.EndpointResolver
import session.AssistSession
import app.endpoint.ActionTask
import app.endpoint.AppLauncher
import app.endpoint.ResourceServer
import app.endpoint.LocalProxyServer
import app.endpoint.UpdateManager
import com.freegm.web.ResourceService
import common.Callbacks
import app.endpoint.Installer
import app.endpoint.notifyResource
import app.endpoint.parseContentRange
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.Random
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.assist.FloatingBall
import app.assist.OverlayMonitor
import app.assist.OverlayTask

/**
 * target and argument are untyped, so callers must pair each kind with the right object types, or
 * run throws ClassCastException at the cast. Any kind outside 0 to 10 falls into the else branch,
 * which treats the pair as a resource-server connection.
 */
class TaskDispatcher(val target: Any, val kind: Int, val argument: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val scheduler = target as SerialExecutor
                val command = argument as Runnable
                // scheduleNext runs in finally so the queue still advances when the command
                // throws; without it one failing command would stall every later one. The
                // exception still propagates after scheduleNext returns.
                try {
                    command.run()
                } finally {
                    scheduler.scheduleNext()
                }
            }
            1 -> (target as Callbacks).onTypefaceLoaded(argument as Typeface)
            2 -> {
                val context = argument as Context
                // On API 28 and later, createAsync gives a handler whose messages are not held
                // back by synchronous barriers; older versions fall back to a plain main-looper
                // handler.
                val mainHandler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Handler.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
                // nextInt(1000) yields 0 to 999, so the post fires 5000 to 5999 ms later; a jitter
                // of 372 gives 5372 ms.
                val jitterMs = Random().nextInt(1000).toLong()
                mainHandler.postDelayed(ContextTask(context, 1), 5000L + jitterMs)
            }
            3 -> {
                val gameId = target as String
                val app = argument as Context
                // When the ball is already attached, only a non-blank id that differs from the
                // current one is stored and triggers a refresh; a blank or repeated id does
                // nothing.
                if (FloatingBall.attached) {
                    if (!gameId.isBlank() && gameId != FloatingBall.gameId) {
                        FloatingBall.gameId = gameId
                        FloatingBall.refresh()
                    }
                } else {
                    FloatingBall.gameId = gameId
                    // A failure to start the resource server is ignored, and attaching continues.
                    try {
                        ResourceServer.ensureStarted(app)
                    } catch (_: Throwable) {
                    }
                    // Attaching needs the local proxy to report a positive port. A port of zero or
                    // less, or any exception, aborts without setting attached, but the gameId
                    // assigned above stays set.
                    try {
                        if (LocalProxyServer.getInstance(app).port() <= 0) return
                    } catch (_: Throwable) {
                        return
                    }
                    try {
                        // attached is set only after attach returns, so a throwing attach leaves
                        // it false and falls into the rollback below.
                        FloatingBall.attach(app)
                        FloatingBall.attached = true
                        val handler = FloatingBall.handler
                        handler.post(OverlayTask(4))
                        OverlayMonitor.start()
                        val refreshTask = FloatingBall.refreshTask
                        // Removing refreshTask before posting it keeps only one pending copy,
                        // first run 3000 ms after attaching.
                        handler.removeCallbacks(refreshTask)
                        handler.postDelayed(refreshTask, 3000L)
                        FloatingBall.refresh()
                    } catch (e: Throwable) {
                        // Rollback undoes the partial attach: clear the flag, cancel the refresh,
                        // remove the root view from the window manager, drop both view references,
                        // then release. gameId is not cleared.
                        FloatingBall.attached = false
                        FloatingBall.handler.removeCallbacks(FloatingBall.refreshTask)
                        try {
                            FloatingBall.rootView?.let {
                                (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeViewImmediate(it)
                            }
                        } catch (_: Throwable) {
                        }
                        FloatingBall.rootView = null
                        FloatingBall.ballView = null
                        FloatingBall.release()
                    }
                }
            }
            4 -> {
                // Tooltip bubble shown beside the floating ball
                val service = target as FloatingBall
                val msg = argument as String
                // The mutable box lets the label be created on demand here and still be read by
                // the hide runnable posted at the end.
                val holder = Ref.ObjectRef<TextView>()
                holder.element = service.ballLabel
                val wm = service.windowManager
                val ctx = service.context
                // The label is created once and cached in ballLabel only after addView succeeds.
                // If addView throws, this call shows nothing, and the next call tries to create it
                // again.
                if (holder.element == null) {
                    holder.element = TextView(ctx).apply {
                        setTextColor(Color.parseColor("#F2F4FF"))
                        textSize = 12.5f
                        setPadding(service.dpToPx(12), service.dpToPx(9), service.dpToPx(12), service.dpToPx(9))
                        background = GradientDrawable().apply {
                            setColor(Color.parseColor("#EE171A33"))
                            cornerRadius = service.dpToPx(14).toFloat()
                            setStroke(1, Color.parseColor("#55FFFFFF"))
                        }
                        maxWidth = service.dpToPx(240)
                    }
                    // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over
                    // other apps; older versions use TYPE_PHONE.
                    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        else WindowManager.LayoutParams.TYPE_PHONE
                    // NOT_FOCUSABLE together with NOT_TOUCHABLE keeps the bubble from taking key
                    // focus and lets touches pass through to whatever is underneath.
                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT
                    ).apply {
                        // TOP|START makes x and y offsets from the top-left corner, which is how
                        // they are computed from the ball position below.
                        gravity = Gravity.TOP or Gravity.START
                    }
                    try {
                        wm.addView(holder.element, params)
                        service.ballLabel = holder.element
                    } catch (_: Throwable) {
                        return
                    }
                }
                holder.element.text = msg
                holder.element.visibility = View.VISIBLE
                // The cast holds because the label was added with WindowManager.LayoutParams,
                // either above or on an earlier call.
                val params = holder.element.layoutParams as WindowManager.LayoutParams
                // The session is initialised before its prefs are read for the persisted ball
                // position.
                AssistSession.init(ctx)
                // The ball x comes from the live ball params if present, else from ball_x in
                // prefs, else 14 dp. A stored value below zero, including the -1 default, counts
                // as none. A stored value is capped at screen width minus ballSize; with width
                // 1080 and ballSize 150, a stored 1000 becomes 930.
                val bx = service.ballParams?.x ?: run {
                    val persisted = AssistSession.prefs().getInt("ball_x", -1).let { if (it < 0) null else it }
                    if (persisted != null) {
                        val maxBx = kotlin.math.max(0, service.context.resources.displayMetrics.widthPixels - service.ballSize)
                        persisted.coerceAtMost(maxBx)
                    } else service.dpToPx(14)
                }
                // The ball y follows the same order: live params, then a non-negative stored
                // ball_y passed through clampToScreenHeight, then 190 dp.
                val by = service.ballParams?.y ?: run {
                    val persisted = AssistSession.prefs().getInt("ball_y", -1).let { if (it < 0) null else it }
                    if (persisted != null) service.clampToScreenHeight(persisted) else service.dpToPx(190)
                }
                // The bubble sits 6 dp to the right of the ball, but no further right than screen
                // width minus 250 dp, which leaves room for its 240 dp maximum width. If dpToPx(n)
                // returned n, then width 1080, bx 930 and ballSize 150 give min(1086, 830) = 830.
                params.x = kotlin.math.min(
                    bx + service.ballSize + service.dpToPx(6),
                    service.context.resources.displayMetrics.widthPixels - service.dpToPx(250)
                )
                // The bubble top sits 4 dp above the ball's top, but never less than 8 dp from the
                // screen top.
                params.y = kotlin.math.max(service.dpToPx(8), by - service.dpToPx(4))
                try {
                    wm.updateViewLayout(holder.element, params)
                } catch (_: Throwable) {
                }
                val handler = service.mainHandler
                // Cancelling the previous hide gives a new message its full 4200 ms. pendingTask
                // always holds the latest hide runnable.
                service.pendingTask?.let { handler.removeCallbacks(it) }
                Runnable { holder.element.visibility = View.GONE }.also { service.pendingTask = it }.let { handler.postDelayed(it, 4200L) }
            }
            5 -> {
                // Loops until an install is attempted, the saved file can't be moved into place,
                // or the checksum fails twice. Every other outcome, including a missing job, ends
                // the round in backoff and then tries again.
                val service = target as UpdateManager
                val outputFile = argument as File
                // The partial download sits beside the target with a .part suffix and carries over
                // between rounds, so each round can resume it.
                val partialFile = File(outputFile.parentFile, outputFile.name + ".part")
                // consecutiveErrors only grows and checksumFailures is never reset, so both count
                // across the whole loop.
                var consecutiveErrors = 0
                var checksumFailures = 0
                while (true) {
                    val jobJson: JSONObject? = run {
                        var conn: HttpURLConnection? = null
                        try {
                            // fresh=1 is sent on each round's link request. Proxy.NO_PROXY makes
                            // both requests bypass any system proxy.
                            val url = EndpointResolver.getEndpoint().trimEnd('/') + "/api/client/update/link?device=ANDROID&fresh=1"
                            conn = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
                            conn!!.requestMethod = "GET"
                            conn!!.connectTimeout = 10000
                            conn!!.readTimeout = 45000
                            // Identity encoding keeps the responses uncompressed, so byte counts
                            // and offsets match the file on disk.
                            conn!!.setRequestProperty("Accept-Encoding", "identity")
                        } catch (_: Throwable) {
                            conn = null
                        }
                        // A failure while setting up the connection yields no job, and the round
                        // goes straight to backoff.
                        if (conn == null) return@run null
                        try {
                            val code = conn!!.responseCode
                            if (code in 200..299) {
                                val body = BufferedReader(
                                    InputStreamReader(conn!!.inputStream, Charsets.UTF_8), 8192
                                ).use { it.readText() }
                                // A job needs a "data" object with a non-blank url; a non-2xx
                                // code, bad JSON or missing url all yield null.
                                val json = JSONObject(body).optJSONObject("data")
                                if (json != null && !json.optString("url").isBlank()) json else null
                            } else null
                        } catch (_: Throwable) {
                            null
                        } finally {
                            try {
                                conn!!.disconnect()
                            } catch (_: Exception) {
                            }
                        }
                    }
                    if (jobJson != null) {
                        val downloadUrl = jobJson.optString("url")
                        if (!downloadUrl.isBlank()) {
                            // size is optional; 0 means unknown and turns off every size check
                            // below.
                            val expectedSize = jobJson.optLong("size", 0L)
                            if (expectedSize > 0L) service.totalSize = expectedSize
                            // A leftover that already reaches the size can't be resumed: start over
                            if (expectedSize > 0L && partialFile.length() >= expectedSize) service.quarantineFile(partialFile)
                            // The resume offset is read after the possible quarantine, and a
                            // missing file counts as 0 bytes.
                            val existingBytes = if (partialFile.isFile) partialFile.length() else 0L
                            val conn = try {
                                (URL(jobJson.optString("url")).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                                    requestMethod = "GET"
                                    connectTimeout = 15000
                                    readTimeout = 120000
                                    instanceFollowRedirects = true
                                    setRequestProperty("Accept-Encoding", "identity")
                                    // An open-ended Range starting at existingBytes; with 0 it
                                    // asks for the whole file.
                                    setRequestProperty("Range", "bytes=$existingBytes-")
                                    // ua and referer are sent only when the job supplies them.
                                    val ua = jobJson.optString("ua")
                                    if (!ua.isBlank()) setRequestProperty("User-Agent", ua)
                                    val referer = jobJson.optString("referer")
                                    if (!referer.isBlank()) setRequestProperty("Referer", referer)
                                }
                            } catch (_: Throwable) {
                                null
                            }
                            if (conn != null) {
                                var downloadedBytes = 0L
                                val finished = try {
                                    val code = conn.responseCode
                                    // Any status other than 200 or 206 makes the round unfinished,
                                    // and the partial file is left as it was.
                                    if (code != 200 && code != 206) {
                                        false
                                    } else {
                                        val contentType = (conn.contentType ?: "").lowercase(Locale.ROOT)
                                        // An HTML or JSON body is treated as an error page, not a
                                        // package, and nothing is written.
                                        if (contentType.contains("text/html", false) || contentType.contains("application/json", false)) {
                                            false
                                        } else {
                                            val contentRange = conn.getHeaderField("Content-Range") ?: ""
                                            // On a resumed 206, the first element from
                                            // parseContentRange must equal existingBytes. A
                                            // missing or unparsable header gives -1 and the round
                                            // is rejected, so misaligned bytes are never appended.
                                            if (code == 206 && existingBytes > 0L &&
                                                (parseContentRange(contentRange)?.get(0) ?: -1L) != existingBytes
                                            ) {
                                                false
                                            } else {
                                                // A full 200 response repeats the bytes already on disk; drop them
                                                var skipBytes = if (code == 200) existingBytes else 0L
                                                partialFile.parentFile?.mkdirs()
                                                conn.inputStream.use { input ->
                                                    RandomAccessFile(partialFile, "rw").use { out ->
                                                        out.seek(existingBytes)
                                                        val buffer = ByteArray(262144)
                                                        while (true) {
                                                            var read = input.read(buffer)
                                                            if (read < 0) break
                                                            if (skipBytes > 0L) {
                                                                // Example with existingBytes 300000 and full
                                                                // 262144-byte reads on a 200: the first read is
                                                                // skipped entirely, leaving 37856 to skip. The
                                                                // second read skips 37856 bytes and writes the
                                                                // remaining 224288 starting at buffer offset 37856.
                                                                val skipped = Math.min(skipBytes, read.toLong()).toInt()
                                                                skipBytes -= skipped.toLong()
                                                                if (skipped < read) {
                                                                    read -= skipped
                                                                    out.write(buffer, skipped, read)
                                                                    downloadedBytes += read.toLong()
                                                                }
                                                            } else {
                                                                out.write(buffer, 0, read)
                                                                downloadedBytes += read.toLong()
                                                            }
                                                            // Progress is updated after every read, including
                                                            // reads that are fully skipped.
                                                            service.downloaded = existingBytes + downloadedBytes
                                                        }
                                                    }
                                                }
                                                // true only when the stream reaches its end. Any
                                                // exception makes it false and keeps the bytes
                                                // written so far for the next round.
                                                true
                                            }
                                        }
                                    }
                                } catch (_: Throwable) {
                                    false
                                } finally {
                                    try {
                                        conn.disconnect()
                                    } catch (_: Exception) {
                                    }
                                }
                                // Success needs a finished stream, plus either some new bytes or a
                                // known size the file has already reached. Zero new bytes with an
                                // unknown size counts as a failure.
                                val succeeded = finished &&
                                    !(downloadedBytes <= 0L && (expectedSize <= 0L || partialFile.length() < expectedSize))
                                // When a size is known, the file must match it exactly. A shorter
                                // file is simply resumed next round; a longer one is quarantined
                                // at the start of the next round.
                                if (succeeded && !(expectedSize > 0L && partialFile.length() != expectedSize)) {
                                    val expectedMd5 = jobJson.optString("md5", "")
                                    var checksumOk = true
                                    if (!expectedMd5.isBlank()) {
                                        val actualMd5 = try {
                                            // The digest is compared as lowercase hex, ignoring
                                            // case. A hashing error yields an empty string, which
                                            // never matches a non-blank expected value.
                                            val digest = MessageDigest.getInstance("MD5")
                                            val buffer = ByteArray(65536)
                                            FileInputStream(partialFile).use { stream ->
                                                while (true) {
                                                    val read = stream.read(buffer)
                                                    if (read <= 0) break
                                                    digest.update(buffer, 0, read)
                                                }
                                            }
                                            digest.digest().joinToString("") { "%02x".format(it) }
                                        } catch (_: Throwable) {
                                            ""
                                        }
                                        if (!expectedMd5.equals(actualMd5, ignoreCase = true)) {
                                            // The first mismatch quarantines the file and retries;
                                            // the second mismatch stops the loop with an error
                                            // status.
                                            checksumFailures++
                                            if (checksumFailures >= 2) {
                                                service.status = "error"
                                                service.error = "\u66f4\u65b0\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                                return
                                            }
                                            service.quarantineFile(partialFile)
                                            checksumOk = false
                                        }
                                    }
                                    if (checksumOk) {
                                        // Files under 1024 bytes, or ones whose first byte isn't
                                        // 80, skip the rename and are quarantined at the end of
                                        // this block.
                                        if (partialFile.length() >= 1024L) {
                                            // An APK is a zip archive, which starts with 'P'
                                            val isArchive = FileInputStream(partialFile).use { it.read() == 80 }
                                            if (isArchive) {
                                                // Any existing output is deleted before the rename.
                                                // If either step fails, the loop stops with an error
                                                // status.
                                                if ((!outputFile.exists() || outputFile.delete()) && partialFile.renameTo(outputFile)) {
                                                    service.downloaded = outputFile.length()
                                                    // Status moves to installing, then to done or error
                                                    // depending on whether installApk throws. Either way
                                                    // the loop returns.
                                                    service.status = "installing"
                                                    try {
                                                        Installer.installApk(service.context, outputFile)
                                                        service.status = "done"
                                                        service.error = ""
                                                    } catch (_: Exception) {
                                                        service.status = "error"
                                                        service.error = "\u66f4\u65b0\u5305\u5df2\u4e0b\u8f7d\uff0c\u4f46\u65e0\u6cd5\u6253\u5f00\u5b89\u88c5\u754c\u9762\uff0c\u8bf7\u70b9\u300c\u91cd\u65b0\u6253\u5f00\u5b89\u88c5\u754c\u9762\u300d\u91cd\u8bd5"
                                                    }
                                                    return
                                                }
                                                service.status = "error"
                                                service.error = "\u66f4\u65b0\u5305\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                                return
                                            }
                                        }
                                        service.quarantineFile(partialFile)
                                    }
                                }
                            }
                        }
                    }
                    // Backoff runs after every round that didn't return, whatever the cause, and
                    // its delay depends on the ever-growing consecutiveErrors.
                    UpdateManager.backoff(consecutiveErrors)
                    consecutiveErrors++
                }
            }
            6 -> {
                // The list is cast unchecked; each item is then cast to String, so a non-string
                // entry throws.
                val activeIds = target as List<*>
                val service = argument as AppLauncher
                try {
                    // Resuming waits 2.5 seconds first; an interrupt during the sleep is ignored.
                    Thread.sleep(2500L)
                } catch (_: Throwable) {
                }
                for (item in activeIds) {
                    val id = item as String
                    // A task is resubmitted only if its row's status is "downloading" and it isn't
                    // already in the running set. The resource service is started first, ignoring
                    // failures, and the task is then queued as an ActionTask with 0.
                    val row = service.taskMap[id]?.takeIf { it.optString("status") == "downloading" }
                    if (row != null && !service.running.contains(id)) {
                        try {
                            ResourceService.ensureStarted(service.app)
                        } catch (_: Throwable) {
                        }
                        service.executor.execute(ActionTask(service, id, row, 0))
                    }
                }
            }
            7 -> {
                val service = target as AppLauncher
                val fileId = argument as String
                // Kind 7 passes the file id straight to notifyResource with the launcher's app.
                notifyResource(service.app, fileId)
            }
            8 -> {
                val serverSocket = target as ServerSocket
                val service = argument as LocalProxyServer
                // Accepts until the server socket closes. Each client gets a 120 s read timeout
                // and runs on the executor as kind 9, so a slow client never blocks accept. Errors
                // while the socket is still open are ignored and the loop continues.
                while (!serverSocket.isClosed) {
                    try {
                        val socket = serverSocket.accept()
                        socket.soTimeout = 120000
                        service.executor.execute(TaskDispatcher(service, 9, socket))
                    } catch (_: Exception) {
                        if (serverSocket.isClosed) break
                    }
                }
            }
            9 -> {
                val service = target as LocalProxyServer
                val socket = argument as Socket
                try {
                    // Handler exceptions are swallowed, and the client socket is closed in finally
                    // whatever happens.
                    service.handleClient(socket)
                } catch (_: Exception) {
                } finally {
                    try {
                        socket.close()
                    } catch (_: Exception) {
                    }
                }
            }
            10 -> {
                val context = target as Context
                val serverSocket = argument as ServerSocket
                // Same accept loop for the resource server, with a 60 s timeout, handing each
                // client to the else branch through kind 11.
                while (!serverSocket.isClosed) {
                    try {
                        val socket = serverSocket.accept()
                        socket.soTimeout = 60000
                        ResourceServer.executor.execute(TaskDispatcher(context, 11, socket))
                    } catch (_: Throwable) {
                        if (serverSocket.isClosed) break
                    }
                }
            }
            else -> {
                // Any Throwable from handleConnection is caught, so the close below always runs
                // even though it sits outside a finally.
                val context = target as Context
                val socket = argument as Socket
                try {
                    ResourceServer.instance.handleConnection(context, socket)
                } catch (_: Throwable) {
                }
                try {
                    socket.close()
                } catch (_: Throwable) {
                }
            }
        }
    }

    companion object {
        /** 充值按钮：回到辅助页（充值界面在页内）。 */
        @JvmStatic fun recharge(ctx: Context) {
            // ctx is unused; the action is only AssistHelper.postRefresh.
            app.assist.AssistHelper.postRefresh()
        }

        /** 刷新按钮：重新载入辅助页当前页面。 */
        @JvmStatic fun refresh(ctx: Context) {
            // The reload runs on whatever thread mainHandler serves, and a null overlayWebView
            // makes it a no-op.
            app.assist.AssistHelper.mainHandler.post { app.assist.AssistHelper.overlayWebView?.reload() }
        }
    }
}
