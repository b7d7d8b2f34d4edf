/*
 * Called by Shizuku when its binder arrives. It only sets the activity's running flag, which
 * ShizukuBinderDeadListener clears again when the binder dies.
 */
package app.qqfile.ui;

import rikka.shizuku.Shizuku;
import net.dallevan.QQfile.QQfileActivity;

/**
 * Sets the flag that ShizukuPermissionClickListener checks before any request.
 */
public final class ShizukuBinderReceivedListener implements Shizuku.OnBinderReceivedListener {
    public final QQfileActivity activity;

    public ShizukuBinderReceivedListener(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderReceived() {
        activity.shizukuRunning = true;
    }
}
