/*
 * Keeps one pending Runnable for a storage permission request and, on the result, runs it when the
 * request code equals its hashCode and the first permission was granted; otherwise it shows a
 * toast and finishes.
 */
package app.installer;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;

import app.http2.SignatureCheckActivity;

@SuppressLint("Registered")
public class PermissionActivity extends SignatureCheckActivity {
    public Runnable pendingAction;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable action = this.pendingAction;
        if (!(action != null && action.hashCode() == requestCode)) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean empty = grantResults.length == 0;
        if (!empty && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Runnable current = this.pendingAction;
            if (current != null) {
                current.run();
                return;
            }
            return;
        }
        showToast("在低版本上需要存储权限才能正常使用");
        finish();
    }
}
