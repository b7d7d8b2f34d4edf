/*
 * Opens a fixed homepage in the app's WebBrowserActivity when its preference is clicked. The
 * address, a status bar colour and an open-in-WebView flag go in as intent extras, and the
 * activity is started from the fragment's context.
 */
package net.dallevan.mrpstore.Activity;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import net.dallevan.web.WebBrowserActivity;

// 打开网站的监听器
public final class OpenWebsiteListener implements Preference.OnPreferenceClickListener {
    public final MoreSettingsActivity.MoreSettingsFragment host;

    public OpenWebsiteListener(MoreSettingsActivity.MoreSettingsFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // 打开网站主页
        Context context = this.host.getContext();
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("URL","https://homepage.example/");
        // 0xff4d4d4d has alpha ff, so the colour is an opaque dark grey.
        intent.putExtra("StatusBarColor",0xff4d4d4d);
        intent.putExtra("OpenInWebView",true);
        context.startActivity(intent);
        return false;
    }
}
