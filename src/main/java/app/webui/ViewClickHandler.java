/*
 * Routes clicks from several views through one listener, with kind choosing how target is used.
 * Kinds 0 and 1 finish the activity given as target, kind 3 clears an edit text, and any kind
 * without its own case toggles a text view between hidden and plain text. Target must be of the
 * type its kind casts to, otherwise the click throws ClassCastException.
 */
package app.webui;

import com.freegm.ui.PayWebActivity;
import com.freegm.ui.QQWebAuthActivity;

public final class ViewClickHandler implements android.view.View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (kind) {
            case 0: {
                PayWebActivity activity = (PayWebActivity) target;
                activity.finish();
                return;
            }
            case 1: {
                QQWebAuthActivity activity = (QQWebAuthActivity) target;
                activity.finish();
                return;
            }
            case 2: {
                com.google.android.material.datepicker.n_2 picker =
                        (com.google.android.material.datepicker.n_2) target;
                picker.I();
                throw null;
            }
            case 3: {
                a2.d_2 endIcon = (a2.d_2) target;
                android.widget.EditText input = endIcon.i;
                // Without an edit text the click does nothing.
                if (input != null) {
                    android.text.Editable text = input.getText();
                    if (text != null) {
                        text.clear();
                    }
                    endIcon.q();
                }
                return;
            }
            case 4: {
                a2.l_2 endIcon = (a2.l_2) target;
                endIcon.u();
                return;
            }
            default: {
                a2.v_2 endIcon = (a2.v_2) target;
                android.widget.TextView textView = endIcon.f;
                if (textView != null) {
                    // The cursor position is read before the change and put back afterwards;
                    // getSelectionEnd gives -1 when there is no selection, which skips the
                    // restore.
                    int sel = textView.getSelectionEnd();
                    // Toggle between hidden (password) and plain text.
                    android.text.method.TransformationMethod next =
                            (endIcon.f != null
                                            && (endIcon.f.getTransformationMethod()
                                                    instanceof android.text.method.PasswordTransformationMethod))
                                    ? null
                                    : android.text.method.PasswordTransformationMethod.getInstance();
                    endIcon.f.setTransformationMethod(next);
                    if (sel >= 0) {
                        endIcon.f.setSelection(sel);
                    }
                    endIcon.q();
                }
                return;
            }
        }
    }
}
