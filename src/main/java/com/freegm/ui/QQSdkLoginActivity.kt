/*
 * Starts the Tencent QQ SDK login with the appid extra, or an empty string when it is absent,
 * passing this activity to QQLoginListener; the companion's lock and volatile cachedResult are the
 * shared state for the login result.
 */
package com.freegm.ui

import android.app.Activity
import android.os.Bundle
import app.webui.QQLoginListener
import com.tencent.tauth.Tencent
import org.json.JSONObject

/** QQ SDK 登录：intent 的 appid；结果由 QQLoginListener 放进 cachedResult，/local/qq/sdk/result 取走。 */
class QQSdkLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appid = intent.getStringExtra("appid") ?: ""
        Tencent.createInstance(appid, applicationContext).login(this, "all", QQLoginListener(this))
    }

    companion object {
        @JvmField val resultLock = Any()
        @JvmField @Volatile var cachedResult: JSONObject? = null
    }
}
