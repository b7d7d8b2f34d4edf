/*
 * Shows a colour-picker dialog on tap and stores the chosen colour as xl_vmrp_bg_color in the
 * private "data" preferences. It puts the picker's hex string into the summary of the preference
 * handed to the constructor.
 */
package net.dallevan.mrpstore.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import androidx.preference.Preference;

import com.azeesoft.lib.colorpicker.ColorPickerDialog;

import net.dallevan.mrpstore.R;

public final class ColorPickerPreferenceListener implements Preference.OnPreferenceClickListener {

    public final MoreSettingsActivity.MoreSettingsFragment owner;

    /**
     * This preference is the target of the summary update. The preference argument of
     * onPreferenceClick is ignored, so the two can differ if this listener is attached to another
     * preference.
     */
    public final Preference preference;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SharedPreferences dataPrefs = owner.requireContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        Context context = owner.getContext();
        // The light picker style is applied through a ContextThemeWrapper, so the dialog's look
        // does not follow the fragment's own theme.
        ColorPickerDialog dialog = new ColorPickerDialog(
                new ContextThemeWrapper(context, R.style.ColorPicker_Light)
        );
        dialog.setOnColorPickedListener(new ColorPickerDialog.OnColorPickedListener() {
            @Override
            public void onColorPicked(int color, String hexVal) {
                // Stored as RGB without alpha, as the readers expect (default 0x181818, shown as "#%06X").
                dataPrefs.edit().putInt("xl_vmrp_bg_color", color & 0xFFFFFF).apply();
                // The summary takes the picker's own hex string rather than formatting the masked
                // int that was stored.
                ColorPickerPreferenceListener.this.preference.setSummary(hexVal);
            }
        });
        dialog.show();
        return false;
    }

    public ColorPickerPreferenceListener(MoreSettingsActivity.MoreSettingsFragment moreSettingsFragment, Preference preference) {
        this.owner = moreSettingsFragment;
        this.preference = preference;
    }

}
