package app.qqfile.ui;

import android.os.RemoteException;
import android.view.View;

import h7.h_2;
import net.dallevan.QQfile.QQfileActivity;

public final class ShizukuPermissionClickListener implements View.OnClickListener {
    public final QQfileActivity activity;

    public ShizukuPermissionClickListener(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Order matters: service state first, then version support, then the cached grant, then
        // the remote check. If permission is still missing, the request is made and no toast is
        // shown.
        if (!activity.shizukuGranted) {
            activity.showToast("Shizuku服务状态异常");
            return;
        }
        String toastText;
        if (h_2.d) {
            toastText = "当前shizuku版本不支持动态申请权限";
        }
        else {
            boolean granted = h_2.c;
            if (!granted) {
                try {
                    // Caches the remote result in h_2.c, so later clicks skip this call once
                    // permission is granted.
                    granted = h_2.c = h_2.f().e();
                } catch (RemoteException e) {
                    // Remote failures are rethrown unchecked and are not caught on the click path.
                    throw new RuntimeException(e);
                }
            }
            if (granted) {
                toastText = "已拥有Shizuku权限";
            }
            else {
                // 未授权时申请权限
                try {
                    h_2.f().a();
                    return;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        activity.showToast(toastText);
    }
}
