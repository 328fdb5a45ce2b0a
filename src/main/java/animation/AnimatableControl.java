/*
 * Starts and stops an Animatable as a BaseTransition: type 0 calls it directly, and any other type
 * casts it to AnimatableWrapper first.
 */
package animation;

import android.graphics.drawable.Animatable;

import base.BaseTransition;
import graphics.AnimatableWrapper;

/** 启停 {@link Animatable}；type 为 0 时直接调用，否则按 {@link AnimatableWrapper} 调用。 */
public final class AnimatableControl extends BaseTransition {

    public final int type;
    public final Animatable animatable;

    public AnimatableControl(Animatable animatable, int type) {
        this.type = type;
        this.animatable = animatable;
    }

    @Override
    public void start() {
        // Any nonzero type needs animatable to really be an AnimatableWrapper, or the cast throws
        // ClassCastException; stop dispatches the same way.
        switch (type) {
            case 0:
                animatable.start();
                return;
            default:
                ((AnimatableWrapper) animatable).start();
                return;
        }
    }

    @Override
    public void stop() {
        switch (type) {
            case 0:
                animatable.stop();
                return;
            default:
                ((AnimatableWrapper) animatable).stop();
                return;
        }
    }
}
