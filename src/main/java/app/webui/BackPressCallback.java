/*
 * Decides what a back press does after the page's own back handler has answered. The page may
 * consume the press; otherwise WebView history goes back; otherwise two presses within 2000 ms
 * close the activity, using activity.lastBackPressTime.
 */
package app.webui;

import com.freegm.ui.WebMainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BackPressCallback implements android.webkit.ValueCallback {
    public final WebMainActivity activity;

    public BackPressCallback(WebMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String back = (String) value;
        WebMainActivity activity = this.activity;
        // A result containing "handled" means the page dealt with the press, so nothing else
        // happens.
        if (back != null && StringsKt.contains(back, "handled", false)) return;
        android.webkit.WebView webView = activity.web;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        if (webView.canGoBack()) {
            android.webkit.WebView webView2 = activity.web;
            if (webView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            webView2.goBack();
        } else {
            long now = System.currentTimeMillis();
            // E.g. a first press at 10000 ms stores the time and shows a toast; a second press at
            // 11500 ms is 1500 ms later and finishes the activity.
            if (now - activity.lastBackPressTime < 2000) {
                activity.finish();
            } else {
                activity.lastBackPressTime = now;
                android.widget.Toast.makeText(
                                activity, "再按一次退出", android.widget.Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
