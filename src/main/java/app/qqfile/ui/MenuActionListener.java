/*
 * Handles a pick from a file row's popup menu for the file and display name it was built with.
 * Both run items open EmulatorLauncher's emulator dialog with a screen size taken from the file's
 * path. The unzip item builds a dialog with two radio choices and a path field, and the OK
 * button's listener does the work. The copy item copies at once into the save folder and reports
 * the result by toast.
 */
package app.qqfile.ui;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;

import app.emulator.EmulatorLauncher;
import app.files.FileUtils;
import app.utils.ActivityUtils;
import net.dallevan.QQfile.QQfileActivity;
import net.dallevan.mrpstore.R;

/**
 * Runs the action picked in a row's popup: run (stored default emulator allowed), choose the
 * emulator, unzip, or copy to the save folder under external storage.
 */
public final class MenuActionListener implements PopupMenu.OnMenuItemClickListener {
    public final QQfileActivity activity;
    public final File file;
    public final String displayName;

    public MenuActionListener(QQfileActivity activity, File file, String displayName) {
        this.activity = activity;
        this.file = file;
        this.displayName = displayName;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.qq_file_menu_run:
                // getScr yields a size such as "240x320" only for paths under a MrpStore<WxH>
                // folder; elsewhere null is passed.
                EmulatorLauncher.showEmulatorDialog(activity, file, displayName, true, ActivityUtils.getScr(file.getAbsolutePath()));
                break;
            case R.id.qq_file_menu_choose_run:
                // Differs from the run case only in the false flag.
                EmulatorLauncher.showEmulatorDialog(activity, file, displayName, false, ActivityUtils.getScr(file.getAbsolutePath()));
                break;
            // Cutting the last four characters expects a name ending in ".zip": "game.zip" gives
            // "game"; a name shorter than four characters makes substring throw.
            case R.id.qq_file_menu_zip_file: {
                // The default folder is the zip's name without ".zip"; the other choice takes the
                // typed path. Both are under external storage (UnzipClickListener).
                String defaultName = displayName.substring(0, displayName.length() - 4);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // setPadding takes raw pixels: 40 left and right, 20 on top, none below.
                layout.setPadding(40, 20, 40, 0);
                RadioGroup group = new RadioGroup(activity);
                RadioButton defaultRadio = new RadioButton(activity);
                defaultRadio.setText("解压到 " + defaultName);
                RadioButton customRadio = new RadioButton(activity);
                customRadio.setText("解压到指定目录");
                group.addView(defaultRadio);
                group.addView(customRadio);
                // Checked once inside the group, so that picking the other choice unchecks it.
                defaultRadio.setChecked(true);
                AppCompatEditText pathEdit = new AppCompatEditText(activity, null);
                pathEdit.setHint("目录（相对存储根目录）");
                layout.addView(group);
                layout.addView(pathEdit);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("解压 " + displayName);
                builder.setView(layout);
                // The views are handed over rather than their values, since the choice and the
                // typed path are only known once OK is tapped.
                builder.setPositiveButton("确定", new UnzipClickListener(this, defaultRadio, defaultName, pathEdit));
                // A null listener makes Cancel simply dismiss the dialog.
                builder.setNegativeButton("取消", null);
                builder.show();
                break;
            }
            case R.id.qq_file_menu_copy: {
                // The folder comes from the "QQ_SAVE_PATH" preference, "mythroad" when unset,
                // under external storage, e.g. <storage>/mythroad/<displayName>.
                String savePath = activity.preferences.getString("QQ_SAVE_PATH", "mythroad");
                File target = new File(new File(Environment.getExternalStorageDirectory(), savePath), displayName);
                FileUtils.copyFile(file.getAbsolutePath(), target.getPath());
                // Success is judged only by whether the target exists after the copy.
                activity.showToast(target.exists() ? "已复制到 " + target.getPath() : "复制失败");
                break;
            }
        }
        // Returning true for every item, matched above or not, marks the click as consumed.
        return true;
    }
}
