/*
 * Plays an AnimationDrawable by animating its currentIndex property with an ObjectAnimator. The
 * animator's length is the sum of all frame durations, and a FrameInterpolator holding each
 * frame's duration paces the index. The constructor builds everything; start, stop and reverse
 * only forward to the animator, and isAutoReverse reports the stored flag.
 */
package animation;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

import base.BaseTransition;
import util.AnimatorHelper;

/** 通过 {@link ObjectAnimator} 按各帧时长驱动 {@link AnimationDrawable} 的当前帧。 */
public final class FrameAnimationControl extends BaseTransition {

    public final ObjectAnimator animator;
    public final boolean autoReverse;

    public FrameAnimationControl(AnimationDrawable dr, boolean isReverse, boolean autoReverse) {
        ObjectAnimator objectAnimator;
        int count = dr.getNumberOfFrames();
        // For reverse play the index runs from the last frame down to 0, e.g. 5 frames animate
        // from 4 to 0.
        int start = isReverse ? (count - 1) : 0;
        int end = isReverse ? 0 : (count - 1);

        FrameInterpolator frameInterpolator = new FrameInterpolator();
        int frameCount = dr.getNumberOfFrames();
        frameInterpolator.frameCount = frameCount;
        int[] durations = frameInterpolator.durations;
        if (durations == null || durations.length < frameCount) {
            frameInterpolator.durations = new int[frameCount];
        }
        int totalDuration = 0;
        for (int i = 0; i < frameCount; i++) {
            // Durations are stored in playback order, so when reversed slot 0 holds the last
            // frame's duration.
            frameInterpolator.durations[i] = dr.getDuration(isReverse ? (frameCount - 1) - i : i);
        }
        for (int i = 0; i < frameCount; i++) {
            totalDuration += frameInterpolator.durations[i];
        }
        frameInterpolator.totalDuration = totalDuration;

        objectAnimator = ObjectAnimator.ofInt(dr, "currentIndex", new int[]{start, end});
        AnimatorHelper.configure(objectAnimator, true);
        int duration = frameInterpolator.totalDuration;
        // Total time is the plain sum, e.g. frames of 100, 50 and 150 ms give a 300 ms animator.
        objectAnimator.setDuration((long) duration);
        objectAnimator.setInterpolator(frameInterpolator);

        this.autoReverse = autoReverse;
        this.animator = objectAnimator;
    }

    @Override
    public boolean isAutoReverse() {
        return autoReverse;
    }

    @Override
    public void reverse() {
        animator.reverse();
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        // cancel leaves the drawable on whichever frame was current rather than jumping to the
        // end.
        animator.cancel();
    }
}
