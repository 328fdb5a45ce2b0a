/*
 * Forwards start, stop and isRunning to the wrapped Animatable, so the wrapper and its target
 * report the same state; AnimatableControl kind 1 needs this type.
 */
package graphics;

import android.graphics.drawable.Animatable;

/** 包装另一个 {@link Animatable}，启停都交给它。 */
public class AnimatableWrapper implements Animatable {

    public final Animatable wrapped;

    public AnimatableWrapper(Animatable wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void start() {
        wrapped.start();
    }

    @Override
    public void stop() {
        wrapped.stop();
    }

    @Override
    public boolean isRunning() {
        return wrapped.isRunning();
    }
}
