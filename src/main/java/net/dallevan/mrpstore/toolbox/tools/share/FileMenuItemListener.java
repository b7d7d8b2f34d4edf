/*
 * Carries out the popup action chosen for one shared file. The URL is the address text shown in
 * the activity plus the escaped file name. Ids 0 to 2 show that URL as a QR dialog, copy it, or
 * open it in a browser. Ids 3 and 4 drop the entry from sharedFiles, and 4 also deletes the file
 * on disk; both then refresh the list, switch to the empty view when nothing is left, and call
 * registerRoutes. Id 5 asks the system picker where to save a copy.
 */
package net.dallevan.mrpstore.toolbox.tools.share;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import app.http2.DeviceUtils;

import java.io.File;

public final class FileMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final ShareFileActivity.FileClickHandler owner;
    public final File file;
    public final int position;

    public FileMenuItemListener(ShareFileActivity.FileClickHandler owner, File file, int position) {
        this.owner = owner;
        this.file = file;
        this.position = position;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The name is escaped: ShareServer decodes the path ("50%off.txt" is sent as "50%25off.txt").
        String url = owner.activity.ipText.getText().toString() + "/" + Uri.encode(file.getName());
        switch (menuItem.getItemId()) {
            // 分享
            case 0:
                ShareFileActivity.showQrDialog(owner.activity, url);
                break;
            // 复制url
            case 1:
                DeviceUtils.copyToClipboard(owner.activity, url);
                owner.activity.showToast("已复制到剪贴板");
                break;
            case 2:
                // Hands the URL to whatever app handles ACTION_VIEW for it; startActivity throws
                // ActivityNotFoundException if there is none.
                owner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            // 移除
            case 3:
                // Removes by the index captured when the menu opened, so that index must still
                // point at this file.
                owner.activity.sharedFiles.remove(position);
                owner.activity.fileAdapter.notifyDataSetChanged();
                if (owner.activity.sharedFiles.size() == 0) {
                    owner.activity.emptyLayout.setVisibility(View.VISIBLE);
                    owner.activity.fileRecycler.setVisibility(View.GONE);
                }
                // Runs after the list has been updated, so it sees the shortened list.
                owner.activity.registerRoutes();
                break;
            // 删除
            case 4:
                // The result of delete is not checked, so the entry is dropped from the list even
                // if the file stays on disk.
                file.delete();
                owner.activity.sharedFiles.remove(position);
                owner.activity.fileAdapter.notifyDataSetChanged();
                if (owner.activity.sharedFiles.size() == 0) {
                    owner.activity.emptyLayout.setVisibility(View.VISIBLE);
                    owner.activity.fileRecycler.setVisibility(View.GONE);
                }
                owner.activity.registerRoutes();
                break;
            // 保存到文件
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The request code is the position offset by 100; for example, position 2
                    // gives 102.
                    int requestCode = position + 100;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    // 文件浏览器可以打开的文件类型
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    Uri uri;
                    // From Nougat a file Uri cannot be handed to other apps, so a content Uri
                    // comes from the FileProvider whose authority is the package name plus
                    // ".FileProvider".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(owner.activity, owner.activity.getPackageName() + ".FileProvider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setType(owner.activity.getContentResolver().getType(uri));
                    // The resolver gives no type for a file Uri, and the picker needs one.
                    if (intent.getType() == null) {
                        intent.setType("application/octet-stream");
                    }
                    // Offers the file's own name as the default name in the picker.
                    intent.putExtra(Intent.EXTRA_TITLE, file.getName());
                    owner.activity.startActivityForResult(intent, requestCode);
                }
                break;
        }
        // Returning true marks the click as handled, also for ids that no case matches.
        return true;
    }
}
