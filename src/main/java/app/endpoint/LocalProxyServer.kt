/*
 * Serves HTTP/1.1 on a loopback port the system picks. handleClient reads one request's line,
 * headers and Content-Length body; targets under /local/ go to LocalApiRouter with a POST JSON
 * body or the query parameters, and all others are forwarded to EndpointResolver's address,
 * copying back status, content type and body. getInstance makes one shared instance with
 * double-checked locking on the volatile field, initialising EndpointResolver before start.
 */
package app.endpoint

import android.content.Context
import app.task.TaskDispatcher
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 网页端访问的本地 HTTP 服务（127.0.0.1，空闲端口）：/local/... 交给 LocalApiRouter，
 * 其余路径（/m/...、/api/...）转发到 Web API 地址，原样返回状态、类型和内容。
 */
class LocalProxyServer(val context: Context) {
    @Volatile var serverSocket: ServerSocket? = null
    val executor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory(2))
    val router = LocalApiRouter(context, this)

    /** 监听端口；未绑定时为 0。 */
    fun port(): Int = serverSocket?.localPort ?: 0

    fun getBaseUrl(): String = "http://127.0.0.1:" + port()

    fun start() {
        val socket = ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"))
        serverSocket = socket
        Thread(TaskDispatcher(socket, 8, this), "fgm-proxy-accept").apply { isDaemon = true }.start()
    }

    fun handleClient(socket: Socket) {
        val input = socket.getInputStream().buffered()
        // A request line like "GET /local/x?a=1 HTTP/1.1" splits into method and target; fewer
        // than two parts ends the request with no reply.
        val parts = (readLine(input) ?: return).split(' ')
        if (parts.size < 2) return
        val method = parts[0].uppercase()
        val target = parts[1]
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            // Names are lower-cased for lookup and a repeated header keeps its last value.
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':', "").trim()
        }
        // A missing or non-numeric Content-Length reads no body; if the stream ends early, read
        // holds only the bytes received.
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) break
            read += n
        }
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "")
        val out = socket.getOutputStream()
        if (path.startsWith("/local/")) {
            val params = if (method == "POST") {
                val text = String(body, 0, read, Charsets.UTF_8)
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } else queryParams(query)
            val reply = router.handleRequest(method, path, query, params)
            writeResponse(out, reply.code, reply.type, reply.body.toByteArray(Charsets.UTF_8))
            return
        }
        val conn = URL(EndpointResolver.getEndpoint().trimEnd('/') + target).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.instanceFollowRedirects = false
            // Identity encoding keeps the body uncompressed, as it is copied back without a
            // Content-Encoding header.
            conn.setRequestProperty("Accept-Encoding", "identity")
            headers["content-type"]?.let { conn.setRequestProperty("Content-Type", it) }
            if (read > 0) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body, 0, read) }
            }
            val code = conn.responseCode
            // Error bodies come from errorStream, which may be null; then an empty body is sent.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            writeResponse(out, code, conn.contentType ?: "application/octet-stream", bytes)
        } finally {
            conn.disconnect()
        }
    }

    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // Bytes up to LF are buffered with CRs dropped and decoded once, so multi-byte UTF-8
            // survives; end of stream returns the partial line, or null when nothing was read.
            if (b < 0) return if (buf.size() == 0) null else buf.toString("UTF-8")
            if (b == '\n'.code) return buf.toString("UTF-8")
            if (b != '\r'.code) buf.write(b)
        }
    }

    private fun queryParams(query: String): JSONObject {
        val params = JSONObject()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            // "a=1&b" gives {"a":"1","b":""}; a repeated key keeps its last value.
            params.put(URLDecoder.decode(pair.substringBefore('='), "UTF-8"), URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8"))
        }
        return params
    }

    private fun writeResponse(out: OutputStream, code: Int, type: String, body: ByteArray) {
        // The reason phrase is just OK or Error; Connection: close plus an exact Content-Length
        // marks where the body ends.
        val head = "HTTP/1.1 $code ${if (code in 200..299) "OK" else "Error"}\r\n" +
            "Content-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    companion object {
        @JvmField @Volatile var instance: LocalProxyServer? = null

        /** 第一次调用时创建并开始监听。 */
        @JvmStatic
        fun getInstance(ctx: Context): LocalProxyServer {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                EndpointResolver.init(ctx)
                return LocalProxyServer(ctx.applicationContext).also { it.start(); instance = it }
            }
        }
    }
}
