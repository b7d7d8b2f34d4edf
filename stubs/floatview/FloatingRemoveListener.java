// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// the exit-animation listener that removes the float when its animation ends.
package floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class FloatingRemoveListener extends AnimatorListenerAdapter {
    public final FloatingView floatingView;

    public FloatingRemoveListener(FloatingView floatingView) {
        this.floatingView = floatingView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        floatingView.config.isAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        floatingView.config.isAnimating = false;
        if (floatingView.parentView != null) {
            floatingView.parentView.removeView(floatingView);
        }
    }
}
