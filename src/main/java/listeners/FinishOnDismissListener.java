package listeners;

import android.app.Activity;
import android.content.DialogInterface;

import net.dallevan.mrpstore.Activity.LocalTbsCoreActivity;

/**
 * Closes the activity whenever the dialog is dismissed, however that happens.
 */
public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {


    public final LocalTbsCoreActivity activity;

    public FinishOnDismissListener(LocalTbsCoreActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {

        Activity activity = this.activity;
        activity.finish();
    }
}
