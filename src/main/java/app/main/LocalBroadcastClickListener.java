/*
 * Closes the dialog, then sends a "local" local broadcast whose "local" int extra is the position
 * given at construction. What happens next is up to whichever receiver listens for that action.
 */
package app.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.http2.SignatureCheckActivity;

public final class LocalBroadcastClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public final int position;

    public LocalBroadcastClickListener(AlertDialog dialog, SignatureCheckActivity activity, int position) {
        this.dialog = dialog;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.activity).sendBroadcast((new Intent("local")).putExtra("local", this.position));
    }
}
