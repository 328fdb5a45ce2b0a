/*
 * Makes daemon threads named by purpose plus a running number per factory, e.g. "fgm-download-3";
 * any kind other than 0, 1 or 2 gets the fgm-res prefix.
 */
package app.endpoint

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** 后台线程：守护线程，按用途命名 fgm-...（0 更新，1 下载，2 本地代理，3 资源服务）。 */
class NamedThreadFactory(val kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(r: Runnable): Thread {
        val name = when (kind) {
            0 -> "fgm-update"
            1 -> "fgm-download"
            2 -> "fgm-proxy"
            else -> "fgm-res"
        }
        return Thread(r, name + "-" + count.incrementAndGet()).apply { isDaemon = true }
    }
}
