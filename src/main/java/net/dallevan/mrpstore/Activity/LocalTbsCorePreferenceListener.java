package net.dallevan.mrpstore.Activity;

import android.content.Intent;

import androidx.preference.Preference;

/**
 * Opens LocalTbsCoreActivity through the owning fragment. It always returns false.
 */
public final class LocalTbsCorePreferenceListener implements Preference.e_2 {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean a(Preference preference) {
        Intent intent = new Intent(owner.g(), LocalTbsCoreActivity.class);
        owner.U(intent);
        return false;
    }

    public LocalTbsCorePreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
