/*
 * When Shizuku's binder dies, clears the activity's running flag and its user service reference,
 * so both read as absent until a binder arrives again.
 */
package app.qqfile.ui;

import rikka.shizuku.Shizuku;
import net.dallevan.QQfile.QQfileActivity;

public final class ShizukuBinderDeadListener implements Shizuku.OnBinderDeadListener {
    public final QQfileActivity activity;

    public ShizukuBinderDeadListener(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderDead() {
        // Dropping userService makes CopyQqFilesTask bind the service again.
        activity.shizukuRunning = false;
        activity.userService = null;
    }
}
