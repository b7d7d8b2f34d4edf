/*
 * The click handler shows the card's progress views and removes any earlier APK of the same name
 * from the tmp folder. It then starts DownloadManager2 with an anonymous listener that moves the
 * bar and percentage text, installs the finished file, and shows the error text on failure. Pause
 * and cancel use the interface's empty defaults.
 */
package listeners;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import app.downloader.DownloadManager2;
import app.main.MrpUtils;
import callback.DownloadListener;
import net.dallevan.mrpstore.Activity.SimulatorDownloadActivity;

/**
 * A tap on an emulator card: downloads the entry's "link" (the APK) into the tmp folder with progress on the card,
 * then hands it to the package installer.
 */
public final class SimulatorDownloadClickListener implements View.OnClickListener {
    public final SimulatorDownloadActivity activity;
    public final JSONObject entry;
    public final String name;
    public final ProgressBar progressBar;
    public final TextView percentText;

    public SimulatorDownloadClickListener(SimulatorDownloadActivity activity, JSONObject entry, String name, ProgressBar progressBar, TextView percentText) {
        this.activity = activity;
        this.entry = entry;
        this.name = name;
        this.progressBar = progressBar;
        this.percentText = percentText;
    }

    @Override
    public void onClick(View view) {
        progressBar.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);
        File apk = new File(MrpUtils.getTmpDir(activity), name + ".apk");
        if (apk.exists()) {
            apk.delete();
        }
        activity.showToast("开始下载 " + name);
        DownloadManager2.getInstance(activity).download(entry.getString("link"), apk.getAbsolutePath(), new DownloadListener() {
            @Override
            public void onProgress(long receivedSize, long totalSize) {
                // The bar's max is reset on every callback to the reported total, in bytes.
                progressBar.setMax((int) totalSize);
                progressBar.setProgress((int) receivedSize);
                // Two decimals: 1,310,720 of 5,242,880 bytes shows "25.00%". With a total of 0 the
                // float division gives NaN or Infinity instead of throwing.
                percentText.setText(String.format("%.2f", (float) receivedSize / totalSize * 100) + "%");
            }

            @Override
            public void onComplete(File file) {
                percentText.setText("下载完成");
                // The file the manager reports goes to the installer; the progress views stay
                // visible, showing the completion text.
                MrpUtils.installApk(activity, file);
            }

            @Override
            public void onError(String errorTxt) {
                // The bar keeps its last progress; only the text changes to the error.
                percentText.setText("下载失败：" + errorTxt);
            }
        });
    }
}
