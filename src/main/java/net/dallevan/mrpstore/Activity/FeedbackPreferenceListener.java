package net.dallevan.mrpstore.Activity;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import net.dallevan.web.WebBrowserActivity;

/**
 * Opens the feedback page in WebBrowserActivity through the fragment's context. The extras "URL"
 * and "OpenInWebView" must match what that activity reads.
 */
public final class FeedbackPreferenceListener implements Preference.OnPreferenceClickListener {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = owner.getContext();
        Intent intent = new Intent(context, WebBrowserActivity.class);
        // 此处设置你要打开的URL
        intent.putExtra("URL", "http://soft.imtt.qq.com/browser/tes/feedback.html");
        // 设置直接使用内置webview打开，不使用X5内核打开
        intent.putExtra("OpenInWebView", true);
        context.startActivity(intent);
        return false;
    }

    public FeedbackPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
