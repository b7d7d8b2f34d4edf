/*
 * Passes an APK Uri from the launching or a newly delivered intent to the system package installer
 * through an ACTION_VIEW intent, then finishes. A content: Uri is copied into a temp file under
 * the app's external files dir and exposed again through the app's FileProvider. A file: Uri goes
 * to ViewApkTask, which on API 23 and up runs only after PermissionActivity's permission callback
 * matches it as pendingAction. Any exception on the way is rethrown unchecked.
 */
package app.installer;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class InstallActivity extends PermissionActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: Uri, and a filter that names no
        // data scheme matches no intent with data, so without this line the receiver would get
        // none of them.
        intentFilter.addDataScheme("package");
        getApplicationContext().registerReceiver(new PackageReceiver(), intentFilter);
        Intent intent = getIntent();
        Uri data;
        // A launch without data closes the activity, as onNewIntent does.
        if (intent != null && (data = intent.getData()) != null) {
            installFromUri(data);
        } else {
            finish();
        }
    }

    /**
     * A null scheme, a scheme other than content or file, or a content stream that opens as null
     * starts nothing and leaves the activity open.
     */
    public final void installFromUri(Uri uri) {
        try {
            InputStream inputStream;
            String scheme = uri.getScheme();
            if (scheme != null) {
                // The hash test only picks a branch; each branch still confirms its scheme with
                // equals, so another string with a matching hash does nothing.
                int hashCode = scheme.hashCode();
                Uri contentUri = null;
                if (hashCode != 3143036) {
                    if (hashCode == 951530617 && scheme.equals("content") && (inputStream = getContentResolver().openInputStream(uri)) != null) {
                        File externalFilesDir = getExternalFilesDir("temp_apk");
                        if (externalFilesDir != null) {
                            String lastPathSegment = uri.getLastPathSegment();
                            // A null last segment, or one shorter than the three characters
                            // createTempFile needs, falls back to the "temp" prefix. createTempFile
                            // adds a unique part, so repeated installs get separate files.
                            File tempFile = File.createTempFile(lastPathSegment == null || lastPathSegment.length() < 3 ? "temp" : lastPathSegment, ".apk", externalFilesDir);
                            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                            byte[] buffer = new byte[8192];
                            while (true) {
                                int count = inputStream.read(buffer);
                                if (count < 0) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, count);
                            }
                            inputStream.close();
                            fileOutputStream.close();
                            // The authority is the package name plus ".FileProvider";
                            // getUriForFile throws if that provider's configured paths do not
                            // cover the temp_apk directory.
                            contentUri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", tempFile);
                        }
                        // With no external files dir, contentUri stays null and the method returns
                        // without starting the installer.
                        uri = contentUri;
                        if (uri == null) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The read grant is what lets the installer open this FileProvider Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        finish();
                        return;
                    }
                } else if (scheme.equals("file")) {
                    ViewApkTask viewApkTask = new ViewApkTask(uri, this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The task's hashCode doubles as the request code, and
                        // onRequestPermissionsResult compares it before running the task; below
                        // API 23 the permission is granted at install time, so the task runs at
                        // once.
                        this.pendingAction = viewApkTask;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, viewApkTask.hashCode());
                    } else {
                        viewApkTask.run();
                    }
                }
            }
        } catch (Throwable throwable) {
            // IOException from the copy escapes unchanged through sneakyThrow, which never
            // returns; the throw keyword only ends the path.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent still returns the first intent after this runs.
        super.onNewIntent(intent);
        Uri data;
        if (intent != null) {
            data = intent.getData();
        } else {
            data = null;
        }
        if (data != null) {
            installFromUri(data);
        } else {
            finish();
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
