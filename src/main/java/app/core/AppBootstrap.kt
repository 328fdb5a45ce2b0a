package app.core

import android.util.Log
import com.freegm.ui.QQSdkLoginActivity
import org.json.JSONObject

object AppBootstrap {

    /**
     * Logs a QQ login that did not succeed and keeps it for /local/qq/sdk/result. [defaults] marks
     * the arguments left at their defaults: 2 status ("error"), 4 code (0), 8 detail ("").
     */
    @JvmStatic
    fun logQqLoginError(message: String, status: String?, code: Int, detail: String?, defaults: Int) {
        val s = (if (defaults and 2 != 0) null else status) ?: "error"
        val c = if (defaults and 4 != 0) 0 else code
        val d = (if (defaults and 8 != 0) null else detail) ?: ""
        Log.w("QQLOGIN", "sdk $s code=$c msg=$message detail=$d")
        val out = JSONObject().put("status", s).put("message", message).put("code", c).put("detail", d)
        synchronized(QQSdkLoginActivity.resultLock) { QQSdkLoginActivity.cachedResult = out }
    }
}
