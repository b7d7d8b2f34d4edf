/*
 * Maps a selected list position to the app entry in MainActivity's adapter, hides the soft
 * keyboard, and opens the detail dialog for that entry with position 0.
 */
package app.main;

import app.http2.PositionListener;
import app.utils.ActivityUtils;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;

public final class ItemSelectListener implements PositionListener {
    public final MainActivity activity;

    public ItemSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPosition(int position) {
        JsonData appData = activity.adapter.items.get(position);
        ActivityUtils.hideKeyboard(activity);
        AppDetailDialog.showAppDialog(activity,appData,0);
    }
}
