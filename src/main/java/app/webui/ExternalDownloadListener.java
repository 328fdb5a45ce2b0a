/*
 * Hands every WebView download to whichever external app can view its URL, as a new task; the user
 * agent, content disposition, MIME type and length are not used.
 */
package app.webui;

import com.freegm.ui.WebMainActivity;

public final class ExternalDownloadListener implements android.webkit.DownloadListener {
    public final WebMainActivity activity;

    public ExternalDownloadListener(WebMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            long contentLength) {
        WebMainActivity activity = this.activity;
        // If no app handles the URL or starting it fails, the exception is swallowed and nothing
        // opens.
        try {
            android.content.Intent intent =
                    new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
