/*
 * Works with JudgeConnectClickListener on the terminal screen. Action 0 asks for the permission
 * only when Shizuku runs and the permission is not yet held, using request code 10001. Action 1
 * needs a connected user service.
 */
package terminal;

import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.view.View;

import net.dallevan.mrpstore.toolbox.tools.shizuku.ShizukuTerminalActivity;
import rikka.shizuku.Shizuku;

/**
 * 0: asks Shizuku for its permission; 1: runs the typed command through the user service and
 * shows its output.
 */
public final class RequestExecuteClickListener implements View.OnClickListener {
    public final ShizukuTerminalActivity activity;
    public final int action;

    public RequestExecuteClickListener(ShizukuTerminalActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            if (!activity.started) {
                activity.showToast("Shizuku未运行");
            } else if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                activity.showToast("已拥有Shizuku权限");
            } else {
                Shizuku.requestPermission(10001);
            }
        } else if (activity.userService == null) {
            activity.showToast("请先连接Shizuku服务");
        } else {
            try {
                // On a remote or runtime failure the previous output stays in resultView and only
                // a toast appears.
                activity.resultView.setText(activity.executeCommand(activity.commandInput.getText().toString()));
            } catch (RemoteException | RuntimeException e) {
                activity.showToast("命令执行失败");
            }
        }
    }
}
