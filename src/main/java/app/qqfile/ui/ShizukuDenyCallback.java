package app.qqfile.ui;

import rikka.shizuku.Shizuku;
import net.dallevan.QQfile.QQfileActivity;

public final class ShizukuDenyCallback implements Shizuku.OnBinderDeadListener {
    public final QQfileActivity activity;

    public ShizukuDenyCallback(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderDead() {
        // Dropping userService makes CopyQqFilesTask bind the service again.
        activity.shizukuGranted = false;
        activity.userService = null;
    }
}
