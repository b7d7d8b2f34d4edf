package app.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Registered by InstallActivity for package added/removed: after an install the copies in
 * externalFiles/temp_apk are no longer needed, so they are deleted and the receiver unregisters itself.
 */
public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        File dir = context.getExternalFilesDir("temp_apk");
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        context.getApplicationContext().unregisterReceiver(this);
    }
}
