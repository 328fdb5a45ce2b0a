// Stand-in for Material Components' date picker (shrunk name com.google.android.material.datepicker.n_2):
// Material is not served here; only the members ViewClickHandler calls.
package com.google.android.material.datepicker;

public class n_2 {
    /** The picker's click action; there is no date picker here, so it does not return. */
    public void I() {
        throw new IllegalStateException("date picker not available");
    }
}
