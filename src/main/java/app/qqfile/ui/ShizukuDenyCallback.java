package app.qqfile.ui;

import h7.h_2;
import net.dallevan.QQfile.QQfileActivity;

public final class ShizukuDenyCallback implements h_2.c_2 {
    public final QQfileActivity activity;

    public ShizukuDenyCallback(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        // Dropping userService makes CopyQqFilesTask bind the service again.
        activity.shizukuGranted = false;
        activity.userService = null;
    }
}
