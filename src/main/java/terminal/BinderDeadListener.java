package terminal;

import net.dallevan.mrpstore.toolbox.tools.shizuku.ShizukuTerminalActivity;
import rikka.shizuku.Shizuku;

/**
 * Registered as the binder-dead listener: Shizuku stopped, and the user service went with it.
 */
public final class BinderDeadListener implements Shizuku.OnBinderDeadListener {
    public final ShizukuTerminalActivity activity;

    public BinderDeadListener(ShizukuTerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderDead() {
        activity.started = false;
        activity.userService = null;
        activity.showToast("Shizuku服务已停止");
    }
}
