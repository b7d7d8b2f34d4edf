/*
 * A Runnable that copies the mythroad directory into a folder the user picked as a document tree,
 * logging each stage to the activity. If the picked folder is not itself named mythroad, in any
 * letter case, a mythroad child is found or created and used as the target instead. When the copy
 * returns, it posts to the UI thread to hide the progress bar and re-enable the copy button and
 * both checkboxes.
 */
package listeners;

import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import net.dallevan.mrpstore.Activity.CopyToSDCardActivity;
import app.main.MrpUtils;

public final class CopyDirTask implements Runnable {
    public final CopyToSDCardActivity activity;
    public final DocumentFile dir;

    public CopyDirTask(CopyToSDCardActivity activity, DocumentFile dir) {

        this.activity = activity;
        this.dir = dir;


    }

    @Override
    public final void run() {
        DocumentFile dir = this.dir;

        String name = dir.getName();
        this.activity.sendLog(("已选择目录：" + name));
        if (!name.toLowerCase().equals("mythroad")) {
            this.activity.sendLog("创建mythroad");
            dir = CopyToSDCardActivity.findOrCreateDir(dir, "mythroad");
        }

        this.activity.copyDirectory(MrpUtils.getMythroadDir(), dir);
        this.activity.sendLog("复制完成");
        // View changes must run on the UI thread, so the controls disabled during the copy are
        // restored there.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // GONE hides the bar without keeping its space.
                CopyDirTask.this.activity.progressBar.setVisibility(View.GONE);
                CopyDirTask.this.activity.copyButton.setEnabled(true);
                CopyDirTask.this.activity.overwriteCheckBox.setEnabled(true);
                CopyDirTask.this.activity.saveCheckBox.setEnabled(true);
            }
        });
    }
}
