/*
 * Robolectric tests that drive AnimatableControl, FrameAnimationControl, ViewClickHandler and
 * IsFileFilter only through calls a caller could make. The frame tests build an AnimationDrawable
 * from frame durations in milliseconds, jump the control's animator to a play time and read which
 * frame the drawable shows. Setting the play time applies the animated value at once, so no looper
 * time is needed. The click tests create their views in a set-up Activity.
 */
package animation;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.webui.IsFileFilter;
import app.webui.ViewClickHandler;
import graphics.AnimatableWrapper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Animation controls, ViewClickHandler cases 2-5 and IsFileFilter through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class ReusablePiecesTest {

    /**
     * Animatable that only counts calls; it reports running while it has seen more starts than
     * stops, so one start followed by one stop reads as stopped.
     */
    static final class Counting implements Animatable {
        int starts, stops;
        public void start() { starts++; }
        public void stop() { stops++; }
        public boolean isRunning() { return starts > stops; }
    }

    /**
     * Each frame is a ColorDrawable whose colour value reuses its duration; only the duration
     * matters, and the colours just make the frames differ.
     */
    private static AnimationDrawable frames(int... durations) {
        AnimationDrawable dr = new AnimationDrawable();
        for (int d : durations) dr.addFrame(new ColorDrawable(d), d);
        return dr;
    }

    /** The frame shown at time t of the control's run. */
    private static int frameAt(FrameAnimationControl c, AnimationDrawable dr, long t) {
        // Jumps the animator to t ms without running it; the interpolator maps that time to a
        // frame, and the drawable's current index shows which one.
        c.animator.setCurrentPlayTime(t);
        return dr.getCurrentIndex();
    }

    @Test
    public void animatableControlStartsAndStopsDirectlyOrThroughWrapper() {
        Counting direct = new Counting();
        // Kind 0 calls the Animatable it is given directly.
        AnimatableControl c = new AnimatableControl(direct, 0);
        c.start();
        c.stop();
        assertEquals(1, direct.starts);
        assertEquals(1, direct.stops);
        Counting inner = new Counting();
        // Kind 1 goes through the AnimatableWrapper, which passes start and stop on to inner.
        AnimatableControl w = new AnimatableControl(new AnimatableWrapper(inner), 1);
        w.start();
        assertTrue(inner.isRunning());
        w.stop();
        assertFalse(inner.isRunning());
        assertFalse(w.isAutoReverse());
        try {
            // Kind 1 with a bare Animatable fails on start with ClassCastException, so the kind
            // must match the object passed.
            new AnimatableControl(direct, 1).start();
            fail();
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void frameControlShowsEachFrameForItsOwnDuration() {
        AnimationDrawable dr = frames(100, 200, 300);
        FrameAnimationControl c = new FrameAnimationControl(dr, false, true);
        // The duration is the sum of the frame durations: 100 + 200 + 300 = 600 ms.
        assertEquals(600, c.animator.getDuration());
        assertTrue(c.isAutoReverse());
        // Frame i runs from the sum of the earlier durations up to the next sum, not including it:
        // frame 0 covers 0-99, frame 1 covers 100-299 and frame 2 covers 300 through 600, the end
        // of the run.
        assertEquals(0, frameAt(c, dr, 50));
        assertEquals(0, frameAt(c, dr, 99));
        assertEquals(1, frameAt(c, dr, 100));
        assertEquals(1, frameAt(c, dr, 299));
        assertEquals(2, frameAt(c, dr, 300));
        assertEquals(2, frameAt(c, dr, 600));
    }

    @Test
    public void reversedControlRunsFramesBackwardWithReversedDurations() {
        AnimationDrawable dr = frames(100, 200, 300);
        FrameAnimationControl c = new FrameAnimationControl(dr, true, false);
        // With the second argument true, the interpolator holds the durations in reverse order
        // while the total stays 600.
        FrameInterpolator fi = (FrameInterpolator) c.animator.getInterpolator();
        assertArrayEquals(new int[] {300, 200, 100}, fi.durations);
        assertEquals(600, fi.totalDuration);
        // Time starts at the last frame: frame 2 for 0-299 ms, frame 1 from 300, and frame 0 from
        // 500 = 300 + 200 through the end.
        assertEquals(2, frameAt(c, dr, 0));
        assertEquals(2, frameAt(c, dr, 299));
        assertEquals(1, frameAt(c, dr, 300));
        assertEquals(0, frameAt(c, dr, 500));
        assertEquals(0, frameAt(c, dr, 600));
    }

    @Test
    public void frameControlStopLeavesTheCurrentFrame() {
        AnimationDrawable dr = frames(100, 100, 100, 100);
        FrameAnimationControl c = new FrameAnimationControl(dr, false, false);
        c.start();
        // With four frames of 100 ms each, 150 ms falls in frame 1.
        c.animator.setCurrentPlayTime(150);
        c.stop();
        assertFalse(c.animator.isRunning());
        // Stopping leaves the drawable on the frame it reached and does not reset it to frame 0.
        assertEquals(1, dr.getCurrentIndex());
        // reverse starts the animator again after a stop.
        c.reverse();
        assertTrue(c.animator.isRunning());
    }

    @Test
    public void clickHandlerMaterialCases() {
        // The views below need a context from a created activity; setup runs it through create,
        // start and resume.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Case 2: the date picker's call does not return.
        try {
            // Only the escape of some RuntimeException from onClick, here with a null view, is
            // checked.
            new ViewClickHandler(2, new com.google.android.material.datepicker.n_2()).onClick(null);
            fail();
        } catch (RuntimeException expected) {
        }
        // Case 3: the clear control empties its field.
        EditText field = new EditText(a);
        field.setText("abc");
        View clearIcon = new View(a);
        new ViewClickHandler(3, new a2.d_2(field, clearIcon)).onClick(clearIcon);
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clearIcon.getVisibility());
        // Case 4: the dropdown toggles.
        AutoCompleteTextView drop = new AutoCompleteTextView(a);
        drop.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        FrameLayout root = new FrameLayout(a);
        root.addView(drop);
        // Attaching the dropdown to the activity's window gives it a window token, which the popup
        // needs before it can show.
        a.setContentView(root);
        ViewClickHandler toggle = new ViewClickHandler(4, new a2.l_2(drop));
        toggle.onClick(drop);
        assertTrue(drop.isPopupShowing());
        // A second click on the same handler closes the list, so the handler toggles and does not
        // only open.
        toggle.onClick(drop);
        assertFalse(drop.isPopupShowing());
        // Case 5: the password toggle swaps hidden and plain text and keeps the cursor.
        EditText pw = new EditText(a);
        pw.setText("secret");
        pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Offset 3 is in the middle of the six characters, so a toggle that moved the cursor to 0
        // or 6 would fail the check below.
        pw.setSelection(3);
        View eye = new View(a);
        ViewClickHandler show = new ViewClickHandler(5, new a2.v_2(pw, eye));
        show.onClick(eye);
        // Plain text shows up as a null transformation method, and the eye view becomes activated.
        assertNull(pw.getTransformationMethod());
        assertEquals(3, pw.getSelectionEnd());
        assertTrue(eye.isActivated());
        show.onClick(eye);
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertFalse(eye.isActivated());
    }

    @Test
    public void isFileFilterKeepsOnlyFiles() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File f = new File(dir, "x.apk");
        f.createNewFile();
        // An existing file passes, while the cache directory and a path that does not exist both
        // fail, so existence alone is not enough.
        assertEquals(true, IsFileFilter.INSTANCE.invoke(f));
        assertEquals(false, IsFileFilter.INSTANCE.invoke(dir));
        assertEquals(false, IsFileFilter.INSTANCE.invoke(new File(dir, "missing")));
    }
}
