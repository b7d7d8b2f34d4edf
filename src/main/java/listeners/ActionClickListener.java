/*
 * A click handler whose action code selects its behaviour. Code 0 treats the owner as a
 * CrashActivity and returns to MainActivity. Any other code treats the owner as a
 * MoreSettingsActivity and counts rapid taps toward a debug password dialog. The tap count and
 * last tap time are stored on that activity, so they persist across clicks and across every
 * listener that shares the owner. The dialog passes the typed text to DebugPasswordListener.
 */
package listeners;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import net.dallevan.mrpstore.Activity.CrashActivity;
import net.dallevan.mrpstore.Activity.MoreSettingsActivity;
import net.dallevan.mrpstore.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final AppCompatActivity owner;

    public ActionClickListener(AppCompatActivity owner, int action) {

        super();
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // The cast throws ClassCastException if action 0 is paired with an owner of
                // another type.
                CrashActivity crash = (CrashActivity) this.owner;
                Intent intent = new Intent(crash, MainActivity.class);
                // CLEAR_TOP closes any activities above an existing MainActivity instance, and
                // finish then removes the crash screen itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                crash.startActivity(intent);
                crash.finish();
                break;
            default:
                MoreSettingsActivity settings = (MoreSettingsActivity) this.owner;
                // Five taps, each within 2 seconds of the previous one, open the debug password dialog
                long currentTimeMillis = System.currentTimeMillis();
                // Taps at 0, 1.5, 3, 4.9 and 6 s count from 1 up to 5, but a gap over 2000 ms,
                // such as 3 s followed by 5.5 s, resets the count to 1.
                if (currentTimeMillis - settings.lastClickTime > 2000L) {
                    settings.clickCount = 1;
                } else {
                    settings.clickCount++;
                }
                settings.lastClickTime = currentTimeMillis;
                if (settings.clickCount >= 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(settings);
                    builder.setTitle("调试模式");
                    builder.setMessage("请输入调试密码:");
                    TextInputEditText input = new TextInputEditText(settings, null);
                    builder.setView(input);
                    // Because the dialog cannot be cancelled, back presses and outside touches do
                    // not close it; only its two buttons do.
                    builder.setCancelable(false);
                    builder.setPositiveButton("确定", new DebugPasswordListener(settings, input));
                    builder.setNegativeButton("取消", new CancelListener());
                    builder.show();
                    // Resetting the count to 0 means another five fast taps are needed before the
                    // dialog appears again.
                    settings.clickCount = 0;
                }
                break;
        }
    }
}
