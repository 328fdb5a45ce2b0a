/*
 * Receives the QQ SDK login callbacks for a login activity and turns each outcome into either a
 * cached result or a logged error. A successful login stores a JSON object with status,
 * access_token, openid and expires_in in QQSdkLoginActivity.cachedResult under resultLock.
 * Failure, error and cancel go to AppBootstrap.logQqLoginError. Every outcome except onWarning
 * then finishes the activity.
 */
package app.webui;

import com.freegm.ui.QQSdkLoginActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class QQLoginListener implements com.tencent.tauth.IUiListener {
    public final QQSdkLoginActivity activity;

    public QQLoginListener(QQSdkLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Object response) {
        try {
            // A response that is not a JSONObject is treated as empty; optString then gives empty
            // strings, so the blank token and openid lead to the failure branch.
            org.json.JSONObject obj =
                    response instanceof org.json.JSONObject ? (org.json.JSONObject) response : null;
            if (obj == null) {
                obj = new org.json.JSONObject();
            }
            String token = obj.optString("access_token");
            String openId = obj.optString("openid");
            // Logs at most the first six characters of the token, e.g. "abcdefgh" is logged as
            // "abcdef", and a shorter token appears in full.
            String prefix = token.substring(0, Math.min(6, token.length()));
            android.util.Log.i(
                    "QQLOGIN", "sdk onComplete token=" + prefix + "… openid=" + openId);
            boolean ok =
                    !StringsKt.isBlank(token) && !StringsKt.isBlank(openId);
            if (!ok) {
                app.core.AppBootstrap.logQqLoginError(
                        "QQ 授权失败，请重试", null, 0, null);
            } else {
                org.json.JSONObject out =
                        new org.json.JSONObject()
                                .put("status", "ok")
                                .put("access_token", token)
                                .put("openid", openId)
                                .put("expires_in", obj.optString("expires_in"));
                Intrinsics.checkNotNullExpressionValue(out, "put(...)");
                synchronized (QQSdkLoginActivity.resultLock) {
                    QQSdkLoginActivity.cachedResult = out;
                }
            }
            activity.finish();
        } catch (org.json.JSONException e) {
            // JSONObject.put declares JSONException, which is rethrown unchanged without wrapping.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onError(com.tencent.tauth.UiError uiError) {
        int code = uiError != null ? uiError.errorCode : 0;
        String msg = uiError != null ? uiError.errorMessage : null;
        if (msg == null) {
            msg = "";
        }
        String det = uiError != null ? uiError.errorDetail : null;
        // Joins message and detail with a space and trims the result, e.g. "denied" with no detail
        // gives "denied"; a null error gives code 0 and an empty text.
        String full =
                StringsKt.trim(msg + " " + (det != null ? det : "")).toString();
        app.core.AppBootstrap.logQqLoginError(
                "QQ 授权未完成", null, code, full);
        activity.finish();
    }

    @Override
    public final void onCancel() {
        app.core.AppBootstrap.logQqLoginError(
                "已取消 QQ 授权", "cancel", 0, null);
        activity.finish();
    }

    @Override
    public final void onWarning(int code) {}

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
