/*
 * Prompts for a restart whenever its preference changes. When the fragment has an activity it
 * shows a long Snackbar with a restart action on the activity's content view, otherwise a long
 * Toast.
 */
package net.dallevan.mrpstore.Activity;

import android.app.Activity;
import android.widget.Toast;

import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;

// 提示重启应用生效的监听器
public final class RestartPromptListener implements Preference.OnPreferenceChangeListener {
    public final MoreSettingsActivity.MoreSettingsFragment host;

    public RestartPromptListener(MoreSettingsActivity.MoreSettingsFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Activity activity = host.getActivity();

        if (activity != null) {
            // 在应用内显示重启提示
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "请重启应用生效", Snackbar.LENGTH_LONG);
            // The action runs RestartAppClickListener, which restarts the app.
            snackbar.setAction("重启APP", new RestartAppClickListener());
            snackbar.show();
        } else {
            // 显示Toast提示
            Toast.makeText(this.host.getContext(), "请重启应用生效", Toast.LENGTH_LONG).show();
        }
        // Returning true lets the new value be stored, so the prompt never blocks the change.
        return true;
    }
}
