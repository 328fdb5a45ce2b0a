// Stand-in for Material Components' clear-text end icon of a text field (shrunk name a2.d_2):
// Material is not served here; only the members ViewClickHandler calls.
package a2;

import android.view.View;
import android.widget.EditText;

public class d_2 {
    public EditText i;
    public final View icon;

    public d_2(EditText i, View icon) {
        this.i = i;
        this.icon = icon;
    }

    /** Refreshes the clear icon: shown only while the field has text. */
    public void q() {
        icon.setVisibility(i != null && i.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }
}
