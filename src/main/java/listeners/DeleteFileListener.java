/*
 * Confirms a delete from the download list. It first deletes the history record named fileName in
 * the download history directory, and when the checkbox is ticked it also deletes the downloaded
 * file at filePath. Both results go into one toast, and a local broadcast with action local_ref is
 * then sent whatever the outcome.
 */
package listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;

import app.main.MrpUtils;
import net.dallevan.mrpstore.Activity.DownActivity;

public final class DeleteFileListener implements DialogInterface.OnClickListener {
    public final DownActivity activity;
    public final String fileName;
    public final CheckBox checkBox;
    public final String filePath;

    public DeleteFileListener(DownActivity activity, String fileName, CheckBox checkBox, String filePath) {

        this.activity = activity;
        this.fileName = fileName;
        this.checkBox = checkBox;
        this.filePath = filePath;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean deleted = (new File(MrpUtils.getDownloadHistoryDir(this.activity), this.fileName)).delete();
        String result;

        if (deleted) {
            result = "已删除";
        } else {

            result = "删除失败";
        }

        String message = "记录" + result;

        // The checkbox is read when the button is clicked, so its state at that moment decides
        // whether the file is deleted too.
        if (this.checkBox.isChecked()) {

            deleted = new File(this.filePath).delete();

            if (!deleted) {

                result = "删除失败";
            } else {
                result = "已删除";
            }
            // With the box ticked and only the file delete failing, the message shows the record
            // result, then on a new line the file failure text.
            message = message + "\n文件" + result;
        }

        Toast toast = Toast.makeText(this.activity, message, Toast.LENGTH_LONG);
        toast.show();
        Intent intent = new Intent("local_ref");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
    }
}
