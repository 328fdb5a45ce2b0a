/*
 * Static helper that sets auto-cancel on an ObjectAnimator through one call.
 */
package util;

import android.animation.ObjectAnimator;

public final class AnimatorHelper {

    private AnimatorHelper() {
    }

    /** flag 为 true 时，同一目标同一属性上新启动的动画会取消这个动画。 */
    public static void configure(ObjectAnimator animator, boolean flag) {
        animator.setAutoCancel(flag);
    }
}
