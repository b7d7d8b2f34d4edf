package listeners;

import androidx.preference.Preference;

import net.dallevan.mrpstore.Activity.MoreSettingsActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.vmrp.ext.vmrp;

/**
 * Starts the vmrp class by its name from the application instance.
 */
public final class LaunchVmrpListener implements Preference.d {
    @Override
    public void a() {
        MoreSettingsActivity.startActivityByName(MyApplication.instance, vmrp.class.getName());
    }
}
