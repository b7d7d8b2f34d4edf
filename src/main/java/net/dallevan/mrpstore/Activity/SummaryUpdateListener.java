/*
 * Rebuilds device information with CrashHandler.buildDeviceInfo on every click and shows it as a
 * preference summary, so the text is current at click time.
 */
package net.dallevan.mrpstore.Activity;

import androidx.preference.Preference;

import app.main.CrashHandler;

// 点击时刷新设备信息的监听器
public final class SummaryUpdateListener implements Preference.OnPreferenceClickListener {
    public final MoreSettingsActivity.MoreSettingsFragment host;
    public final Preference preference;

    public SummaryUpdateListener(MoreSettingsActivity.MoreSettingsFragment host, Preference preference) {
        this.host = host;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // 刷新设备信息
        String info = CrashHandler.buildDeviceInfo(this.host.getContext());
        // The summary is set on the preference given to the constructor, not on the clicked
        // argument.
        this.preference.setSummary(info);
        return false;
    }
}
