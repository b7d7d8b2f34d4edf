package net.dallevan.mrpstore.Activity;

import android.content.Intent;

import androidx.preference.Preference;

/**
 * Opens KeyBoardTestActivity through the owning fragment, using the fragment's context for the
 * intent. It always returns false.
 */
public final class KeyboardTestPreferenceListener implements Preference.OnPreferenceClickListener {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(owner.getContext(), KeyBoardTestActivity.class);
        owner.startActivity(intent);
        return false;
    }

    public KeyboardTestPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment) {
        this.owner = moreSettingsFragment;
    }

}
