/*
 * Handles the long-press menu in the shortcut chooser, where only two actions do anything: opening
 * the entry's system app settings, and copying its package, activity name and label to the
 * clipboard with a toast. Every other menu id falls through the switch and is still reported as
 * handled.
 */
package app.emulator;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.http2.DeviceUtils;

import net.dallevan.mrpstore.R;

public final class ShortcutMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final EmulatorLauncher.ShortcutDialogMenuHandler handler;
    public final AppEntry entry;

    public ShortcutMenuItemClickListener(EmulatorLauncher.ShortcutDialogMenuHandler handler, AppEntry entry) {
        this.handler = handler;
        this.entry = entry;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.emu_dialog_popup_dialog_app_info: {
                DeviceUtils.openAppSettings(handler.activity, entry.packageName);
                break;
            }
            case R.id.emu_dialog_popup_dialog_copy_app_info: {
                String copy = "包名：" + entry.packageName + "\n类名：" +
                        entry.activityName + "\n名称：" + entry.label;
                DeviceUtils.copyToClipboard(handler.activity, copy);
                Toast.makeText(handler.activity, "已复制到剪切板", Toast.LENGTH_LONG).show();
                break;
            }
        }
        // Returning true marks the click as handled.
        return true;
    }
}
