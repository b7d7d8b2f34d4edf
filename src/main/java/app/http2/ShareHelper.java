/*
 * Opens the system share chooser for a file or for plain text, choosing by whether the string
 * names an existing regular file.
 */
package app.http2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ShareHelper {
    // An existing file is shared as a stream, anything else as text.
    public static void showShareDialog(Activity activity, String pathOrText) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(pathOrText);
        if (file.isFile()) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The file's real type is not worked out, so any type is declared.
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, pathOrText);
            intent.setType("text/plain");
        }
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }
}
