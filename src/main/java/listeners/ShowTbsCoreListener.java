/*
 * Click handler that restarts the app through LocalTbsCoreActivity.restartApp, using the stored
 * settings activity as the context; the clicked view is ignored.
 */
package listeners;

import android.view.View;

import net.dallevan.mrpstore.Activity.LocalTbsCoreActivity;
import net.dallevan.mrpstore.Activity.MoreSettingsActivity;

public final class ShowTbsCoreListener implements View.OnClickListener {
    public final MoreSettingsActivity settings;

    public ShowTbsCoreListener(MoreSettingsActivity settings) {

        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        LocalTbsCoreActivity.restartApp(this.settings);
    }
}
