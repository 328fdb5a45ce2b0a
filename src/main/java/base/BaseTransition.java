/*
 * Subclasses supply start and stop; auto-reverse stays off and reverse does nothing unless
 * overridden.
 */
package base;

/** 可启停的过渡动画；默认不自动反向，reverse 什么也不做。 */
public abstract class BaseTransition {

    public abstract void start();

    public abstract void stop();

    public boolean isAutoReverse() {
        return false;
    }

    public void reverse() {
    }
}
