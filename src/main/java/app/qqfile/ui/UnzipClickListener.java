/*
 * Handles the unzip dialog's button: it picks the target folder under external storage, either
 * defaultName or the path typed in pathEdit, unzips the owner's file there and shows a success or
 * failure toast.
 */
package app.qqfile.ui;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.files.FileUtils;

public final class UnzipClickListener implements DialogInterface.OnClickListener {
    public final MenuActionListener owner;
    public final RadioButton defaultRadio;
    public final String defaultName;
    public final AppCompatEditText pathEdit;

    public UnzipClickListener(MenuActionListener owner, RadioButton defaultRadio, String defaultName, AppCompatEditText pathEdit) {
        this.owner = owner;
        this.defaultRadio = defaultRadio;
        this.defaultName = defaultName;
        this.pathEdit = pathEdit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File file;
        // Typed paths are taken relative to the storage root: "/games" and "games" both give
        // root/games, and empty text gives the root itself.
        boolean selectDefaultPath = defaultRadio.isChecked();
        if (selectDefaultPath)
            file = new File(Environment.getExternalStorageDirectory(), defaultName);
        else
            file = new File(Environment.getExternalStorageDirectory(), pathEdit.getText().toString());
        try {
            String zip = owner.file.getAbsolutePath();
            String outPath = file.getPath();
            FileUtils.unzip(new FileInputStream(zip), outPath);
            owner.activity.showToast("解压成功");
        } catch (IOException e) {
            e.printStackTrace();
            owner.activity.showToast("解压失败");
        }
    }
}
