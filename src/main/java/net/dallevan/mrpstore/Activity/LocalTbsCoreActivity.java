/*
 * Downloads and installs a local Tencent X5 (TBS) browser core matched to the device CPU, behind a
 * progress dialog. onCreate first exits if a core is already present. Otherwise it picks the
 * download entry from the update JSON by ABI and starts it with DownloadManager2. The download
 * listener updates the dialog and passes the finished APK to QbSdk.installLocalTbsCore. A
 * TbsLocalAction local broadcast, caught by TbsInstallReceiver, turns the cancel button into a
 * restart button. The cancel button and each failure path end by finishing the activity.
 */
package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.downloader.DownloadManager2;
import app.emulator.EmulatorLauncher;
import app.http2.CpuAbiDetector;
import app.http2.SignatureCheckActivity;
import app.main.MrpUtils;
import callback.DownloadListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

import okhttp3.Call;

public class LocalTbsCoreActivity extends SignatureCheckActivity {
    public static final int REQUEST_NONE = 0;
    
    public TbsInstallReceiver installReceiver;
    public AlertDialog progressDialog;
    public Call downloadCall;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("X5内核安装");
        builder.setMessage("正在加载...");
        // With the dialog not cancelable, Back cannot close it, so it is closed only by the cancel
        // button or a download callback.
        builder.setCancelable(false);

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        builder.setView(progressBar);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The download stops with the screen; the listener below ignores what still arrives.
                downloadCall.cancel();
                finish();
                showToast("用户取消安装");
            }
        });

        progressDialog = builder.create();
        progressDialog.show();

        // The receiver is registered before the early exits below; onDestroy unregisters it
        // however the activity ends.
        installReceiver = new TbsInstallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TbsLocalAction");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(installReceiver, intentFilter);

        boolean x5Existed = false;
        // A non-null X5 extension on a freshly created WebView is taken to mean a core is
        // installed; any exception while probing counts as no core.
        try {
            WebView webView = new WebView(this);
            x5Existed = (webView.getX5WebViewExtension() != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (x5Existed) {
            progressDialog.dismiss();
            showToast("X5内核已安装");
            finish();
            return;
        }

        String updateJson = EmulatorLauncher.readUpdateJson(this);
        if (updateJson == null) {
            progressDialog.dismiss();
            showToast("数据解析失败，清重启app重试");
            finish();
            return;
        }

        // The JSON is expected to hold a tbs object keyed by ABI name, each entry giving link and
        // version; a missing tbs object or ABI entry ends the activity with a toast.
        JSONObject update = JSON.parseObject(updateJson);
        File apk = new File(MrpUtils.getTmpDir(this), "tbs.apk");

        String cpuAbi = CpuAbiDetector.getAbi();
        // 32-bit ARM devices older than Lollipop look up a separate arm32a4 entry instead of
        // arm32.
        if (cpuAbi.equals("arm32") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = "arm32a4";
        }

        JSONObject tbsUpdate = update.getJSONObject("tbs");
        if (tbsUpdate == null) {
            progressDialog.dismiss();
            showToast("数据解析失败，清重启app重试");
            finish();
            return;
        }

        JSONObject target = tbsUpdate.getJSONObject(cpuAbi);
        if (target == null) {
            progressDialog.dismiss();
            showToast("X5内核不支持" + cpuAbi + "架构");
            finish();
            return;
        }

        String url = target.getString("link");
        // fastjson's getIntValue gives 0 when the key is absent; the value is passed to
        // installLocalTbsCore as the core version.
        int version = target.getIntValue("version");
        MrpUtils.logDebug("LocalTbsCoreActivity", "CPU架构：" + cpuAbi);
        
        // The returned Call is kept so the cancel button can stop this download.
        downloadCall = DownloadManager2.getInstance(this).download(url, apk.getAbsolutePath(), new DownloadListener() {

            @Override
            public final void onCancel() {
                progressDialog.dismiss();
                showToast("下载已取消");
                finish();
            }

            @Override
            public final void onError(String msg) {
                if (isFinishing()) {
                    return;
                }
                progressDialog.dismiss();
                showToast("下载失败：" + msg);
                finish();
            }

            @Override
            public final void onComplete(File file) {
                // A core that arrives after the user cancelled is not installed.
                if (isFinishing()) {
                    return;
                }
                // The bar is hidden so only the install message shows while QbSdk installs; what
                // follows is handled by TbsInstallReceiver when its broadcast arrives.
                progressBar.setVisibility(View.GONE);

                progressDialog.setMessage("下载完成\n安装中...");

                QbSdk.installLocalTbsCore(LocalTbsCoreActivity.this, version, apk.getAbsolutePath());
            }

            @Override
            public final void onPause() {
                progressDialog.dismiss();
                showToast("下载已暂停");
                finish();
            }

            @SuppressLint("DefaultLocale")
            @Override
            public final void onProgress(long currentSize, long totalSize) {
                progressBar.setVisibility(View.VISIBLE);
                // The sizes are cast to int for the bar, while the text uses float math: 512 of
                // 2048 bytes gives 25.00%.
                progressBar.setMax((int) totalSize);
                progressBar.setProgress((int) currentSize);

                String msg = "下载中... " + String.format("%.2f", ((float) currentSize / (float) totalSize * 100f)) + "%";
                progressDialog.setMessage(msg);

            }
        });
    }

    /**
     * Schedules the app's launch activity through AlarmManager 100 ms ahead and then kills the
     * current process, so a new process starts after this one is gone; without a launch intent
     * nothing happens.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // 1.获取launch intent，并添加FLAG_ACTIVITY_NEW_TASK和FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces a pending intent left from an earlier restart, and a
            // mutability flag such as FLAG_IMMUTABLE is required for PendingIntents on Android 12
            // and later.
            PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 2.通过AlarmManager，在Process结束后启动新应用
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
            // 3.结束当前进程
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    public final class TbsInstallReceiver extends BroadcastReceiver {
        public static final int REQUEST_NONE = 0;
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only TbsLocalAction changes the dialog; other actions fall through to the empty
            // default.
            switch (intent.getAction()) {
                case "TbsLocalAction":
                    progressDialog.setMessage("X5内核安装完成\n重启APP生效");
                    Button button = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    button.setText("重启");
                    // Setting a listener on the button view itself replaces the dialog's cancel
                    // handler, so tapping it now restarts the app instead of cancelling and
                    // finishing.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restartApp(context);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the LocalBroadcastManager registration in onCreate, which runs before any of
        // the early exits.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(installReceiver);
    }
}
