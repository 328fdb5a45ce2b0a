package app.webui;

public final class ConsoleLogChromeClient extends android.webkit.WebChromeClient {
    @Override
    public final boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
        g2.a_2.r("cm", cm);
        String message = cm.message();
        g2.a_2.q("message(...)", message);
        // Only messages matched by t2.i_2.h1 against "[TAP]" are logged. Returning false keeps the
        // default console handling.
        if (t2.i_2.h1(message, "[TAP]", false)) {
            android.util.Log.d("FreeGMTap", cm.message());
        }
        return false;
    }
}
