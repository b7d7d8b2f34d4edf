/*
 * Finishes LocalTbsCoreActivity when the dialog button it is attached to is pressed; which button
 * it was does not matter, because which is ignored.
 */
package listeners;

import android.content.DialogInterface;

import net.dallevan.mrpstore.Activity.LocalTbsCoreActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {


    public final LocalTbsCoreActivity activity;

    public FinishOnClickListener(LocalTbsCoreActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        this.activity.finish();
    }
}
