package animation;

import android.animation.TimeInterpolator;

/** 把已播放的时间比例映射到其时长区间包含该时刻的那一帧。 */
public final class FrameInterpolator implements TimeInterpolator {

    public int frameCount;
    public int[] durations;
    public int totalDuration;

    @Override
    public float getInterpolation(float input) {
        int elapsed = (int) (input * totalDuration);
        // Frames of 100, 200 and 300 ms: 0-99 ms is frame 0, 100-299 ms frame 1, 300 ms on frame 2.
        int i = 0;
        while (i < frameCount - 1 && elapsed >= durations[i]) {
            elapsed -= durations[i];
            i++;
        }
        // The animator truncates fraction * (end - start) toward zero; the half step keeps that on
        // frame i in both directions.
        return (i + 0.5f) / Math.max(1, frameCount - 1);
    }
}
