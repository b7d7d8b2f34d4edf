package listeners;

import android.content.DialogInterface;

import net.dallevan.mrpstore.Activity.MoreSettingsActivity;

public final class CancelListener implements DialogInterface.OnClickListener {


    @Override
    public final void onClick(DialogInterface dialog, int which) {

        int DEFAULT_FLAG = MoreSettingsActivity.DEFAULT_FLAG;

        // Closes the password dialog without checking the input.
        dialog.cancel();
    }
}
