package net.dallevan.mrpstore.Activity;

import android.content.Intent;

import androidx.preference.Preference;

/**
 * Opens LocalTbsCoreActivity through the owning fragment. It always returns false.
 */
public final class LocalTbsCorePreferenceListener implements Preference.OnPreferenceClickListener {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(owner.getActivity(), LocalTbsCoreActivity.class);
        owner.startActivity(intent);
        return false;
    }

    public LocalTbsCorePreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
