package app.webui;

import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

/** Pads the view's bottom by the IME inset so it shifts up when the keyboard opens. */
public final class BottomPaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Intrinsics.checkNotNullParameter(view, "v");
        int bottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
        if (view.getPaddingBottom() != bottom) {
            // Left, top and right padding are reset to zero. The check above skips setPadding when
            // the bottom value is unchanged.
            view.setPadding(0, 0, 0, bottom);
        }
        return insets;
    }
}
