/*
 * Checks or requests the Shizuku permission on click and reports the state with a toast.
 */
package app.qqfile.ui;

import android.content.pm.PackageManager;
import android.view.View;

import rikka.shizuku.Shizuku;
import net.dallevan.QQfile.QQfileActivity;

public final class ShizukuPermissionClickListener implements View.OnClickListener {
    public final QQfileActivity activity;

    public ShizukuPermissionClickListener(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Without a running Shizuku service neither the check nor the request can be made.
        if (!activity.shizukuRunning) {
            activity.showToast("Shizuku服务状态异常");
            return;
        }
        String toastText;
        // Versions before 11 cannot request the permission at runtime, so only a toast is shown.
        if (Shizuku.isPreV11()) {
            toastText = "当前shizuku版本不支持动态申请权限";
        }
        else {
            // Shizuku caches a granted result, so later clicks skip the remote check once
            // permission is granted.
            boolean granted = Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                toastText = "已拥有Shizuku权限";
            }
            else {
                // 未授权时申请权限
                Shizuku.requestPermission(10001);
                return;
            }
        }
        activity.showToast(toastText);
    }
}
