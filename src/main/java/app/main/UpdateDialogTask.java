/*
 * Shows the software-update dialog built from the message an UpdateCheckCallback produced. The
 * positive button checks storage permission first, then either downloads the new APK or sends the
 * user to grant install permission. The "DownloadManager" preference, falling back to
 * MrpUtils.downloadMode, chooses the download path. Mode 0 uses SystemDownloader into the public
 * Downloads folder and installs from the returned URI. Any other value uses DownloadManager2 into
 * Downloads/MrpStore, installs the file when the download completes, and reruns the update check
 * after an error.
 */
package app.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import app.downloader.DownloadManager2;
import app.http2.SystemDownloader;
import callback.DownloadListener;
import net.dallevan.mrpstore.MainActivity;

public final class UpdateDialogTask implements Runnable {
    public final UpdateCheckCallback parent;
    public final String message;
    public final boolean canDownload;
    public final String downloadUrl;

    public UpdateDialogTask(UpdateCheckCallback parent, String message, boolean canDownload, String downloadUrl) {
        this.parent = parent;
        this.message = message;
        this.canDownload = canDownload;
        this.downloadUrl = downloadUrl;
    }
    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent.owner.activity);
        builder.setTitle("软件更新");
        // The permission note is added only when install permission is missing, and the button
        // then reads "授权" (grant) in place of "下载" (download).
        String permissionNote = !canDownload ? "\n\n当前无应用安装权限，请先授权" : "";
        builder.setMessage(this.message + permissionNote);

        builder.setPositiveButton(!this.canDownload ? "授权":"下载", (dialog, which) -> {
            // Storage permission is checked before install permission; without it the user is
            // asked for storage access and nothing downloads.
            if (MainActivity.hasStoragePermission(parent.owner.activity)) {
                if (this.canDownload) {
                    MainActivity context = parent.owner.activity;
                    if(context.preferences.getInt("DownloadManager",MrpUtils.downloadMode)==0){
                        // The APK name is the URL's last path segment, so ".../app-release.apk"
                        // gives "app-release.apk".
                        String apkName = this.downloadUrl.substring(downloadUrl.lastIndexOf("/")+1);
                        Toast.makeText(parent.owner.activity, "开始下载", Toast.LENGTH_LONG).show();
                        SystemDownloader downloader = new SystemDownloader();
                        downloader.context = parent.owner.activity;
                        downloader.url = this.downloadUrl;
                        downloader.fileName = apkName;
                        downloader.path = Environment.DIRECTORY_DOWNLOADS;
                        // The system downloader hands back the URI of the finished file, and
                        // installation starts from that URI.
                        downloader.callback = uri -> {
                            MrpUtils.installApkFromUri(parent.owner.activity, uri);
                        };
                        downloader.startDownload();
                    }else {
                        String apkName = this.downloadUrl.substring(downloadUrl.lastIndexOf("/")+1);
                        File dirFile=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"MrpStore");
                        File file=new File(dirFile,apkName);

                        // The MrpStore folder is created if missing, and any existing file with
                        // the same name is deleted before the download begins.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                        parent.owner.activity.showToast("开始下载 Mrp商店");
                        DownloadManager2.getInstance(parent.owner.activity).download(this.downloadUrl, file.getAbsolutePath(), new DownloadListener() {
                            @Override
                            public void onError(String errorInfo) {
                                parent.owner.activity.showToast("下载失败："+errorInfo);
                                // After a failed download the update check runs again.
                                parent.owner.activity.checkUpdate();
                            }

                            @Override
                            public void onComplete(File file) {
                                parent.owner.activity.showToast("下载完成");
                                MrpUtils.installApk(parent.owner.activity, file);
                            }

                            @Override
                            public void onCancel() {
                                parent.owner.activity.showToast("下载取消");
                            }

                            @Override
                            public void onPause() {
                                parent.owner.activity.showToast("下载暂停");
                            }

                            @Override
                            public void onProgress(long total, long done) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(parent.owner.activity, "请先授予应用安装权限", Toast.LENGTH_LONG).show();
                    // The "package:" URI points the unknown-sources settings screen at this app.
                    Uri packageUri = Uri.parse("package:" + parent.owner.activity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    parent.owner.activity.startActivityForResult(intent, 65670);
                }
            } else {
                Toast.makeText(parent.owner.activity, "请授予储存间权限", Toast.LENGTH_LONG).show();
                MainActivity.requestStoragePermission(parent.owner.activity, 10002);
            }
        });
        // The cancel button has no listener, so it only closes the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
