/*
 * Handles taps in a file-picker dialog whose list shows the activity's fileEntries. An entry
 * containing either marker string navigates: the back entry moves currentDir to its parent, and
 * any other marked entry descends into the named subfolder. The list, adapter and dialog title are
 * then rebuilt in place and the dialog stays open. Any other entry closes the dialog and passes
 * the file to addSharedFile.
 */
package app.share;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import net.dallevan.mrpstore.toolbox.tools.share.ShareFileActivity;

public final class ShareFileItemClickListener implements AdapterView.OnItemClickListener {
    public final ShareFileActivity activity;
    public final AlertDialog dialog;
    public final ListView listView;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes fileEntries directly, so the array must be the one the current adapter
        // displays.
        String item = activity.fileEntries[position];
        if (item.contains("\ud83d\udcc1") || item.contains("\ud83d\udd19")) {
            if (item.equals("\ud83d\udd19..")) {
                activity.currentDir = activity.currentDir.getParentFile();
            } else {
                // substring(2) drops the two-character marker prefix that every entry carries
                // before its name.
                activity.currentDir = new File(activity.currentDir, item.substring(2));
            }
            activity.fileEntries = ShareFileActivity.listFileEntries(activity.currentDir);
            // A fresh adapter is built because fileEntries is replaced by a new array, not changed
            // in place.
            activity.pickerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, activity.fileEntries);
            dialog.setTitle(activity.currentDir.getName());
            listView.setAdapter(activity.pickerAdapter);
            return;
        }
        // Plain files carry the same two-character prefix, stripped here before the name is
        // resolved against currentDir.
        String fileName = item.substring(2);
        dialog.dismiss();
        activity.showMessage("选择的文件：" + fileName);
        activity.addSharedFile(new File(activity.currentDir, fileName));
    }

    public ShareFileItemClickListener(ShareFileActivity activity, AlertDialog dialog, ListView listView) {
        this.activity = activity;
        this.dialog = dialog;
        this.listView = listView;
    }
}
