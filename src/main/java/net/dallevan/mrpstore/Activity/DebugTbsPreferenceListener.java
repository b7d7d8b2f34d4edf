/*
 * Opens a fixed debug page inside WebBrowserActivity, passing the address in the "URL" extra
 * together with the OpenInWebView flag. It returns false so the preference click is not consumed.
 */
package net.dallevan.mrpstore.Activity;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import net.dallevan.web.WebBrowserActivity;

public final class DebugTbsPreferenceListener implements Preference.OnPreferenceClickListener {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = owner.getContext();
        Intent intent = new Intent(context, WebBrowserActivity.class);
        // 此处设置你要打开的URL
        intent.putExtra("URL", "http://debugtbs.qq.com");
        // 设置直接使用内置webview打开，不使用X5内核打开
        intent.putExtra("OpenInWebView", true);
        // The launch uses the fragment's context and sets no task flags, unlike the
        // developer-settings launch, which starts from the application context.
        context.startActivity(intent);
        return false;
    }

    public DebugTbsPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
