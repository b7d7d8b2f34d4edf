package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import app.emulator.EmulatorLauncher;
import app.http2.ShareHelper;
import app.main.MrpUtils;
import app.utils.ActivityUtils;
import mrp.MrpFileUtils;
import mrp.MrpReader;

import java.io.File;

import listeners.DeleteLocalFileListener;

import net.dallevan.mrpView.MrpViewActivity;
import net.dallevan.mrpstore.R;

/**
 * Handles the popup ids 0, 1, 3 and 4 that LocalMrpMenuListener adds. Any other id falls through
 * and does nothing.
 */
public final class LocalMrpMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final LocalMrpMenuListener owner;

    public final File file;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                MrpViewActivity.showMrpDialog(owner.activity, file);
                return true;
            case 1:
                String label;
                Bitmap icon;
                // If the config can't be read, the file name becomes the label and there is no
                // icon. A missing cache file or an undecodable icon falls back to the bundled
                // universal icon.
                try {
                    MrpFileUtils.MrpConfig mrpConfig = new MrpReader(file.getPath()).load();
                    label = mrpConfig.displayName;
                    File iconCache = MrpUtils.getIconCacheFile(owner.activity, mrpConfig.appId);
                    icon = iconCache != null ? BitmapFactory.decodeFile(iconCache.getAbsolutePath()) : null;
                } catch (Exception e) {
                    label = file.getName();
                    icon = null;
                }
                if (icon == null)
                    icon = BitmapFactory.decodeResource(owner.activity.getResources(), R.drawable.ic_mrp_universal_icon);
                String scrRatio = ActivityUtils.getScr(file.getAbsolutePath());
                EmulatorLauncher.showShortcutDialog(owner.activity, file, label, icon, scrRatio);
                return true;
            case 3:
                // Stays null if the config read throws. The dialog then shows the file name
                // instead.
                String displayName = null;
                try {
                    displayName = new MrpReader(file.getPath()).load().displayName;
                } catch (Exception ignored) {
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                builder.setTitle("删除");
                builder.setMessage("确定要删除 " + (displayName == null ? file.getName() : displayName) + " 吗？");
                // The file is only deleted through DeleteLocalFileListener. The other choice is
                // given no listener.
                builder.setPositiveButton("确定", new DeleteLocalFileListener(LocalMrpMenuItemListener.this, file));
                builder.setNegativeButton("取消", null);
                builder.show();
                return true;
            case 4:
                ShareHelper.showShareDialog(owner.activity, file.getAbsolutePath());
                return true;
        }
        return true;
    }

    public LocalMrpMenuItemListener(LocalMrpMenuListener localMrpMenuListener, File file) {
        this.owner = localMrpMenuListener;
        this.file = file;
    }


}
