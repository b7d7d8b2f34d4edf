package listeners;

import androidx.preference.Preference;

import net.dallevan.mrpstore.Activity.MoreSettingsActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.vmrp.ext.vmrp;

/**
 * Switches the vmrp alias on or off by its name from the application instance.
 */
public final class LaunchVmrpListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MoreSettingsActivity.toggleComponentEnabled(MyApplication.context, vmrp.class.getName());
        return true;
    }
}
