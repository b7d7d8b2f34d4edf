package app.http2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens an .mrp in an outside emulator: a VIEW intent for the chosen activity with the file's Uri (through this
 * app's FileProvider from Android 7, as the chooser's lookup builds it) and read permission on it.
 */
public final class ExternalAppLauncher {
    public static void launchExternal(Activity activity, SharedPreferences preferences, File mrp, String packageName, String activityName, String screenSize) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", mrp);
        } else {
            uri = Uri.fromFile(mrp);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClassName(packageName, activityName);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "模拟器启动失败", Toast.LENGTH_LONG).show();
        }
    }
}
