package app.installer;

import android.annotation.SuppressLint;

import app.http2.SignatureCheckActivity;

import j5.i_2;

import q5.d;

@SuppressLint("Registered")
public class PermissionActivity extends SignatureCheckActivity {
    public p5.a_2<i_2> pendingAction;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        d.e(permissions, "permissions");
        d.e(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        p5.a_2<i_2> action = this.pendingAction;
        // Results whose request code differs from the pending action's hashCode are ignored, so
        // other permission requests never run it.
        if (!(action != null && action.hashCode() == requestCode)) {
            return;
        }
        boolean empty = grantResults.length == 0;
        // An empty result array counts as a denial. A denial shows a message and closes the
        // activity.
        if (!empty && grantResults[0] == 0) {
            p5.a_2<i_2> current = this.pendingAction;
            if (current != null) {
                current.a();
                return;
            }
            return;
        }
        showToast("在低版本上需要存储权限才能正常使用");
        finish();
    }
}
