package app.main;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.http2.ShareHelper;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.JsonData;

public final class ShareClickListener implements View.OnClickListener {
    public final File file,l;
    public final Activity context;
    public final JsonData appData;

    public ShareClickListener(File file,File l, SignatureCheckActivity context, JsonData appData) {
        this.file = file;
        this.l=l;
        this.context = context;
        this.appData = appData;
    }

    @Override
    public final void onClick(View v) {
        String shareStr;
        if (!(file.exists()||l.exists())) {
            Toast.makeText(context, "未下载文件，将分享链接", Toast.LENGTH_LONG).show();
            shareStr=appData.getLabel()+"\nhttp://share.example/mrp/"+file.getName().substring(0,(file.getName().lastIndexOf(".")));
        } else {
            File file2=l.exists()?l:file;
            shareStr=file2.getAbsolutePath();
        }
        ShareHelper.showShareDialog(context, shareStr);
    }
}
