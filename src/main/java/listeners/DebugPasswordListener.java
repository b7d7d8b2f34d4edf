/*
 * Handles the confirm button of the debug password dialog. The trimmed input is compared with the
 * DEVPWD field of the update JSON read by EmulatorLauncher, and a match flips the USER_DEBUG flag
 * in the debug preferences. The new state is reported in a Snackbar whose action restarts the app
 * through ShowTbsCoreListener. A wrong password shows a toast instead.
 */
package listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.widget.AppCompatEditText;

import com.alibaba.fastjson.JSON;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import app.emulator.EmulatorLauncher;
import net.dallevan.mrpstore.Activity.MoreSettingsActivity;

public final class DebugPasswordListener implements DialogInterface.OnClickListener {
    public final TextInputEditText input;
    public final MoreSettingsActivity activity;

    public DebugPasswordListener(MoreSettingsActivity activity, TextInputEditText input) {

        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MoreSettingsActivity activity = this.activity;
        AppCompatEditText input = this.input;
        String text = input.getText().toString().trim();
        String updateJson = EmulatorLauncher.readUpdateJson(activity);
        String string;

        boolean correctPwd;
        // A missing update JSON, a missing DEVPWD, or an empty DEVPWD all count as a mismatch, so
        // an empty input never matches.
        if (updateJson != null && (string = JSON.parseObject(updateJson).getString("DEVPWD")) != null && !string.isEmpty()) {
            correctPwd = text.equals(string);
        } else {
            correctPwd = false;
        }


        if (correctPwd) {
            String key = "USER_DEBUG";
            SharedPreferences pref = activity.getSharedPreferences("debug", 0);
            // Each correct entry toggles the flag rather than setting it: false becomes true, and
            // a second correct entry turns it back off. apply writes the change asynchronously.
            boolean enabled = !pref.getBoolean(key, false);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, enabled);
            editor.apply();

            String msg;
            if (enabled) {
                msg = "开启";
            } else {
                msg = "关闭";
            }

            String text1 = "已" + msg + "用户调试功能\n请重启软件";
            Snackbar snack = Snackbar.make(activity.toolbar, text1, Snackbar.LENGTH_LONG);
            snack.setAction("重启App", new ShowTbsCoreListener(activity));
            snack.show();
        } else {

            activity.showToast("密码错误");
        }
    }
}
