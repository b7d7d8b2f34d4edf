/*
 * Finishes LocalTbsCoreActivity whenever the dialog is dismissed, whether by a button press, a
 * cancel, or a call to dismiss.
 */
package listeners;

import android.content.DialogInterface;

import net.dallevan.mrpstore.Activity.LocalTbsCoreActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {


    public final LocalTbsCoreActivity activity;

    public FinishOnDismissListener(LocalTbsCoreActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {

        this.activity.finish();
    }
}
