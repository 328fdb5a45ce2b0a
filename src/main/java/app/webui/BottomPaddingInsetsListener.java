package app.webui;

import a2.z_2;

import android.view.View;

import com.freegm.ui.GameWebActivity;

import app.insets.e2;
import app.insets.t_2;

/** Pads the view's bottom by the IME inset so it shifts up when the keyboard opens. */
public final class BottomPaddingInsetsListener implements t_2, z_2 {
    @Override
    public final e2 j(View view, e2 insets) {
        int noState = GameWebActivity.NO_STATE;
        g2.a_2.r("v", view);
        int bottom = insets.a.f(8).d;
        if (view.getPaddingBottom() != bottom) {
            // Left, top and right padding are reset to zero. The check above skips setPadding when
            // the bottom value is unchanged.
            view.setPadding(0, 0, 0, bottom);
        }
        return insets;
    }
}
