/*
 * Starts the storage access permission request for the activity when clicked, and shows a toast
 * saying the system does not support the feature if the request throws.
 */
package app.qqfile.ui;

import android.view.View;

import storage.StorageAccess;
import net.dallevan.QQfile.QQfileActivity;

public final class ChooseDirectoryClickListener implements View.OnClickListener {
    public final QQfileActivity activity;

    public ChooseDirectoryClickListener(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            StorageAccess.requestPermission(activity, 10086);
        }
        catch (Exception e) {
            activity.showToast("当前系统不支持该功能");
        }
    }
}
