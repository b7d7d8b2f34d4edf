/*
 * Opens a file: APK Uri in the system installer and finishes the activity it was built with;
 * InstallActivity runs it directly or defers it until storage permission is granted.
 */
package app.installer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ViewApkTask implements Runnable {
    public final Uri uri;
    public final InstallActivity activity;

    @Override
    public final void run() {
        InstallActivity activity = this.activity;
        Uri uri = this.uri;
        // A file: Uri handed to another app throws FileUriExposedException from API 24 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The path is wrapped again as a content Uri from the app's FileProvider, and
            // getUriForFile throws if the file lies outside that provider's configured paths.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        activity.finish();
    }

    public ViewApkTask(Uri uri, InstallActivity installActivity) {
        this.uri = uri;
        this.activity = installActivity;
    }
}
