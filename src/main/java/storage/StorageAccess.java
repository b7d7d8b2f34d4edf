package storage;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * The folder grant (storage access framework) for QQ's receive folder
 * Android/data/com.tencent.mobileqq/Tencent/QQfile_recv on the primary storage.
 */
public final class StorageAccess {
    public static final String TREE_URI = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv";

    /**
     * Opens the system folder picker at the QQ folder; the result comes to onActivityResult with
     * requestCode. Throws when the system has no picker.
     */
    public static void requestPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUriUsingTree(
                    Uri.parse(TREE_URI), "primary:Android/data/com.tencent.mobileqq/Tencent/QQfile_recv"));
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** True when a persisted read grant for the QQ folder is held. */
    public static boolean hasPermission(Activity activity) {
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isReadPermission() && TREE_URI.equals(permission.getUri().toString())) {
                return true;
            }
        }
        return false;
    }
}
