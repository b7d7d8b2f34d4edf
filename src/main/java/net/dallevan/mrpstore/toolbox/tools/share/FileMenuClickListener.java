/*
 * Opens a popup menu of actions for the tapped file row. The file is found by the holder's current
 * adapter position in the activity's sharedFiles list, which is reached through the adapter's
 * clickListener. Items get ids 0 to 5, and FileMenuItemListener switches on those ids. Files under
 * the app's shareFolderUpload directory can be deleted or saved; any other file can only be
 * removed from the list.
 */
package net.dallevan.mrpstore.toolbox.tools.share;

import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.io.File;

public final class FileMenuClickListener implements View.OnClickListener {
    public final FileListAdapter adapter;
    public final FileListAdapter.FileViewHolder holder;

    public FileMenuClickListener(FileListAdapter adapter, FileListAdapter.FileViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // The position is read at click time, not bind time, so it still matches the list after
        // earlier removals.
        int position = holder.getAdapterPosition();
        FileListAdapter.FileItemClickListener listener = adapter.clickListener;
        File file = ((ShareFileActivity.FileClickHandler) listener).activity.sharedFiles.get(position);
        PopupMenu menu = new PopupMenu(((ShareFileActivity.FileClickHandler) listener).activity, view);
        menu.getMenu().add(0, 0, 0, "分享");
        menu.getMenu().add(0, 1, 1, "复制url");
        menu.getMenu().add(0, 2, 2, "在浏览器打开");
        File dir = ((ShareFileActivity.FileClickHandler) listener).activity.getExternalFilesDir("shareFolderUpload");
        // Copies uploaded into the app's own folder get delete and save, while outside files only
        // get remove.
        if (file.getAbsolutePath().startsWith(dir.getAbsolutePath())) {
            menu.getMenu().add(0, 4, 4, "删除");
            // Saving uses ACTION_CREATE_DOCUMENT, which exists from KitKat on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                menu.getMenu().add(0, 5, 5, "保存到文件");
        } else {
            menu.getMenu().add(0, 3, 3, "移除");
        }
        menu.setOnMenuItemClickListener(new FileMenuItemListener((ShareFileActivity.FileClickHandler) listener, file, position));
        menu.show();
    }
}
