package app.core

import android.util.Log
import com.freegm.ui.QQSdkLoginActivity
import org.json.JSONObject

object AppBootstrap {

    /**
     * Logs a QQ login that did not succeed and keeps it for /local/qq/sdk/result. A null status
     * reads "error" and a null detail "".
     */
    @JvmStatic
    fun logQqLoginError(message: String, status: String?, code: Int, detail: String?) {
        val s = status ?: "error"
        val d = detail ?: ""
        Log.w("QQLOGIN", "sdk $s code=$code msg=$message detail=$d")
        val out = JSONObject().put("status", s).put("message", message).put("code", code).put("detail", d)
        synchronized(QQSdkLoginActivity.resultLock) { QQSdkLoginActivity.cachedResult = out }
    }
}
