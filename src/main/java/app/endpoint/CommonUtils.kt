/*
 * Helpers for parsing a Content-Range header and for starting the local resource service before a
 * game launches.
 */
package app.endpoint

import android.content.Context
import com.freegm.web.ResourceService

/** "bytes a-b/total" → [a, b, total]，total 为 * 时是 -1；解析不了返回 null。 */
fun parseContentRange(header: String): LongArray? {
    val match = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""", RegexOption.IGNORE_CASE).find(header) ?: return null
    val (begin, end, total) = match.destructured
    return longArrayOf(
        begin.toLongOrNull() ?: return null,
        end.toLongOrNull() ?: return null,
        if (total == "*") -1L else total.toLongOrNull() ?: return null
    )
}

/** 启动游戏前确保本地资源服务在运行。 */
fun notifyResource(ctx: Context, id: String) {
    ResourceService.ensureStarted(ctx)
}
