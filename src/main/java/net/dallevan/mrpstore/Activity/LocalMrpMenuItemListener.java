package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MenuItem;

import androidx.appcompat.widget.u0_2;

import app.emulator.EmulatorLauncher;
import app.http2.ShareHelper;
import app.main.MrpUtils;
import app.mrp.MrpFileUtils;
import app.mrp.MrpLoader;
import app.util.ActivityUtils;

import java.io.File;

import listeners.DeleteLocalFileListener;

import net.dallevan.mrpView.MrpViewActivity;
import net.dallevan.mrpstore.R;

/**
 * Handles the popup ids 0, 1, 3 and 4 that LocalMrpMenuListener adds. Any other id falls through
 * and does nothing.
 */
public final class LocalMrpMenuItemListener implements u0_2.a_2 {

    public final LocalMrpMenuListener owner;

    public final File file;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                MrpViewActivity.showMrpDialog(owner.activity, file);
                return;
            case 1:
                String label;
                Bitmap icon;
                // If the config can't be read, the file name becomes the label and there is no
                // icon. A missing cache file or an undecodable icon falls back to the bundled
                // universal icon.
                try {
                    MrpFileUtils.MrpConfig mrpConfig = new MrpLoader(file.getPath()).readConfig();
                    label = mrpConfig.label;
                    File iconCache = MrpUtils.getIconCacheFile(owner.activity, mrpConfig.iconKey);
                    icon = iconCache != null ? BitmapFactory.decodeFile(iconCache.getAbsolutePath()) : null;
                } catch (Exception e) {
                    label = file.getName();
                    icon = null;
                }
                if (icon == null)
                    icon = BitmapFactory.decodeResource(owner.activity.getResources(), R.drawable.ic_mrp_universal_icon);
                String scrRatio = ActivityUtils.getScr(file.getAbsolutePath());
                EmulatorLauncher.showShortcutDialog(owner.activity, file, label, icon, scrRatio);
                return;
            case 3:
                // Stays null if the config read throws. The dialog then shows the file name
                // instead.
                String label5 = null;
                try {
                    label5 = new MrpLoader(file.getPath()).readConfig().label;
                } catch (Exception ignored) {
                }
                androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(owner.activity);
                builder.a.d = "删除";
                builder.a.f = "确定要删除 " + (label5 == null ? file.getName() : label5) + " 吗？";
                // The file is only deleted through DeleteLocalFileListener. The other choice is
                // given no listener.
                builder.c("确定", new DeleteLocalFileListener(LocalMrpMenuItemListener.this, file));
                builder.b("取消", null);
                builder.d();
                return;
            case 4:
                ShareHelper.showShareDialog(owner.activity, file.getAbsolutePath());
                return;
        }
    }

    public LocalMrpMenuItemListener(LocalMrpMenuListener localMrpMenuListener, File file) {
        this.owner = localMrpMenuListener;
        this.file = file;
    }


}
