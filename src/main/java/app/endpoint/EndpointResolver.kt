/*
 * Resolves the web API base URL from a private preference, trimmed, falling back to
 * DEFAULT_ENDPOINT when blank; until init runs, getEndpoint returns the default.
 */
package app.endpoint

import android.content.Context
import android.content.SharedPreferences
import java.net.URL

/**
 * Web API 的地址：设置 freegm_endpoint / endpoint（如 http://127.0.0.1:18080），没有时用默认值。
 */
object EndpointResolver {
    const val DEFAULT_ENDPOINT = "http://127.0.0.1:8080"

    @Volatile private var prefs: SharedPreferences? = null

    @JvmStatic
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("freegm_endpoint", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getEndpoint(): String {
        val saved = prefs?.getString("endpoint", "") ?: ""
        return if (saved.isBlank()) DEFAULT_ENDPOINT else saved.trim()
    }

    /** 当前地址的端口；地址里没写时按协议取 80/443。 */
    @JvmStatic
    fun getActivePort(): Int {
        val url = URL(getEndpoint())
        return if (url.port > 0) url.port else url.defaultPort
    }
}
