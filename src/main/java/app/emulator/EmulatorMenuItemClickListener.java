/*
 * Carries out the long-press menu actions of the emulator chooser for one entry: storing or
 * clearing the default emulator, opening the app's system settings, copying its identifiers to the
 * clipboard, and hiding it. The default and the hidden list are the same data EmulatorLauncher
 * reads when it builds the chooser, so those changes apply the next time it opens. Hiding also
 * edits the open list directly.
 */
package app.emulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.hiddenapps.HiddenAppStore;
import app.http2.DeviceUtils;

import net.dallevan.mrpstore.R;

public final class EmulatorMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final EmulatorLauncher.EmulatorDialogMenuHandler handler;
    public final AppEntry entry;

    public EmulatorMenuItemClickListener(EmulatorLauncher.EmulatorDialogMenuHandler handler, AppEntry entry) {
        this.handler = handler;
        this.entry = entry;
    }

    @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.emu_dialog_popup_dialog_set_default: {
                SharedPreferences.Editor sp = handler.preferences.edit();
                // For this app's own entries the label is stored instead of the activity name,
                // because both built-in entries share one activity name and differ only by label.
                sp.putString("DefaultPackage", entry.packageName);
                sp.putString("DefaultActivity", entry.packageName
                        .equals(handler.activity.getPackageName()) ? entry.label : entry.activityName);
                sp.apply();
                String msg = "已设置模拟器：" + entry.label + "\n长按运行可以显示所有模拟器";
                Toast.makeText(handler.activity, msg, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.emu_dialog_popup_dialog_clean_default: {
                SharedPreferences.Editor sp = handler.preferences.edit();
                // Empty strings mean no default, since the launcher checks isEmpty before using
                // them.
                sp.putString("DefaultPackage", "");
                sp.putString("DefaultActivity", "");
                sp.apply();
                break;
            }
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
            case R.id.emu_dialog_popup_dialog_hide_app: {
                Activity activity = handler.activity;
                // The whole stored array is read, the new entry appended and the full array
                // written back as JSON, so earlier hidden entries are kept; hiding the same entry
                // twice adds a second record.
                JSONArray hiddenApps = HiddenAppStore.hiddenApps(activity);
                JSONObject hiddenApp = new JSONObject();
                hiddenApp.put("name", entry.label);
                hiddenApp.put("packageName", entry.packageName);
                hiddenApp.put("activityName", entry.activityName);
                hiddenApps.add(hiddenApp);
                DeviceUtils.writeTextFile(HiddenAppStore.hiddenAppsFile(activity).getAbsolutePath(), hiddenApps.toJSONString());
                Toast.makeText(handler.activity, "已隐藏：" + entry.label, Toast.LENGTH_LONG).show();
                // AppEntry has no equals, so this removes by identity; notifyDataSetChanged() is called only after
                // the removal.
                handler.entries.remove(entry);
                handler.adapter.notifyDataSetChanged();
                break;
            }
        }
        // Returns true for every item, so the click counts as handled even for ids not listed
        // above.
        return true;
    }
}
