package app.http2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.main.MrpUtils;

/**
 * Opens the mythroad folder in the MT file manager (package bin.mt.plus). When that app is absent,
 * startActivity throws ActivityNotFoundException, so the toolbox tries the next file manager.
 */
public class MtPlusLauncher {

    public static void launchMtPlus(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("bin.mt.plus");
        intent.setDataAndType(Uri.fromFile(MrpUtils.getMythroadDir()), "resource/folder");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
