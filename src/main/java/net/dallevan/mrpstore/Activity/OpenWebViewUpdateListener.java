/*
 * Opens WebViewUpdateActivity when its preference is clicked. The context comes from the settings
 * fragment held in host, and the activity is started through that fragment.
 */
package net.dallevan.mrpstore.Activity;

import android.content.Intent;

import androidx.preference.Preference;

// 打开WebView更新页面的监听器
public final class OpenWebViewUpdateListener implements Preference.OnPreferenceClickListener {
    public final MoreSettingsActivity.MoreSettingsFragment host;

    public OpenWebViewUpdateListener(MoreSettingsActivity.MoreSettingsFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // 打开WebViewUpdateActivity
        Intent intent = new Intent(this.host.getContext(), WebViewUpdateActivity.class);
        this.host.startActivity(intent);
        // Returning false reports the click as not consumed by this listener.
        return false;
    }
}
