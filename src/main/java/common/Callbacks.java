package common;

import android.graphics.Typeface;

/** Font-load callback handed in by its caller (TaskDispatcher kind 1). */
public interface Callbacks {
    void onTypefaceLoaded(Typeface typeface);
}
