// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// its EasyFloat entry class (activity floats only), under the name the code uses.
package floating;

import android.app.Activity;

import java.lang.ref.WeakReference;

import config.FloatConfig;
import frame.ActivityFrame;

public final class FloatWindow {
    public static WeakReference<Activity> activityRef;

    public static final class Builder {
        public final Activity activity;
        public final FloatConfig config = new FloatConfig();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public void show() {
            new ActivityFrame(activity).createFloat(config);
        }
    }
}
