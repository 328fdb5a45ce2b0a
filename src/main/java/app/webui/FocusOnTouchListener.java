/*
 * Gives a touched view focus first, returning false so the view still handles the touch.
 */
package app.webui;

public final class FocusOnTouchListener implements android.view.View.OnTouchListener {
    @Override
    public final boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        if (!v.hasFocus()) v.requestFocus();
        return false;
    }
}
