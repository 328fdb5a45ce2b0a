/*
 * Receives the string result of a JavaScript evaluation and, once it contains a "1", opens the
 * assist console for the digits of the session id; otherwise it schedules another readiness check.
 * The activity's pendingAssist is cleared only on the ready path. The retry goes back through
 * activity.openPendingAssist with the next attempt number, so the check repeats every 250 ms for
 * as long as that method keeps creating these callbacks.
 */
package app.webui;

import com.freegm.ui.WebMainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AssistConsoleCallback implements android.webkit.ValueCallback {
    public final int attempt;
    public final String sessionId;
    public final WebMainActivity activity;

    public AssistConsoleCallback(String sessionId, WebMainActivity activity, int attempt) {
        this.sessionId = sessionId;
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String raw = (String) value;
        String sessionId = this.sessionId;
        WebMainActivity activity = this.activity;
        // Any '1' anywhere in the returned text counts as ready, and a null result counts as not
        // ready.
        if (raw != null && StringsKt.contains(raw, "1", false)) {
            // Keeps only the digits of the session id, e.g. "s-12a3" gives "123"; with no digits
            // nothing is evaluated, but the pending assist is still cleared.
            StringBuilder digits = new StringBuilder();
            int len = sessionId.length();
            for (int i = 0; i < len; i++) {
                char c = sessionId.charAt(i);
                if (java.lang.Character.isDigit(c)) {
                    digits.append(c);
                }
            }
            String id = digits.toString();
            Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
            if (id.length() > 0) {
                android.webkit.WebView webView = activity.web;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                webView.evaluateJavascript(
                        "window.FGM.assistOpenConsole('" + id + "')", null);
            }
            activity.pendingAssist = null;
        } else {
            // Not ready yet: try again shortly.
            android.webkit.WebView webView = activity.web;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            // The retry receives the same attempt value and the activity, and asks with attempt + 1.
            webView.postDelayed(
                    () -> activity.openPendingAssist(attempt + 1),
                    250L);
        }
    }
}
