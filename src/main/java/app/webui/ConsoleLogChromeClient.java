package app.webui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConsoleLogChromeClient extends android.webkit.WebChromeClient {
    @Override
    public final boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
        Intrinsics.checkNotNullParameter(cm, "cm");
        String message = cm.message();
        Intrinsics.checkNotNullExpressionValue(message, "message(...)");
        // Only messages starting with "[TAP]" are logged. Returning false keeps the
        // default console handling.
        if (StringsKt.startsWith(message, "[TAP]", false)) {
            android.util.Log.d("FreeGMTap", cm.message());
        }
        return false;
    }
}
