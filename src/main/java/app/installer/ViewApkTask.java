package app.installer;

import android.content.Intent;
import android.net.Uri;

import j5.i_2;

import q5.e_2;

/**
 * Deferred action that opens the stored URI in the package installer and finishes the activity. It
 * runs directly, or after the storage permission is granted.
 */
public final class ViewApkTask extends e_2 implements p5.a_2 {
    public final Uri uri;
    public final InstallActivity activity;

    @Override
    public final Object a() {
        InstallActivity activity = this.activity;
        Uri uri = this.uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(268435456);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        activity.finish();
        return i_2.a;
    }

    public ViewApkTask(Uri uri, InstallActivity installActivity) {
        super(0);
        this.uri = uri;
        this.activity = installActivity;
    }
}
