/*
 * Asks for confirmation before clearing every hidden app. A tap builds a dialog from the owner
 * fragment's activity that shows how many apps HiddenAppStore currently lists. The confirm button
 * hands the work to ClearHiddenAppsListener, and cancel only dismisses the dialog.
 */
package net.dallevan.mrpstore.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import app.hidden.ClearHiddenAppsListener;
import app.hiddenapps.HiddenAppStore;

public final class ClearHiddenAppsPreferenceListener implements Preference.OnPreferenceClickListener {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentActivity activity = owner.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        // The count is read once while the dialog is built and does not refresh while the dialog
        // is showing.
        builder.setMessage("是否要清除所有隐藏应用？" + "\n\n" + "当前已隐藏" + HiddenAppStore.hiddenApps(activity).size() + "个应用");
        builder.setPositiveButton("确定", new ClearHiddenAppsListener(activity));
        builder.setNegativeButton("取消", null);
        builder.show();
        return false;
    }

    public ClearHiddenAppsPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
