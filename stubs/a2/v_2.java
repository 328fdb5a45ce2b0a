// Stand-in for Material Components' password-toggle end icon of a text field (shrunk name a2.v_2):
// Material is not served here; only the members ViewClickHandler calls.
package a2;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public class v_2 {
    public EditText f;
    public final View icon;

    public v_2(EditText f, View icon) {
        this.f = f;
        this.icon = icon;
    }

    /** Refreshes the toggle icon: checked (activated) while the password shows as plain text. */
    public void q() {
        icon.setActivated(!(f.getTransformationMethod() instanceof PasswordTransformationMethod));
    }
}
