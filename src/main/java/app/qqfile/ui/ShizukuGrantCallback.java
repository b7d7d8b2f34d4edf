package app.qqfile.ui;

import rikka.shizuku.Shizuku;
import net.dallevan.QQfile.QQfileActivity;

/**
 * Sets the flag that ShizukuPermissionClickListener checks before any request.
 */
public final class ShizukuGrantCallback implements Shizuku.OnBinderReceivedListener {
    public final QQfileActivity activity;

    public ShizukuGrantCallback(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderReceived() {
        activity.shizukuGranted = true;
    }
}
