/*
 * Shares one app. If neither the staging file nor the renamed target exists, it shows a toast and
 * shares the label plus a web link. Otherwise it shares the absolute path of the file on disk.
 */
package app.main;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.http2.ShareHelper;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.JsonData;

public final class ShareClickListener implements View.OnClickListener {
    public final File stagingFile,targetFile;
    public final Activity context;
    public final JsonData appData;

    public ShareClickListener(File stagingFile,File targetFile, SignatureCheckActivity context, JsonData appData) {
        this.stagingFile = stagingFile;
        this.targetFile=targetFile;
        this.context = context;
        this.appData = appData;
    }

    @Override
    public final void onClick(View v) {
        String shareStr;
        if (!(stagingFile.exists()||targetFile.exists())) {
            Toast.makeText(context, "未下载文件，将分享链接", Toast.LENGTH_LONG).show();
            // The link ends with the staging file name minus its extension, so "game.mrp" becomes
            // "game".
            shareStr=appData.getLabel()+"\nhttp://share.example/mrp/"+stagingFile.getName().substring(0,(stagingFile.getName().lastIndexOf(".")));
        } else {
            // When both files exist, the renamed target is preferred.
            File sharedFile=targetFile.exists()?targetFile:stagingFile;
            shareStr=sharedFile.getAbsolutePath();
        }
        ShareHelper.showShareDialog(context, shareStr);
    }
}
