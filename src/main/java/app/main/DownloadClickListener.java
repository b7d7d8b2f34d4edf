/*
 * Handles a tap on a resource pack's download button: checks storage permission, downloads the
 * pack's zip, shows progress in the given ProgressBar, then unzips it into the mythroad directory
 * and deletes the zip. The "DownloadManager" preference picks between two paths. Mode 0 uses
 * SystemDownloader into the public Downloads folder and tracks progress with a Timer that polls
 * the file size. Any other value uses DownloadManager2 into the app's tmp directory and takes
 * progress from its listener. Each path hides the progress bar once its download finishes, fails
 * or, on the second path, is cancelled.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.downloader.DownloadManager2;
import app.files.FileUtils;
import app.http2.DownloadCallback;
import app.http2.SignatureCheckActivity;
import app.http2.SystemDownloader;
import net.dallevan.mrpstore.JsonData;
import callback.DownloadListener;
import net.dallevan.mrpstore.MainActivity;

public final class DownloadClickListener implements View.OnClickListener {
    public final Activity activity;
    public final SharedPreferences preferences;
    public final ProgressBar progressBar;
    public final JsonData resource;

    /**
     * The activity must be a SignatureCheckActivity, but only its Activity API is used after
     * construction.
     */
    public DownloadClickListener(SignatureCheckActivity activity, SharedPreferences preferences, ProgressBar progressBar, JsonData resource) {
        this.activity = activity;
        this.preferences = preferences;
        this.progressBar = progressBar;
        this.resource = resource;
    }

    @Override
    public final void onClick(View view) {
        // Without permission the request is started with code 10000 and nothing is downloaded; the
        // user has to tap again once permission is granted.
        if (!MainActivity.hasStoragePermission(this.activity)) {
            MainActivity.requestStoragePermission(this.activity, 10000);
            return;
        }
        // The preference defaults to MrpUtils.downloadMode, which is 1, so the DownloadManager2
        // path runs unless 0 was stored.
        if (this.preferences.getInt("DownloadManager", MrpUtils.downloadMode) == 0) {
            this.progressBar.setVisibility(View.VISIBLE);
            // The file name is everything after the last '/', so "/res/pack.zip" becomes
            // Downloads/pack.zip; with no '/', lastIndexOf gives -1 and the whole string is used.
            final File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + File.separator + this.resource.getRes().substring(this.resource.getRes().lastIndexOf("/") + 1));
            final Timer timer = new Timer();
            // Every 10 ms the timer copies the current file size in bytes into the progress bar
            // and stops once the size equals getResLen.
            timer.schedule(new TimerTask() {

                @Override // java.util.TimerTask
                public final void run() {
                    if (file.exists()) {
                        DownloadClickListener.this.progressBar.setProgress((int) file.length());
                        if (file.length() == DownloadClickListener.this.resource.getResLen()) {
                            timer.cancel();
                        }
                    }
                }
            }, 10L, 10L);
            SystemDownloader systemDownloader = new SystemDownloader();
            systemDownloader.context = this.activity;
            systemDownloader.url = MrpUtils.buildResUrl(this.resource.getRes());
            // The file name is built the same way as the polled file, so the timer watches the
            // file this download writes.
            systemDownloader.fileName = this.resource.getRes().substring(this.resource.getRes().lastIndexOf("/") + 1);
            systemDownloader.path = Environment.DIRECTORY_DOWNLOADS;
            systemDownloader.callback = new DownloadCallback() {

                @Override // app.http2.DownloadCallback
                public final void onDownloaded(Uri uri) {
                    String message;
                    // The timer is cancelled on both outcomes, so polling never outlives the
                    // download.
                    timer.cancel();
                    DownloadClickListener.this.progressBar.setVisibility(View.GONE);
                    try {
                        Context context = DownloadClickListener.this.activity;
                        File mythroadDir = MrpUtils.getMythroadDir();
                        // The zip is read through the content URI that the downloader returned,
                        // not through the polled File.
                        FileUtils.unzip(context.getContentResolver().openInputStream(uri), mythroadDir.getPath());
                        // The zip in Downloads is deleted only after a successful unzip; on an
                        // IOException it stays and the failure toast is shown.
                        file.delete();
                        message = "资源包已解压到mythroad目录";
                    } catch (IOException e) {
                        e.printStackTrace();
                        message = "资源包下载失败，请重试";
                    }
                    Toast.makeText(DownloadClickListener.this.activity, message, Toast.LENGTH_LONG).show();
                }

                @Override // app.http2.DownloadCallback
                public final void onFailed() {
                    timer.cancel();
                    DownloadClickListener.this.progressBar.setVisibility(View.GONE);
                }
            };
            systemDownloader.startDownload();
            return;
        }
        String resUrl = MrpUtils.buildResUrl(this.resource.getRes());
        // The name is taken from the built URL, so any query string that buildResUrl appends for
        // the chosen host stays part of the file name.
        String fileName = resUrl.substring(resUrl.lastIndexOf("/") + 1);
        final File tmpFile = new File(MrpUtils.getTmpDir(this.activity), fileName);
        if (!tmpFile.getParentFile().exists()) {
            tmpFile.getParentFile().mkdirs();
        }
        // An existing file of the same name is removed first, so no earlier download is left at
        // this path before the new one starts.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        this.progressBar.setVisibility(View.VISIBLE);
        DownloadManager2 downloadManager = DownloadManager2.getInstance(this.activity);
        String absolutePath = tmpFile.getAbsolutePath();
        DownloadListener downloadListener = new DownloadListener() {

            @Override
            public final void onComplete(File file) {
                String message;
                DownloadClickListener.this.progressBar.setVisibility(View.GONE);
                try {
                    File mythroadDir = MrpUtils.getMythroadDir();
                    FileUtils.unzip(new FileInputStream(file), mythroadDir.getPath());
                    message = "资源包已解压到mythroad目录";
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    message = "资源包解压失败，请重试";
                }
                Toast.makeText(DownloadClickListener.this.activity, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public final void onCancel() {
                Toast.makeText(DownloadClickListener.this.activity, "下载取消", Toast.LENGTH_LONG).show();
                DownloadClickListener.this.progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onProgress(long progress, long total) {
                // Max is reset on every callback from total; both values are cast to int, so the
                // display holds only for sizes up to Integer.MAX_VALUE bytes.
                DownloadClickListener.this.progressBar.setMax((int) total);
                DownloadClickListener.this.progressBar.setProgress((int) progress);
            }

            @Override
            public final void onPause() {
                Toast.makeText(DownloadClickListener.this.activity, "下载暂停", Toast.LENGTH_LONG).show();
            }

            @Override
            public final void onError(String errMsg) {
                Toast.makeText(DownloadClickListener.this.activity, "下载失败：" + errMsg, Toast.LENGTH_LONG).show();
                DownloadClickListener.this.progressBar.setVisibility(View.GONE);
            }
        };
        downloadManager.download(resUrl, absolutePath, downloadListener);
    }
}
