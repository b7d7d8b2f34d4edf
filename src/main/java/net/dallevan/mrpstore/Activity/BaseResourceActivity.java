/*
 * Copies the emulator's bundled base files out of the APK assets into the mythroad directory and
 * its sibling system directory, then closes itself. onCreate shows a non-cancelable progress
 * dialog, registers a local receiver and calls prepareResources. prepareResources either starts a
 * worker thread for the copies or asks for storage permission; the permission callbacks call it
 * again once access is granted. During the copy, copyAssetTree broadcasts each asset path it
 * writes, and the receiver shows that path in the dialog. After the last copy, the worker posts a
 * toast and finish to the UI thread.
 */
package net.dallevan.mrpstore.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.http2.SignatureCheckActivity;
import app.main.MrpUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import net.dallevan.mrpstore.MainActivity;

public class BaseResourceActivity extends SignatureCheckActivity {
    /**
     * Receives the per-file broadcasts from copyAssetTree; registered in onCreate and unregistered
     * in onDestroy.
     */
    public BaseResourceActivity.ProgressMessageReceiver messageReceiver;

    /**
     * Created and shown in onCreate before prepareResources first runs, so prepareResources and
     * the receiver can set its message from then on; dismissed in onDestroy.
     */
    public ProgressDialog progressDialog;

    // 复制 mythroad 目录下的资源
    public static void copyMythroadFile(BaseResourceActivity context, String sourcePath, String destinationPath) {
        File targetDir = MrpUtils.getMythroadDir();
        String destinationDir = targetDir.getPath();

        // Maps a name under the bundled asset folder onto the same name under mythroad, e.g.
        // "plugins" is read from asset "vmrp/fs/mythroad/plugins" and copied to
        // "<mythroad>/plugins", folders with everything below them.
        String fullSourcePath = "vmrp/fs/mythroad/" + sourcePath;
        String fullDestinationPath = destinationDir + File.separator + destinationPath;

        copyAssetTree(context, fullSourcePath, fullDestinationPath);
    }

    // 将字体文件复制到 mythroad 的 fonts 目录
    public static void copyFontFile(BaseResourceActivity context, String fontFileName) {
        // Font assets are read from the bundled system folder but written into a fonts folder
        // inside mythroad, e.g. "gb16.uc2" goes to "<mythroad>/fonts/gb16.uc2".
        String sourcePath = "vmrp/fs/mythroad/system/" + fontFileName;
        File targetDir = MrpUtils.getMythroadDir();
        String destinationPath = targetDir.getPath() + File.separator + "fonts" + File.separator + fontFileName;
        copyAssetTree(context, sourcePath, destinationPath);
    }

    // 将 .uc2 文件复制到 mythroad 同级的 system 目录
    public static void copySystemFile(BaseResourceActivity context, String fontFileName) {
        String sourcePath = "vmrp/fs/mythroad/system/" + fontFileName;
        // getParent puts the target beside mythroad, not inside it: with mythroad at
        // /sdcard/mythroad, "gb12.uc2" lands in /sdcard/system/gb12.uc2.
        String parentDir = MrpUtils.getMythroadDir().getParent();
        String destinationPath = parentDir + File.separator + "system" + File.separator + fontFileName;
        copyAssetTree(context, sourcePath, destinationPath);
    }


    /**
     * Recursive copy: an asset path whose listing is empty is treated as a single file and
     * streamed to destinationPath, otherwise each child is copied under destinationPath with the
     * same name. Any exception is printed and swallowed inside the call that hit it, so a failing
     * file does not stop its siblings and the caller never sees an error.
     */
    public static void copyAssetTree(Activity activity, String sourcePath, String destinationPath) {
        try {
            String[] pathList = activity.getResources().getAssets().list(sourcePath);

            if (pathList.length <= 0) {
                // Announced before the copy starts so the progress dialog names the file currently
                // being written.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(
                        new Intent("ActionLocalDialog").putExtra("ActionLocalDialog", sourcePath)
                );
                File file = new File(destinationPath);
                // Missing parent folders are created first, otherwise opening the output fails for
                // a nested target such as fonts/gb16.uc2.
                file.getParentFile().mkdirs();
                InputStream is = activity.getResources().getAssets().open(sourcePath);
                FileOutputStream fos = new FileOutputStream(new File(destinationPath));
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                // Copies in 1 KB chunks until read returns -1 at end of stream; FileOutputStream
                // without append replaces any existing target content.
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                fos.close();
                is.close();
            } else {
                for (String path : pathList) {
                    String assetPath;
                    // Joins parent and child asset paths without a doubled or leading slash, e.g.
                    // "vmrp/fs/mythroad/system" plus "gb12.uc2" gives
                    // "vmrp/fs/mythroad/system/gb12.uc2", while an empty root gives just
                    // "gb12.uc2".
                    if (sourcePath == null || "".equals(sourcePath) || "/".equals(sourcePath)) {
                        assetPath = path;
                    } else {
                        if (sourcePath.endsWith("/")) {
                            assetPath = sourcePath + path;
                        } else {
                            assetPath = sourcePath + "/" + path;
                        }
                    }
                    copyAssetTree(activity, assetPath, destinationPath + "/" + path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1010 is the one prepareResources passes to requestStoragePermission; here
        // access is re-checked with isExternalStorageManager, and prepareResources restarts only
        // if it is granted, else a toast is shown and the activity closes.
        if (requestCode == 1010) {
            if (Environment.isExternalStorageManager()) {
                prepareResources();
            } else {
                Toast.makeText(this, "缺少必要权限", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status-bar flag exists only from KitKat on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("准备中");
        // Not cancelable, so the dialog stays up until the activity finishes, either after the
        // copy or on denied permission.
        progressDialog.setCancelable(false);
        progressDialog.show();
        messageReceiver = new ProgressMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ActionLocalDialog");
        // Registered before prepareResources so the first broadcast from the copy thread is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);
        prepareResources();
    }

    @Override
    public final void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1010) {
            // An empty grantResults array counts as a denial, the same as an explicit refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prepareResources();
            } else {
                Toast.makeText(this, "缺少必要权限", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    public final void prepareResources() {
        progressDialog.setMessage("检查权限");
        if (MainActivity.hasStoragePermission(this)) {
            progressDialog.setMessage("开始释放基础资源");
            // Copies run off the UI thread; progress reaches the dialog through
            // LocalBroadcastManager, which delivers to receivers on the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 复制基础文件
                    copyMythroadFile(BaseResourceActivity.this, "plugins", "plugins");
                    copyMythroadFile(BaseResourceActivity.this, "system", "system");

                    // 处理字体文件
                    copyFontFile(BaseResourceActivity.this, "gb16.uc2");
                    copyFontFile(BaseResourceActivity.this, "gb12.uc2");
                    copyFontFile(BaseResourceActivity.this, "gb12v2.uc2");

                    // 处理 system 文件夹中的 .uc2 文件
                    copySystemFile(BaseResourceActivity.this, "gb16.uc2");
                    copySystemFile(BaseResourceActivity.this, "gb12.uc2");
                    copySystemFile(BaseResourceActivity.this, "gb12v2.uc2");

                    // 处理其他特定文件
                    copyMythroadFile(BaseResourceActivity.this, "ydqtwo.mrp", "ydqtwo.mrp");

                    // finish has to run on the UI thread, and it is posted only after every copy
                    // above has returned, so the toast reports the whole sequence.
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(BaseResourceActivity.this, "基础资源已释放", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }
                    );
                }
            });
            thread.start();
        } else {
            // When permission is missing the request is made and this method is re-entered from
            // one of the two result callbacks with code 1010.
            progressDialog.setMessage("申请权限");
            MainActivity.requestStoragePermission(this, 1010);
        }
    }

    public final class ProgressMessageReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("ActionLocalDialog");

            // Strips the 8-character "vmrp/fs/" prefix for display, e.g.
            // "vmrp/fs/mythroad/system/gb12.uc2" shows as "mythroad/system/gb12.uc2".
            if (path.startsWith("vmrp/fs/")) {
                path = path.substring(8);
            }
            progressDialog.setMessage(path);
        }
    }
}
