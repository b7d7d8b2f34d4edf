/*
 * Opens the Shizuku manager app when it is installed, or else the Shizuku download page in a
 * viewer.
 */
package app.qqfile.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import net.dallevan.QQfile.QQfileActivity;

public final class ShizukuOpenClickListener implements View.OnClickListener {
    public final QQfileActivity activity;

    public ShizukuOpenClickListener(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PackageManager pm = activity.getPackageManager();
        final String packageName = "moe.shizuku.privileged.api";
        // Null when the package is not installed or has no launcher activity.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK starts the manager in its own task rather than on top of this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        else {
            final String url = "https://shizuku.rikka.app/zh-hans/download/";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }
}
