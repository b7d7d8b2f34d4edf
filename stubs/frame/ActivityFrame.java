// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// its activity float manager. Floats live in the activity's content frame, tagged with the activity's class name.
package frame;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import config.FloatConfig;
import floatview.FloatingView;

public final class ActivityFrame {
    public final Activity activity;
    public final FrameLayout parentFrame;

    public ActivityFrame(Activity activity) {
        this.activity = activity;
        this.parentFrame = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public FloatingView createFloat(FloatConfig config) {
        FloatingView floatingView = new FloatingView(activity, config);
        floatingView.setTag(activity.getComponentName().getClassName());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (config.locationPair != null) {
            params.gravity = Gravity.TOP | Gravity.START;
            floatingView.setTranslationX(config.locationPair.getFirst());
            floatingView.setTranslationY(config.locationPair.getSecond());
        } else {
            params.gravity = config.gravity;
            floatingView.setTranslationX(config.offsetPair.getFirst());
            floatingView.setTranslationY(config.offsetPair.getSecond());
        }
        // The float appears at once: config.floatAnimator is never run, unlike EasyFloat, which
        // plays an enter animation when it shows an activity float.
        parentFrame.addView(floatingView, params);
        floatingView.parentView = parentFrame;
        if (config.invokeView != null) {
            config.invokeView.onViewCreated(floatingView);
        }
        if (config.callbacks != null) {
            config.callbacks.onShow();
        }
        return floatingView;
    }
}
