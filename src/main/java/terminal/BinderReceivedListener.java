/*
 * Sets the started flag that both terminal click listeners check before calling Shizuku;
 * BinderDeadListener clears it again.
 */
package terminal;

import net.dallevan.mrpstore.toolbox.tools.shizuku.ShizukuTerminalActivity;
import rikka.shizuku.Shizuku;

/**
 * Registered as the binder-received listener: Shizuku is running.
 */
public final class BinderReceivedListener implements Shizuku.OnBinderReceivedListener {
    public final ShizukuTerminalActivity activity;

    public BinderReceivedListener(ShizukuTerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderReceived() {
        activity.started = true;
    }
}
