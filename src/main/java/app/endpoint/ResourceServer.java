/*
 * Serves files from an app-private directory over a minimal HTTP/1.1 listener and keeps that
 * listener bound. ensureStarted and ensureListening take the shared lock and call start, which
 * binds the first free port from the resolver's active port upward, records the result in static
 * fields and hands the socket to an accept thread; ensureWatchThread runs a separate daemon
 * watchdog thread. handleConnection serves one socket: it parses the request line and Range
 * header, maps the path into the http directory, and answers with a file, an index page, a
 * generated listing or an error, every response going through writeHeaders. probe sends its own
 * GET / to the bound port and reports the outcome as a map.
 */
package app.endpoint;

import android.content.Context;

import app.task.TaskDispatcher;
import app.task.WatchdogLoop;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地静态资源服务。资源根目录：filesDir/http/；目录请求优先返回 index.html / index.htm，
 * 没有则列出目录内容；路径限制在 http/ 内。监听端口从当前 Web API 端口起依次尝试 11 个。
 */
public final class ResourceServer {

    /**
     * Shared singleton, because handleConnection and sendNotFound are instance methods while all
     * server state lives in static fields.
     */
    public static final ResourceServer instance = new ResourceServer();

    /**
     * Binds only when there is no socket or the current one is closed, so repeated calls while
     * listening do nothing; the watchdog check runs after the lock is released and takes the lock
     * itself.
     */
    public static void ensureStarted(Context context) {
        synchronized (lock) {
            boolean needBind = serverSocket == null || serverSocket.isClosed();
            if (needBind) {
                start(context.getApplicationContext());
            }
        }
        ensureWatchThread(context.getApplicationContext());
    }

    /**
     * Unlike ensureStarted, this also rebinds when the resolver's active port no longer matches
     * the base port used by the last start, e.g. startPort 8080 and active port 9000 closes the
     * old socket and scans again from 9000.
     */
    public static void ensureListening(Context context) {
        synchronized (lock) {
            int activePort = EndpointResolver.getActivePort();
            ServerSocket current = serverSocket;
            boolean activePortChanged = activePort != startPort;
            if (current == null || current.isClosed() || activePortChanged) {
                // Close failures are ignored so that a half-broken socket cannot block the rebind.
                try {
                    ServerSocket previous = serverSocket;
                    if (previous != null) {
                        previous.close();
                    }
                } catch (java.lang.Throwable unused) {
                }
                // Cleared before start so that, if every bind fails, serverSocket stays null and
                // the next ensure call tries again.
                serverSocket = null;
                Context appContext = context.getApplicationContext();
                start(appContext);
            }
        }
    }

    /**
     * Only one live watchdog is kept: a thread that has ended is replaced, a running one is left
     * alone. It is a daemon so it cannot keep the process alive.
     */
    public static void ensureWatchThread(Context context) {
        synchronized (lock) {
            boolean hasWatchThread = watchThread != null && watchThread.isAlive();
            if (!hasWatchThread) {
                Thread t = new Thread(new WatchdogLoop(context, 4), "fgm-res-watch");
                t.setDaemon(true);
                watchThread = t;
                t.start();
            }
        }
    }

    /**
     * Callers in this class hold lock around this; calling it directly from elsewhere skips that
     * guard. startPort keeps the base port and port the port actually bound; port stays 0 until a
     * bind succeeds.
     */
    public static void start(Context context) {
        int basePort = EndpointResolver.getActivePort();
        startPort = basePort;
        port = 0;
        java.lang.Throwable lastFailure = null;
        // 从基准端口起最多尝试 11 个端口
        for (int i = 0; i < 11; i++) {
            int candidate = basePort + i;
            // Stops the scan at the top of the port range; if basePort itself is above 65535
            // nothing is tried and lastFailure stays null.
            if (candidate > 65535) {
                break;
            }
            ServerSocket socket = null;
            try {
                // SO_REUSEADDR is set before bind so a port still held by a recently closed socket
                // can be reused; the bind uses a backlog of 64.
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(InetAddress.getByName(""), candidate), 64);
                serverSocket = socket;
                port = candidate;
                lastError = "";
                startedAt = System.currentTimeMillis();
                // Example: base 8080 busy and 8081 free gives port 8081 plus this warning.
                if (candidate != basePort) {
                    android.util.Log.w("FreeGM", "" + basePort + " 已被占用，实际监听 " + candidate);
                }
                android.util.Log.i("FreeGM", "res: listening http://127.0.0.1:" + candidate + "/ -> " + getHttpDir(context).getAbsolutePath());
                // The accept thread gets the bound socket; the method returns at once so later
                // candidates are never tried.
                Thread accept = new Thread(new TaskDispatcher(context, 10, socket), "fgm-res-accept");
                accept.setDaemon(true);
                accept.start();
                return;
            } catch (java.lang.Throwable t) {
                // A socket whose bind failed is closed before moving to the next candidate so it
                // doesn't leak.
                if (socket != null) try { socket.close(); } catch (java.io.IOException ignored) {}
                lastFailure = t;
                android.util.Log.w("FreeGM", "res: bind 127.0.0.1:" + candidate + "" + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        // The last exception seen is kept for lastError, which says why the final candidate failed
        // rather than the first.
        if (lastFailure != null) {
            lastError = lastFailure.getClass().getSimpleName() + ": " + lastFailure.getMessage();
        } else {
            lastError = "没有可用端口";
        }
        android.util.Log.e("FreeGM", "" + basePort + ".." + (basePort + 10) + "" + lastError);
    }

    /**
     * Called per request; the result of mkdirs is not checked, so the File is returned even when
     * the directory could not be created.
     */
    public static File getHttpDir(Context app) {
        File d = new File(app.getApplicationContext().getFilesDir(), "http");
        d.mkdirs();
        return d;
    }

    /** 向本服务发送一次 GET / 请求，返回状态码、端口、耗时和状态行。 */
    public static Map probe() {
        // Falls back to the resolver's port when nothing is bound (port is 0), so a probe can
        // still run before or after a failed start.
        int probePort;
        if (port > 0) {
            probePort = port;
        } else {
            probePort = EndpointResolver.getActivePort();
        }
        long startTime = System.currentTimeMillis();
        Socket socket = null;
        LinkedHashMap result;
        try {
            socket = new Socket();
            // Connect waits at most 1500 ms and each read at most 3000 ms, so a hung server can't
            // stall the caller indefinitely.
            socket.connect(new InetSocketAddress(InetAddress.getByName(""), probePort), 1500);
            socket.setSoTimeout(3000);
            OutputStream out = socket.getOutputStream();
            String request = "GET / HTTP/1.1\r\nHost: 127.0.0.1:" + probePort + "\r\nConnection: close\r\n\r\n";
            Charset charset = Charsets.ISO_8859_1;
            out.write(request.getBytes(charset));
            out.flush();
            InputStream in = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset), 8192);
            String statusLine = reader.readLine();
            if (statusLine == null) {
                statusLine = "";
            }
            // The status code is the second space-separated token, e.g. "HTTP/1.1 404 Not Found"
            // gives 404; a missing or non-numeric token gives 0.
            List parts = StringsKt.split(statusLine, new char[]{' '}, false, 0);
            String codeText = (String) (1 <= parts.size() - 1 ? parts.get(1) : null);
            Integer parsedCode;
            int code;
            if (codeText != null && (parsedCode = StringsKt.toIntOrNull(codeText)) != null) {
                code = parsedCode;
            } else {
                code = 0;
            }
            Pair[] entries = new Pair[5];
            // Any code from 200 to 599 counts as ok, so 404 is ok 1: it shows that the server
            // answered, not that a file exists.
            Integer ok = 200 <= code && code < 600 ? 1 : 0;
            entries[0] = new Pair("ok", ok);
            entries[1] = new Pair("code", code);
            entries[2] = new Pair("port", probePort);
            // The elapsed time is measured from just before the connect, so it includes connection
            // setup.
            entries[3] = new Pair("", (int) (System.currentTimeMillis() - startTime));
            entries[4] = new Pair("msg", StringsKt.isBlank(statusLine) ? "" : statusLine);
            // LinkedHashMap keeps the entries in the order listed above.
            result = new LinkedHashMap<>(MapsKt.mapCapacity(5));
            MapsKt.putAll(result, entries);
        } catch (java.lang.Throwable t) {
            // Any failure, including connect timeout or refusal, yields ok 0 and code 0, with the
            // exception type and message as msg.
            Pair[] entries = new Pair[5];
            entries[0] = new Pair("ok", 0);
            entries[1] = new Pair("code", 0);
            entries[2] = new Pair("port", probePort);
            entries[3] = new Pair("", (int) (System.currentTimeMillis() - startTime));
            entries[4] = new Pair("msg", t.getClass().getSimpleName() + ": " + t.getMessage());
            result = new LinkedHashMap<>(MapsKt.mapCapacity(5));
            MapsKt.putAll(result, entries);
        } finally {
            // The socket is closed on success and on failure; close errors are dropped so the
            // result is still returned.
            if (socket != null) {
                try {
                    socket.close();
                } catch (java.lang.Throwable unused) {
                }
            }
        }
        return result;
    }

    /**
     * The server argument is not used; this sends no extra headers and no Last-Modified.
     */
    public static void sendHeader(ResourceServer server, OutputStream out, int status, String type, long len) throws IOException {
        writeHeaders(out, status, type, len, "", 0L);
    }

    public static void writeHeaders(OutputStream out, int status, String type,
                                    long len, String extraHeaders, long lastModified) throws IOException {
        // Only 206, 404 and 405 get a reason phrase; every other status, including 200, gets the
        // initial value.
        String reason = "";
        if (status == 206) {
            reason = "Partial Content";
        } else if (status == 404) {
            reason = "Not Found";
        } else if (status == 405) {
            reason = "Method Not Allowed";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(len).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        sb.append("Access-Control-Expose-Headers: Content-Length, Content-Range\r\n");
        sb.append("Cache-Control: no-cache\r\n");
        // File.lastModified gives 0 when the time is unknown, and then the header is left out. The
        // formatter is created per call because SimpleDateFormat must not be shared between
        // connection threads.
        if (lastModified > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            sb.append("Last-Modified: ").append(fmt.format(new Date(lastModified))).append("\r\n");
        }
        // extraHeaders must be complete header lines each ending in CRLF, because they are placed
        // directly before the final Connection line and blank line.
        sb.append(extraHeaders);
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(Charsets.ISO_8859_1));
    }

    public final void handleConnection(Context app, Socket socket) throws IOException {
        // Bytes are read one at a time; carriage returns are dropped and a line feed ends a line.
        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        HttpRequest req = null;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        outerloop:
        while (true) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            if (b != 10) {
                if (b != 13) {
                    sb.write(b);
                }
                // A request line over 8192 bytes ends parsing, leaving req null so the connection
                // gets no response.
                if (sb.size() > 8192) {
                    break;
                }
                continue;
            }
            // 请求行读完，拆出方法和路径
            String line = new String(sb.toByteArray(), Charsets.ISO_8859_1);
            List parts = StringsKt.split(line, new char[]{' '}, false, 0);
            // A request line with fewer than two space-separated tokens is rejected the same way.
            if (parts.size() < 2) {
                break;
            }
            String rangeHdr = null;
            headerloop:
            while (true) {
                // Each header line gets a fresh buffer; only Range is kept, its name compared
                // case-insensitively, and a later Range line overwrites an earlier one.
                ByteArrayOutputStream hbuf = new ByteArrayOutputStream();
                while (true) {
                    int hb = in.read();
                    if (hb < 0) {
                        break outerloop;
                    }
                    if (hb == 10) {
                        String hline = new String(hbuf.toByteArray(), Charsets.ISO_8859_1);
                        if (!StringsKt.isBlank(hline)) {
                            String name = StringsKt.trim(StringsKt.substringBefore(hline, ':', hline)).toString();
                            if (StringsKt.equals(name, "Range", true)) {
                                rangeHdr = StringsKt.trim(StringsKt.substringAfter(hline, ':', hline)).toString();
                            }
                            continue headerloop;
                        }
                        // 空行：请求头结束
                        String requestMethod = ((String) parts.get(0)).toUpperCase(Locale.ROOT);
                        String path = (String) parts.get(1);
                        req = new HttpRequest();
                        req.method = requestMethod;
                        req.path = path;
                        req.range = rangeHdr;
                        break outerloop;
                    }
                    if (hb != 13) {
                        hbuf.write(hb);
                    }
                    if (hbuf.size() > 8192) {
                        break outerloop;
                    }
                }
            }
        }
        // A malformed or cut-off request gets no response at all.
        if (req == null) {
            return;
        }
        String method = req.method;
        if (!Intrinsics.areEqual(method, "GET") && !Intrinsics.areEqual(method, "HEAD")) {
            // A 405 is sent with no body and Content-Length 0.
            sendHeader(this, out, 405, "text/plain; charset=utf-8", 0L);
            return;
        }
        String rawPath = req.path;
        // The query string and leading slashes are removed before URL decoding, e.g.
        // "/docs/a%20b.txt?x=1" becomes "docs/a b.txt".
        String raw = StringsKt.trimStart(StringsKt.substringBefore(rawPath, '?', rawPath), '/');
        String rel = "";
        try {
            rel = URLDecoder.decode(raw, "UTF-8");
        } catch (java.lang.Throwable t) {
            // A decode error falls back to the root directory rather than failing the request.
            rel = "";
        }
        // Parent references, backslashes and NUL characters are refused before any file is
        // touched, and answered as not found.
        if (StringsKt.contains(rel, "..", false) || StringsKt.contains(rel, "\\", false) || StringsKt.contains(rel, "\0", false)) {
            sendNotFound(out);
            return;
        }
        File root = getHttpDir(app);
        File target = new File(root, rel);
        String rootCanon;
        try {
            rootCanon = root.getCanonicalPath();
        } catch (java.lang.Throwable t) {
            rootCanon = root.getAbsolutePath();
        }
        String targetCanon;
        try {
            targetCanon = target.getCanonicalPath();
        } catch (java.lang.Throwable t) {
            targetCanon = target.getAbsolutePath();
        }
        // 解析后的路径必须仍在 http/ 目录内
        if (!Intrinsics.areEqual(targetCanon, rootCanon) && !StringsKt.startsWith(targetCanon, rootCanon + File.separator, false)) {
            sendNotFound(out);
            return;
        }
        if (!target.exists()) {
            sendNotFound(out);
            return;
        }
        if (target.isDirectory()) {
            // index.html is preferred over index.htm; the first name that is a regular file is
            // served with full Range support.
            Iterable extensions = CollectionsKt.listOf(new String[]{"index.html", "index.htm"});
            int capacity = CollectionsKt.collectionSizeOrDefault(extensions, 10);
            ArrayList candidates = new ArrayList(capacity);
            for (String indexName : (Iterable<String>) extensions) {
                candidates.add(new File(target, indexName));
            }
            Iterator it2 = candidates.iterator();
            File f = null;
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                File candidate = (File) it2.next();
                if (candidate.isFile()) {
                    f = candidate;
                    break;
                }
            }
            File index = f;
            if (index != null) {
                sendFile(out, req, index);
                return;
            }
            // Links are built from the request path without its query and trailing slashes, plus
            // one slash, e.g. "/docs?x=1" gives "/docs/" and "/" gives "/".
            String dirPrefix = Intrinsics.stringPlus(StringsKt.trimEnd(StringsKt.substringBefore(rawPath, '?', rawPath), '/'), "/");
            // File.list returns null on an I/O error, which is treated as an empty directory.
            String[] names = target.list();
            if (names == null) {
                names = new String[0];
            }
            // 隐藏文件（以 . 开头）不列出
            ArrayList visible = new ArrayList();
            for (String entry : names) {
                if (!StringsKt.startsWith(entry, ".", false)) {
                    visible.add(entry);
                }
            }
            List sortedEntries;
            if (visible.size() <= 1) {
                sortedEntries = CollectionsKt.toList(visible);
            } else {
                // Natural String order is used, which compares code points, so upper-case names
                // sort before lower-case ones.
                Comparable[] sortedNames = (Comparable[]) visible.toArray(new Comparable[0]);
                if (sortedNames.length > 1) {
                    Arrays.sort(sortedNames);
                }
                sortedEntries = ArraysKt.asList(sortedNames);
            }
            StringBuilder listing = new StringBuilder("");
            if (sortedEntries.isEmpty()) {
                listing.append("");
            }
            listing.append("");
            Iterator it3 = sortedEntries.iterator();
            while (it3.hasNext()) {
                String entryName = (String) it3.next();
                // Subdirectories get a trailing slash in both the link and the text so that
                // following them produces a directory request.
                boolean isDir = new File(target, entryName).isDirectory();
                String slash = isDir ? "/" : "";
                // The &, < and > characters are substituted in the shown text, while in the link
                // only double quotes are escaped, as %22, so the href attribute can't be closed
                // early.
                String safeName = StringsKt.replace(StringsKt.replace(StringsKt.replace(entryName, "&", "", false), "<", "", false), ">", "", false);
                String href = StringsKt.replace(dirPrefix + entryName + slash, "\"", "%22", false);
                listing.append("<li><a href=\"").append(href + "\">").append(safeName.concat(slash)).append("");
            }
            listing.append("");
            String listingStr = listing.toString();
            byte[] listingBytes = listingStr.getBytes(Charsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII names are
            // framed correctly; HEAD gets the same headers with no body.
            sendHeader(this, out, 200, "text/html; charset=utf-8", listingBytes.length);
            if (!Intrinsics.areEqual(method, "HEAD")) {
                out.write(listingBytes);
                out.flush();
                return;
            }
            return;
        }
        sendFile(out, req, target);
    }

    /**
     * Shared by every not-found and rejected-path case, so those are indistinguishable to the
     * client.
     */
    public final void sendNotFound(OutputStream out) throws IOException {
        byte[] bytes = "Not Found".getBytes(Charsets.UTF_8);
        sendHeader(this, out, 404, "text/plain; charset=utf-8", bytes.length);
        out.write(bytes);
        out.flush();
    }

    /**
     * An unreadable or missing Range header serves the whole file with 200.
     */
    public static void sendFile(OutputStream out, HttpRequest req, File f) throws IOException {
        String type;
        long total = f.length();
        long end = total - 1;
        long begin = 0;
        boolean isPartial = false;
        String range = req.range;
        // 支持 "bytes=a-b"、"bytes=a-" 和 "bytes=-n"，只取第一段
        if (range != null && StringsKt.startsWith(range, "bytes=", false)) {
            String spec = StringsKt.trim(StringsKt.substringBefore(StringsKt.removePrefix(range, "bytes="), ',', StringsKt.removePrefix(range, "bytes="))).toString();
            String dash = StringsKt.substringBefore(spec, '-', spec);
            String bstr = StringsKt.substringAfter(spec, '-', "");
            Long b = StringsKt.toLongOrNull(dash);
            Long e = StringsKt.toLongOrNull(bstr);
            // Example with 1000 bytes: "bytes=100-199" gives 100..199, length 100; "bytes=500-"
            // gives 500..999. A start at or beyond the size falls back to a full 200 response.
            if (b != null && b < total) {
                begin = b;
                isPartial = true;
                if (e != null) {
                    // An end before the start or past the last byte is ignored, so the range runs
                    // to the end of the file but is still sent as 206.
                    if (begin <= e && e <= end) {
                        end = e;
                    }
                }
            } else if (b == null && StringsKt.isBlank(dash) && e != null && e > 0) {
                long suffixStart = total - e;
                begin = suffixStart < 0 ? 0 : suffixStart;
                isPartial = true;
            }
        }
        // With no range this is the full size; for an empty file end is -1 and the length is 0.
        long len = (end - begin) + 1;
        int status = isPartial ? 206 : 200;
        StringBuilder extra = new StringBuilder();
        if (isPartial) {
            extra.append("Content-Range: bytes ");
            extra.append(begin);
            extra.append('-');
            extra.append(end);
            extra.append('/');
            extra.append(total);
            extra.append("\r\n");
        }
        String name = f.getName();
        // Without a dot the whole name is the extension, so a name such as README falls through to
        // the octet-stream default.
        String afterDot = StringsKt.substringAfterLast(name, '.', name);
        Locale locale = Locale.ROOT;
        String ext = afterDot.toLowerCase(locale);
        switch (ext) {
            case "apk":
                type = "application/vnd.android.package-archive";
                break;
            case "bmp":
                type = "image/bmp";
                break;
            case "csv":
            case "log":
            case "lua":
            case "txt":
            case "cfg":
            case "ini":
                type = "text/plain; charset=utf-8";
                break;
            case "swf":
                type = "application/x-shockwave-flash";
                break;
            case "otf":
            case "ttf":
            case "webm":
            case "webp":
                type = "";
                break;
            case "css":
                type = "text/css; charset=utf-8";
                break;
            case "gif":
                type = "image/gif";
                break;
            case "htm":
                type = "text/html; charset=utf-8";
                break;
            case "html":
                type = "text/html; charset=utf-8";
                break;
            case "ico":
                type = "image/x-icon";
                break;
            case "jpg":
                type = "image/jpeg";
                break;
            case "jpeg":
                type = "image/jpeg";
                break;
            case "js":
            case "mjs":
                type = "application/javascript; charset=utf-8";
                break;
            case "json":
                type = "application/json; charset=utf-8";
                break;
            case "mp3":
                type = "audio/mpeg";
                break;
            case "mp4":
                type = "video/mp4";
                break;
            case "ogg":
                type = "audio/ogg";
                break;
            case "png":
                type = "image/png";
                break;
            case "svg":
                type = "image/svg+xml";
                break;
            case "wasm":
                type = "application/wasm";
                break;
            case "wav":
                type = "audio/wav";
                break;
            case "woff":
                type = "font/woff";
                break;
            case "woff2":
                type = "font/woff2";
                break;
            case "xml":
                type = "text/xml; charset=utf-8";
                break;
            case "zip":
                type = "application/zip";
                break;
            default:
                type = "application/octet-stream";
                break;
        }
        String ct = type;
        String extraHeaders = extra.toString();
        // The header is written before the file is opened, so a read failure later leaves the
        // client with fewer bytes than Content-Length.
        writeHeaders(out, status, ct, len, extraHeaders, f.lastModified());
        if (Intrinsics.areEqual(req.method, "HEAD")) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            if (begin > 0) {
                fis.skip(begin);
            }
            // Copies in 32 KiB chunks, never more than the remaining range length, and stops early
            // at end of file.
            byte[] buf = new byte[32768];
            long remaining = len;
            while (remaining > 0) {
                int toRead = (int) Math.min(32768L, remaining);
                int read = fis.read(buf, 0, toRead);
                if (read < 0) {
                    break;
                }
                out.write(buf, 0, read);
                remaining -= read;
            }
            out.flush();
        } catch (java.lang.Throwable th) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (java.lang.Throwable th2) {
            }
        }
    }

    /**
     * Written by start and ensureListening under lock; volatile so probe and the ensure checks see
     * the current socket without locking.
     */
    public static volatile ServerSocket serverSocket;
    public static volatile int port;
    /**
     * Base port of the last start, kept apart from port so ensureListening can tell a changed
     * active port from a fallback bind.
     */
    public static volatile int startPort;
    /**
     * Time of the last successful bind in epoch milliseconds.
     */
    public static volatile long startedAt;
    public static volatile Thread watchThread;

    /**
     * Cached thread pool created when the class loads, shared by every caller.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(3));

    /**
     * Guards binding, rebinding and watchdog creation so concurrent ensure calls cannot bind
     * twice.
     */
    public static final Object lock = new Object();

    /**
     * Set by start: reset after a successful bind, and after a failed scan holds the last
     * exception or a no-port message.
     */
    public static volatile String lastError = "";
}
