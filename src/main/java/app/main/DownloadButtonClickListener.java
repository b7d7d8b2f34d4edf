/*
 * Drives the download/run button on an app's detail view. Without storage permission it only
 * requests it, with request code 10000. While the button text contains "下载", it starts a download,
 * reports the download count and writes a history record. The download goes either through the
 * system downloader, with a timer polling partFile for progress, or through DownloadManager2,
 * which writes straight to targetFile. Any other button text means the file is present, and the
 * click opens the emulator dialog for targetFile, or for stagingFile when targetFile is missing.
 */
package app.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import app.downloader.DownloadManager2;
import app.emulator.EmulatorLauncher;
import app.http2.DeviceUtils;
import app.http2.DownloadCallback;
import app.http2.SignatureCheckActivity;
import app.http2.SystemDownloader;
import app.files.FileUtils;
import callback.DownloadListener;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.MyApplication;

public final class DownloadButtonClickListener implements View.OnClickListener {
    public final Activity activity;
    public final Button button;
    public final ProgressBar progressBar;
    public final JsonData data;
    public final SharedPreferences prefs;
    /**
     * The system download grows into this file; its length drives the progress bar in the polling
     * timer, and on Android 10 and later its content is copied into stagingFile.
     */
    public final File partFile;
    public final String label;
    /**
     * Copy that is renamed to targetFile's name once a system download finishes; also the file run
     * when targetFile does not exist.
     */
    public final File stagingFile;
    public final File targetFile;
    public final Button runButton;

    public DownloadButtonClickListener(SignatureCheckActivity activity, Button button, ProgressBar progressBar, JsonData data, SharedPreferences prefs, final File partFile, final String label, final File stagingFile, final File targetFile, final Button runButton) {
        this.activity = activity;
        this.button = button;
        this.progressBar = progressBar;
        this.data = data;
        this.prefs = prefs;
        this.partFile = partFile;
        this.label = label;
        this.stagingFile = stagingFile;
        this.targetFile = targetFile;
        this.runButton = runButton;
    }

    @Override
    public final void onClick(View v) {
        if (!MainActivity.hasStoragePermission(this.activity)) {
            MainActivity.requestStoragePermission(this.activity, 10000);
        } else if (this.button.getText().toString().contains("下载")) { //下载
            // The expected size from the list entry, cast to int, becomes the bar's maximum; the
            // built-in downloader later replaces it with the total it reports.
            this.progressBar.setMax((int) this.data.getLen());
            this.progressBar.setVisibility(View.VISIBLE);
            // The id is handed to the count report, which runs on its own thread and neither waits
            // for nor affects the download.
            final int appid = this.data.getId();
            (new Thread(new DownloadCountReporter(appid))).start();
            // With no stored choice, the default comes from MrpUtils.downloadMode.
            int downloadType = this.prefs.getInt("DownloadManager", MrpUtils.downloadMode);
            // 0 selects the system downloader (SystemDownloader); any other value the built-in DownloadManager2.
            if (downloadType == 0) {
                // The timer is cancelled in three places: when the part file reaches the expected
                // length, in onDownloaded and in onFailed. Until then it keeps polling, even while
                // the file does not exist yet.
                final Timer timer = new Timer();
                // Polls the part file every 10 ms and stops once its length equals the expected
                // size or the download completes.
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        if (partFile.exists()) {
                            progressBar.setProgress((int) partFile.length());
                            if (partFile.length() == data.getLen()) {
                                timer.cancel();
                            }
                        }

                    }
                }, 10L, 10L);
                SystemDownloader downloader = new SystemDownloader();
                downloader.context = activity;
                downloader.url = MrpUtils.buildResUrl(data.getDown());
                // The file name is the last path segment of the down field, e.g. "res/a/game.mrp"
                // gives "game.mrp".
                downloader.fileName = data.getDown().substring(data.getDown().lastIndexOf("/") + 1);
                // Before Android 10 the destination is storageDir plus the scr value; from Android
                // 10 the next lines replace it with downloadDir.
                downloader.path = MrpUtils.storageDir + (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? data.getScr() : "");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downloader.path = MrpUtils.downloadDir;
                }
                downloader.callback = new DownloadCallback() {
                    @Override
                    public final void onDownloaded(Uri dst) {
                        timer.cancel();
                        button.setText("运行：" + label);
                        progressBar.setVisibility(View.GONE);
                        // Lets local receivers registered for "local_ref" react to the finished
                        // download.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("local_ref"));
                        //Android 10 及以上：先复制到暂存文件再移动
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    FileUtils.copyFile(partFile.getPath(), stagingFile.getPath());
                                    FileUtils.moveFile(stagingFile, targetFile.getName());
                                }
                            };
                            // run() is called directly, so the copy and move finish on the
                            // callback's thread before the run button is shown.
                            runnable.run();
                        } else {
                            // Below Android 10 no copy is made; stagingFile is moved as it stands.
                            FileUtils.moveFile(stagingFile, targetFile.getName());
                        }
                        // The run button appears only from Android 7.0; on older versions only the
                        // button text changes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            runButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public final void onFailed() {
                        timer.cancel();
                        progressBar.setVisibility(View.GONE);
                    }
                };
                downloader.startDownload();
            } else {
                // The built-in path needs the target folder to exist and removes any earlier file
                // there, so the download starts from an empty target.
                if (!this.targetFile.getParentFile().exists()) {
                    this.targetFile.getParentFile().mkdirs();
                }

                if (this.targetFile.exists()) {
                    this.targetFile.delete();
                }

                DownloadManager2.getInstance(this.activity).download(MrpUtils.buildResUrl(this.data.getDown()), this.targetFile.getAbsolutePath(), new DownloadListener() {
                    @Override
                    public final void onProgress(long downloaded, long total) {
                        // Both values are cast to int on every progress event, and the reported
                        // total replaces the list's expected size as the maximum.
                        progressBar.setMax((int) total);
                        progressBar.setProgress((int) downloaded);
                    }

                    @Override
                    public final void onComplete(File file) {
                        progressBar.setVisibility(View.GONE);
                        DownloadButtonClickListener.this.button.setText("运行：" + label);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            runButton.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public final void onPause() {
                        // A pause keeps the progress bar visible, unlike error and cancel, which
                        // hide it.
                        Toast.makeText(DownloadButtonClickListener.this.activity, "下载暂停", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public final void onError(String msg) {
                        Toast.makeText(DownloadButtonClickListener.this.activity, "下载失败：" + msg, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public final void onCancel() {
                        Toast.makeText(DownloadButtonClickListener.this.activity, "下载取消", Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            // The history record is written right after the download is started, before it
            // finishes or fails, and for either downloader; it holds the target path and the whole
            // list entry.
            JSONObject json = new JSONObject();
            json.put("file", this.targetFile.getPath());
            json.put("data", this.data);
            String jsonString = json.toJSONString();
            // Each click writes one file, named by the current time in milliseconds, in the
            // download history directory.
            String jsonPath = (new File(MrpUtils.getDownloadHistoryDir(MyApplication.context), System.currentTimeMillis() + ".json")).getAbsolutePath();
            DeviceUtils.writeTextFile(jsonPath, jsonString);
        } else { //开始模拟
            // In the run branch, targetFile is preferred and stagingFile is the fallback.
            File gamePath;
            if (this.targetFile.exists()) {
                gamePath = this.targetFile;
            } else {
                gamePath = this.stagingFile;
            }

            // Passes true here, where the long-click listener passes false for the same call.
            EmulatorLauncher.showEmulatorDialog(this.activity, gamePath, this.data.getLabel(), true, this.data.getScr());
        }

    }
}
