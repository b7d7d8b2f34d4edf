package net.dallevan.mrpstore.Activity;

import androidx.preference.Preference;

import app.hidden.ClearHiddenAppsListener;
import app.hidden.HiddenAppList;

/**
 * Asks before clearing the hidden app list. Clearing only happens through ClearHiddenAppsListener.
 */
public final class ClearHiddenAppsPreferenceListener implements Preference.e_2 {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean a(Preference preference) {
        androidx.fragment.app.q_2 mActivity = owner.g();
        androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(mActivity);
        builder.a.d = "提示";
        // The count is read when the dialog is built, e.g. three hidden apps gives "当前已隐藏3个应用".
        builder.a.f = "是否要清除所有隐藏应用？" + "\n\n" + "当前已隐藏" + HiddenAppList.getAll(mActivity).size() + "个应用";
        builder.c("确定", new ClearHiddenAppsListener(mActivity));
        builder.b("取消", null);
        builder.d();
        return false;
    }

    public ClearHiddenAppsPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
