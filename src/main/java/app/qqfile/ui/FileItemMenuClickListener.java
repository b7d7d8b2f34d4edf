/*
 * Opens a popup menu for the tapped file card, showing only the actions that fit the file's
 * extension, and passes the choice to a MenuActionListener for that file.
 */
package app.qqfile.ui;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;

import java.io.File;

import net.dallevan.QQfile.QQfileActivity;
import net.dallevan.mrpstore.R;

public final class FileItemMenuClickListener implements View.OnClickListener {
    public final FileListAdapter adapter;
    public final FileListAdapter.FileViewHolder holder;

    public FileItemMenuClickListener(FileListAdapter adapter, FileListAdapter.FileViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Read at click time so a recycled holder acts on the file it currently shows.
        int pos = holder.getAdapterPosition();
        FileClickOwner listener = adapter.listener;
        CardView cardView = holder.itemView;
        // The adapter's listener must be a LoadFileListTask.ItemClickListener, or this cast
        // throws.
        QQfileActivity activity = ((LoadFileListTask.ItemClickListener) listener).getActivity();
        File f = activity.adapter.files.get(pos);
        String displayName = f.getName();
        PopupMenu popupMenu = new PopupMenu(activity, cardView);
        popupMenu.getMenuInflater().inflate(R.menu.qq_file_mrp_popup_menu, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        // With no dot, lastIndexOf gives -1 and the whole lower-cased name is used.
        String extension = displayName.substring(displayName.lastIndexOf(".") + 1).toLowerCase();
        // Run is shown for .mrp files, and choose-run only when a DefaultPackage preference is
        // non-empty; .zip files get the unzip item instead.
        if (extension.equals("mrp")) {
            menu.findItem(R.id.qq_file_menu_run).setVisible(true);
            String defaultPackage = activity.preferences.getString("DefaultPackage", "");
            if (!defaultPackage.isEmpty()) {
                menu.findItem(R.id.qq_file_menu_choose_run).setVisible(true);
            }
        }
        else if (extension.equals("zip")) {
            menu.findItem(R.id.qq_file_menu_zip_file).setVisible(true);
        }
        String savePath = activity.preferences.getString("QQ_SAVE_PATH", "mythroad");
        // The copy item names the target folder, mythroad when QQ_SAVE_PATH is unset.
        menu.findItem(R.id.qq_file_menu_copy).setTitle("复制到 " + savePath);
        MenuActionListener actionListener = new MenuActionListener(activity, f, displayName);
        popupMenu.setOnMenuItemClickListener(actionListener);
        popupMenu.show();
    }
}
