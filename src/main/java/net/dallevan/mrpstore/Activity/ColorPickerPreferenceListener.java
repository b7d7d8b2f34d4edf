package net.dallevan.mrpstore.Activity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import net.dallevan.mrpstore.R;

/**
 * Opens a colour picker dialog on every click, built from the fragment's context with the
 * ColorPicker_Light style. It always returns false.
 */
public final class ColorPickerPreferenceListener implements Preference.e_2 {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    public final Preference preference;

    @Override
    public boolean a(Preference preference) {
        SharedPreferences dataPrefs = owner.P().getSharedPreferences("data", Context.MODE_PRIVATE);
        Context context = owner.i();
        com.azeesoft.lib.colorpicker.g_2 dialog = new com.azeesoft.lib.colorpicker.g_2(
                new j.c_2(context, R.style.ColorPicker_Light)
        );
        dialog.G = new com.azeesoft.lib.colorpicker.g_2.a_2() {
        };
        dialog.show();
        return false;
    }

    public ColorPickerPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment, Preference preference1) {
        this.owner = moreSettingsFragment;
        this.preference = preference1;
    }

}
