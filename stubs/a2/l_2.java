// Stand-in for Material Components' dropdown-menu end icon of a text field (shrunk name a2.l_2):
// Material is not served here; only the members ViewClickHandler calls.
package a2;

import android.widget.AutoCompleteTextView;

public class l_2 {
    public final AutoCompleteTextView field;

    public l_2(AutoCompleteTextView field) {
        this.field = field;
    }

    /** Toggles the dropdown: open when closed, closed when open. */
    public void u() {
        if (field.isPopupShowing()) {
            field.dismissDropDown();
        } else {
            field.showDropDown();
        }
    }
}
