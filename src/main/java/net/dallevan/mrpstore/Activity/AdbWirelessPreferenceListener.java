/*
 * Sends the user to the system developer-options screen when a settings preference is tapped,
 * naming the wireless-debugging entry as the fragment argument. When no activity handles the
 * intent, it shows a long toast asking the user to open it manually.
 */
package net.dallevan.mrpstore.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;

import net.dallevan.mrpstore.MyApplication;

public final class AdbWirelessPreferenceListener implements Preference.OnPreferenceClickListener {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = MyApplication.context;
        Intent adbWirelessIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // The intent is started from the application context rather than an activity, so NEW_TASK
        // is required. CLEAR_TASK works only alongside NEW_TASK and clears any existing task
        // first.
        adbWirelessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        adbWirelessIntent.putExtra(":settings:fragment_args_key", "toggle_adb_wireless");
        boolean success = false;
        try {
            context.startActivity(adbWirelessIntent);
            success = true;
        } catch (ActivityNotFoundException ignore) {
        }
        if (!success) {
            Toast.makeText(owner.getContext(), "当前设备不支持快速打开\n请手动打开", Toast.LENGTH_LONG).show();
        }
        // Returning false leaves the click unconsumed, so the preference keeps its default
        // handling.
        return false;
    }

    public AdbWirelessPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
