/*
 * Decides, for each WebView navigation, whether the page loads in the WebView or goes to another
 * app, with mode selecting the rules. Modes 0 and 2 keep web schemes and dispatch other schemes,
 * mode 1 applies the payment rules with a Referer header, and any other mode keeps only loopback
 * hosts. Both shouldOverrideUrlLoading overloads route the same way; returning true stops the
 * WebView loading the URL, and false lets it load normally. The activity must be the type each
 * mode casts to: GameWebActivity for 0, PayWebActivity for 1, QQWebAuthActivity for 2 and
 * WebMainActivity otherwise. Mode 3 also opens the pending assist after the main page finishes
 * loading.
 */
package app.webui;

import android.content.Intent;

import com.freegm.ui.GameWebActivity;
import com.freegm.ui.PayWebActivity;
import com.freegm.ui.QQWebAuthActivity;
import com.freegm.ui.WebMainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.MapsKt;

/**
 * WebViewClient shared by the web activities; [mode] selects the activity-specific URL handling.
 */
public final class WebViewNavigationClient extends android.webkit.WebViewClient {
    /**
     * Chooses the URL rules used by shouldOverrideUrlLoading and whether onPageFinished opens the
     * pending assist; it is compared only with 0, 1, 2 and 3.
     */
    public final int mode;
    /**
     * Cast to a specific activity class depending on mode, so it must match the mode it is paired
     * with.
     */
    public final android.app.Activity activity;

    public WebViewNavigationClient(android.app.Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /** Loopback hosts stay in the WebView; anything else opens in an external app. */
    public final boolean openExternally(android.net.Uri uri) {
        String host = uri.getHost();
        if (Intrinsics.areEqual(host, "127.0.0.1") || Intrinsics.areEqual(host, "localhost")) return false;
        try {
            android.content.Intent intent =
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ((WebMainActivity) activity).startActivity(intent);
        } catch (Exception ignored) {
            /* no handler / blocked */
        }
        // Returns true even when no app could be started, so the WebView never loads a
        // non-loopback URL in this mode.
        return true;
    }

    /** Keeps web and in-page schemes in the WebView and hands other schemes to an external app. */
    public final boolean handleSchemeUrl(android.net.Uri uri) {
        // Mode 0 and mode 2 share the same scheme rules and differ only in which activity class
        // starts the external intent.
        if (mode != 0) {
            String s = uri.getScheme();
            if (s == null) s = "";
            // The scheme is lowercased with Locale.ROOT so "HTTPS" matches, and a missing scheme
            // becomes empty and is dispatched externally.
            switch (s.toLowerCase(java.util.Locale.ROOT)) {
                case "http":
                case "https":
                case "about":
                case "javascript":
                case "data":
                    return false;
            }
            try {
                QQWebAuthActivity activity = ((QQWebAuthActivity) this.activity);
                activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) {
                // Unsupported or malformed custom schemes can legitimately fail external dispatch.
            }
            // The URL is consumed whether or not an app took it.
            return true;
        }
        String s = uri.getScheme();
        if (s == null) s = "";
        switch (s.toLowerCase(java.util.Locale.ROOT)) {
            case "http":
            case "https":
            case "about":
            case "javascript":
            case "data":
                return false;
        }
        try {
            GameWebActivity activity = ((GameWebActivity) this.activity);
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {
            // Unsupported or malformed custom schemes can legitimately fail external dispatch.
        }
        return true;
    }

    /**
     * Hands non-web schemes to an external app; loads redirects and WeChat Pay pages in the WebView
     * with [PayWebActivity.refererUrl] as the Referer header.
     */
    public final boolean handlePayUrl(android.webkit.WebView view, android.net.Uri uri, boolean isRedirect) {
        String scheme = uri.getScheme();
        if (scheme == null) scheme = "";
        scheme = scheme.toLowerCase(java.util.Locale.ROOT);
        // For http and https, a redirect is always reloaded with the Referer header; a normal
        // navigation is reloaded only when its host is on the payment list.
        if (Intrinsics.areEqual(scheme, "http") || Intrinsics.areEqual(scheme, "https")) {
            boolean decide = false;
            if (isRedirect) {
                decide = true;
            } else {
                String host = uri.getHost();
                if (host == null) host = "";
                host = host.toLowerCase(java.util.Locale.ROOT);
                // E.g. "wx.tenpay.com" or "pay.tenpay.com" match, while "tenpay.com" itself and
                // "nottenpay.com" do not, since the suffix includes the leading dot.
                decide = Intrinsics.areEqual(host, "wx.tenpay.com")
                        || StringsKt.endsWith(host, ".tenpay.com", false)
                        || Intrinsics.areEqual(host, "pay.weixin.qq.com");
            }
            // Returning false lets the WebView load the URL itself, without the extra header.
            if (!decide) return false;
            String text = uri.toString();
            String referer = ((PayWebActivity) activity).refererUrl;
            // Loading the URL here and returning true replaces the WebView's own load, which is
            // what carries refererUrl as the Referer header.
            view.loadUrl(text,
                    MapsKt.mapOf(
                            new kotlin.Pair("Referer",
                                    referer)));
            return true;
        } else {
            // Unlike in handleSchemeUrl, these schemes are consumed, not loaded.
            switch (scheme) {
                case "about":
                case "data":
                case "javascript":
                    return true;
            }
            try {
                // An intent: URI is parsed into the intent it describes and narrowed by
                // restrictToBrowsable; any other scheme becomes a plain ACTION_VIEW of the URI.
                android.content.Intent intent =
                        scheme.equals("intent")
                                ? restrictToBrowsable(
                                        android.content.Intent.parseUri(uri.toString(), android.content.Intent.URI_INTENT_SCHEME))
                                : new android.content.Intent(
                                        android.content.Intent.ACTION_VIEW, uri);
                PayWebActivity activity = ((PayWebActivity) this.activity);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ignored) {
                // Only intent: URIs get a second chance; a failed plain scheme is dropped.
                if (scheme.equals("intent")) {
                    PayWebActivity activity = ((PayWebActivity) this.activity);
                    String text = uri.toString();
                    Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                    // Fall back to the browser_fallback_url embedded in the intent:// URI.
                    try {
                        android.content.Intent parsed = android.content.Intent.parseUri(text, android.content.Intent.URI_INTENT_SCHEME);
                        String fallback = parsed.getStringExtra("browser_fallback_url");
                        // If the fallback is missing, or blank, nothing opens.
                        if (fallback != null && !StringsKt.isBlank(fallback)) {
                            android.content.Intent fallbackIntent =
                                    new android.content.Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            android.net.Uri.parse(fallback));
                            fallbackIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(fallbackIntent);
                        }
                    } catch (Exception ignored2) {
                        // Ignore
                    }
                }
            }
            // Every non-http URL is consumed, so the WebView never tries to load a scheme it
            // cannot display.
            return true;
        }
    }

    /** Limits a parsed intent:// URI to browsable activities resolved by the system. */
    private static android.content.Intent restrictToBrowsable(android.content.Intent intent) {
        // Only activities declaring the browsable category can receive the intent.
        intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        // Clearing component and selector leaves the choice of target to normal intent resolution
        // instead of a class named in the URI.
        intent.setComponent(null);
        intent.setSelector(null);
        // Strips the URI permission-grant flags the URI may have set, so the started app gets no
        // read or write grant through this intent; FLAG_ACTIVITY_NEW_TASK is added later by the
        // caller.
        intent.setFlags(intent.getFlags()
                & ~(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(
            android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        // This overload passes request.isRedirect() to the payment rules, so redirects in mode 1
        // get the Referer reload.
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                android.net.Uri uri = request.getUrl();
                Intrinsics.checkNotNullExpressionValue(uri, "getUrl(...)");
                return handleSchemeUrl(uri);
            }
            case 1: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                android.net.Uri uri = request.getUrl();
                Intrinsics.checkNotNullExpressionValue(uri, "getUrl(...)");
                return handlePayUrl(view, uri, request.isRedirect());
            }
            case 2: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                android.net.Uri uri = request.getUrl();
                Intrinsics.checkNotNullExpressionValue(uri, "getUrl(...)");
                return handleSchemeUrl(uri);
            }
            default: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                android.net.Uri uri = request.getUrl();
                Intrinsics.checkNotNullExpressionValue(uri, "getUrl(...)");
                return openExternally(uri);
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(
            android.webkit.WebView view, String url) {
        // This String overload has no redirect information and passes false, so in mode 1 only the
        // payment hosts are reloaded with the Referer.
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                android.net.Uri uri = android.net.Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                return handleSchemeUrl(uri);
            }
            case 1: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                android.net.Uri uri = android.net.Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                return handlePayUrl(view, uri, false);
            }
            case 2: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                android.net.Uri uri = android.net.Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                return handleSchemeUrl(uri);
            }
            default: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                android.net.Uri uri = android.net.Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                return openExternally(uri);
            }
        }
    }

    @Override
    public final void onPageFinished(android.webkit.WebView view, String url) {
        switch (mode) {
            case 3: {
                super.onPageFinished(view, url);
                // In mode 3, when the finished url contains /m/index.html, the
                // pending assist opens with argument 0.
                if (url != null && StringsKt.contains(url, "/m/index.html", false)) {
                    // The cast needs a WebMainActivity, so mode 3 must be paired with one.
                    WebMainActivity activity = ((WebMainActivity) this.activity);
                    activity.openPendingAssist(0);
                }
                return;
            }
            default: {
                super.onPageFinished(view, url);
                return;
            }
        }
    }
}
