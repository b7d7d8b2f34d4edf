/*
 * One class serves two buttons, told apart by action. Both first require the started flag set by
 * the binder listeners. Binding also requires the permission, and passes the activity's service
 * arguments and connection to Shizuku.
 */
package terminal;

import android.content.pm.PackageManager;
import android.view.View;

import net.dallevan.mrpstore.toolbox.tools.shizuku.ShizukuTerminalActivity;
import rikka.shizuku.Shizuku;

/**
 * 0: tells whether this app holds the Shizuku permission; 1: binds the shell user service.
 */
public final class JudgeConnectClickListener implements View.OnClickListener {
    public final ShizukuTerminalActivity activity;
    public final int action;

    public JudgeConnectClickListener(ShizukuTerminalActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (!activity.started) {
            activity.showToast("Shizuku未运行");
            return;
        }
        // The permission is checked again on every click, so a grant or revoke since the last
        // click is seen.
        boolean granted = Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        if (action == 0) {
            activity.showToast(granted ? "已拥有Shizuku权限" : "未拥有Shizuku权限");
        } else if (!granted) {
            activity.showToast("请先申请Shizuku权限");
        } else {
            Shizuku.bindUserService(activity.serviceArgs, activity.shizukuConnection);
        }
    }
}
