/*
 * Closes the dialog it is attached to by cancelling it, which also fires any cancel listener set
 * on that dialog.
 */
package listeners;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {


    @Override
    public final void onClick(DialogInterface dialog, int which) {

        dialog.cancel();
    }
}
