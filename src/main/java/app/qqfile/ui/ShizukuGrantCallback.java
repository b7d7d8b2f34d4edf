package app.qqfile.ui;

import h7.h_2;
import net.dallevan.QQfile.QQfileActivity;

/**
 * Sets the flag that ShizukuPermissionClickListener checks before any request.
 */
public final class ShizukuGrantCallback implements h_2.d {
    public final QQfileActivity activity;

    public ShizukuGrantCallback(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.shizukuGranted = true;
    }
}
