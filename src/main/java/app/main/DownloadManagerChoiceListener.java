package app.main;

import android.content.DialogInterface;

import net.dallevan.mrpstore.MainActivity;

public final class DownloadManagerChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public DownloadManagerChoiceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.preferencesEditor = this.activity.preferences.edit();
        // Stores the chosen index; the download button uses the system downloader for 0 and the
        // built-in DownloadManager2 otherwise.
        this.activity.preferencesEditor.putInt("DownloadManager", which);
        this.activity.preferencesEditor.apply();
        dialog.dismiss();
    }
}
