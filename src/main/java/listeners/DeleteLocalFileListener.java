/*
 * Deletes a local file once the user confirms. Only when the delete succeeds is the file removed
 * from the adapter list of the activity reached through the owning menu listener, and the view
 * refreshed. A toast reports the result either way.
 */
package listeners;

import android.content.DialogInterface;

import java.io.File;

import net.dallevan.mrpstore.Activity.LocalMrpMenuItemListener;

public final class DeleteLocalFileListener implements DialogInterface.OnClickListener {
    public final LocalMrpMenuItemListener owner;
    public final File file;

    public DeleteLocalFileListener(LocalMrpMenuItemListener owner, File file) {

        this.owner = owner;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean deleted = file.delete();

        if (deleted) {
            owner.owner.activity.showToast("删除成功");
            owner.owner.activity.adapter.files.remove(file);
            owner.owner.activity.adapter.notifyDataSetChanged();
        } else {
            owner.owner.activity.showToast("删除失败");
        }
    }
}
