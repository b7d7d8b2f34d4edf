/*
 * Handles Back for one activity by comparing each press with the time of the last hint.
 */
package app.http2;

import android.app.Activity;
import android.widget.Toast;

/** Back once shows a hint; Back again within 2 seconds finishes the activity. */
public final class DoubleBackExitHandler {
    public final Activity activity;
    public long lastBackTime;

    public DoubleBackExitHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean handleBackPress() {
        long now = System.currentTimeMillis();
        // lastBackTime starts at 0, so the first press always shows the hint; a press 1.5 s later
        // finishes, while one 2.5 s later shows it again.
        if (now - lastBackTime > 2000L) {
            Toast.makeText(activity, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackTime = now;
        } else {
            activity.finish();
        }
        return true;
    }
}
