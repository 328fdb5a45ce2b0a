/*
 * Shows web content's full-screen view in the given container in place of the WebView. It records
 * the view in activity.customView and activity.customViewCallback, so that
 * activity.exitCustomView, reached through onHideCustomView, can undo it.
 */
package app.webui;

import com.freegm.ui.GameWebActivity;
import kotlin.jvm.internal.Intrinsics;

public final class FullscreenChromeClient extends android.webkit.WebChromeClient {
    public final GameWebActivity activity;
    public final android.widget.FrameLayout container;
    public final android.webkit.WebView webView;

    public FullscreenChromeClient(
            GameWebActivity activity,
            android.widget.FrameLayout container,
            android.webkit.WebView webView) {
        this.activity = activity;
        this.container = container;
        this.webView = webView;
    }

    @Override
    public final void onShowCustomView(android.view.View v, android.webkit.WebChromeClient.CustomViewCallback cb) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(cb, "cb");
        // Only one custom view is shown at a time; a second request while one is up is refused by
        // closing its callback at once.
        if (activity.customView != null) {
            try {
                cb.onCustomViewHidden();
            } catch (Throwable ignored) {
                // Best-effort callback close.
            }
            return;
        }
        // The view and callback are stored before anything changes on screen, so the activity can
        // later remove the view and notify the callback.
        activity.customView = v;
        activity.customViewCallback = cb;
        android.widget.FrameLayout.LayoutParams lp =
                new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(v, lp);
        // The WebView stays hidden while the custom view fills the container.
        webView.setVisibility(android.view.View.GONE);
        activity.applySystemBarsStyle();
    }

    @Override
    public final void onHideCustomView() {
        activity.exitCustomView();
    }
}
