/*
 * Unpacks an MRP file opened through an intent into a directory beside it, writes its parsed
 * header as config.json there, then shows one message for the outcome and closes. All of the work
 * runs inside onCreate before finish(), so the progress dialog shown first never waits on
 * anything.
 */
package net.dallevan.MrpEdit;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import app.files.FileUtils;
import app.http2.DeviceUtils;
import app.http2.SignatureCheckActivity;
import common.PathUtils;
import json.ConfigJsonWriter;
import mrp.MrpFileUtils;
import mrp.MrpReader;
import mrp.MrpUnpacker;

import net.dallevan.mrpstore.MainActivity;

public class UnMrpActivity extends SignatureCheckActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ProgressBar progressBar = new ProgressBar(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("解压中");
        builder.setView(progressBar);
        builder.setCancelable(false);
        builder.setNegativeButton("取消", (dialog, which) -> finish());
        builder.show();
        // s always holds the message for the check currently being tried; each check that passes
        // replaces it with the next one's message, so whichever check fails leaves its own text to
        // be shown.
        String s = "请先授予权限";
        if (MainActivity.hasStoragePermission(this)) {
            s = "文件打开失败";
            Uri intentUri = getIntent().getData();
            if (intentUri != null) {
                File mrpFile = FileUtils.getFileFromUri(this, intentUri);
                if (mrpFile != null) {
                    s = "暂不支持解压/Android/data目录下文件";
                    // Prefix comparison on absolute paths: any file under this app's own external
                    // files directory is rejected.
                    if (!mrpFile.getAbsolutePath().startsWith(getExternalFilesDir(null).getAbsolutePath())) {
                        s = "选择的文件不是MRP文件";
                        if (DeviceUtils.isMrpgFile(mrpFile)) {
                            String mrpDir = mrpFile.getParent();
                            assert mrpDir != null;
                            mrpDir = PathUtils.unpackDir(mrpDir, mrpFile.getName());
                            s = mrpDir;
                            new File(s).mkdirs();
                            // The trailing separator lets later concatenations such as s +
                            // "config.json" land inside the directory, e.g. ".../game" becomes
                            // ".../game/config.json".
                            if (!s.endsWith(File.separator)) {
                                s = s + File.separator;
                            }

                            new MrpUnpacker(mrpFile).unpackTo(s);
                            // The header is read by a separate reader after unpacking, then
                            // serialized to JSON next to the unpacked entries.
                            MrpFileUtils.MrpConfig config = new MrpReader(mrpFile.getPath()).load();
                            DeviceUtils.writeTextFile(s + "config.json", ConfigJsonWriter.toJson(config));
                            // The success message names only the last path component of the output
                            // directory.
                            s = "Mrp已解包到\n" + new File(s).getName();
                        }
                    }
                }
            }
            showNotice(s);
        } else {
            showNotice(s);
        }
        // Reached on every path, success or failure, so the activity never stays open after the
        // message.
        finish();
    }

    private void showNotice(String msg) {
        showMessage(msg);
    }
}
