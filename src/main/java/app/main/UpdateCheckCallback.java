/*
 * Handles the reply of an update check started by UpdateCheckTask. When the primary store address
 * fails, a check on the fallback address starts until the activity's attempt counter reaches 3;
 * when the fallback fails, control goes back to checkUpdate. A reply is cached to
 * files/update/update.json. It then drives, in order, a daily-limited tip snackbar, the stored CDN
 * host, and, when the remote version is newer than the installed versionCode, an update dialog
 * posted to the UI thread.
 */
package app.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.http2.DeviceUtils;
import app.files.FileUtils;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.MyApplication;

public final class UpdateCheckCallback implements Callback {
    public final UpdateCheckTask owner;

    public UpdateCheckCallback(UpdateCheckTask task) {
        this.owner = task;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        if (this.owner.url.equals("https://store.example/data/MrpStoreUpdate.json")) {
            // 主地址失败时改用备用地址，失败计数到 3 时不再重试
            MainActivity mainActivity = this.owner.activity;
            // Only primary-address failures count: with the counter at 0 or 1 a fallback check
            // starts, and the failure that makes it 3 starts none.
            if (++mainActivity.updateAttempts != 3) {
                new Thread(new UpdateCheckTask(this.owner.activity, "https://data.store.example/?store=data")).start();
            }
        } else {
            // A failure on the fallback address goes back to the activity's checkUpdate.
            this.owner.activity.checkUpdate();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        final String data = response.body().string();
        // An empty body is ignored: no file is written and nothing changes.
        if (FileUtils.isNotEmpty(data)) {
            File localFile = new File(this.owner.activity.getFilesDir(), "update" + File.separator + "update.json");
            // The raw reply is saved before parsing, so it is written even if parsing then fails.
            DeviceUtils.writeTextFile(localFile.getPath(), data);
            JSONObject info = JSON.parseObject(data);
            // fastjson's getIntValue gives 0 for a missing key, so a reply without a version never
            // opens the dialog.
            int version = info.getIntValue("version");
            String link = info.getString("link");
            String note = info.getString("note");
            String cdnHost = info.getString("cdnlink");
            JSONObject tipsObj = info.getJSONObject("tips");
            // A reply without "tips" leaves tips off.
            if (tipsObj == null) tipsObj = new JSONObject();
            MainActivity mainActivity = owner.activity;
            int appId = tipsObj.getIntValue("appid");
            String tipNote = tipsObj.getString("note");
            int timesPerDay = tipsObj.getIntValue("times");
            int showSeconds = tipsObj.getIntValue("showtime");
            // A tip needs both times and appid to be nonzero; a zero showtime falls back to 3
            // seconds.
            if (timesPerDay != 0 && appId != 0) {
                if (showSeconds == 0) showSeconds = 3;
                String lastDate = mainActivity.preferences.getString("last_tip_date", "");
                int count = mainActivity.preferences.getInt("daily_tips_count", 0);
                String currentDate = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(System.currentTimeMillis()));
                // The count restarts when the stored date is not today's local yyyy-MM-dd, and the
                // new date is saved with a zero count.
                if (!currentDate.equals(lastDate)) {
                    count = 0;
                    mainActivity.preferences.edit().putInt("daily_tips_count", 0).putString("last_tip_date", currentDate).apply();
                }
                // Debug builds ignore the day's count, so the tip shows on every check.
                if (MrpUtils.isDebugBuild()) {
                    count = 0;
                }

                // With times set to 2, the first two successful checks of a day show the tip and
                // later ones do not.
                if (count < timesPerDay) {
                    JsonData tipData = null;

                    // The list may not be loaded yet: then no item is found.
                    if (mainActivity.items != null) for (Object obj : mainActivity.items) {
                        JsonData rowData = (JsonData) obj;
                        if (rowData.getId() == appId) {
                            tipData = rowData;
                            break;
                        }
                    }
                    // tipData stays null when no item has that id or the list is not loaded yet;
                    // the snackbar task is posted either way.
                    mainActivity.runOnUiThread((new SnackbarRunnable(mainActivity, tipNote, tipData, showSeconds)));
                    // Counted when the tip is posted, not when the snackbar is shown.
                    mainActivity.preferences.edit().putInt("daily_tips_count", 1 + count).apply();
                }
            }

            // Compares the new host with the one stored in the "data" preferences, which defaults
            // to the built-in URL. A reply without cdnlink gives null, which counts as changed.
            boolean hostChanged = !MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("CDN_HOST", "https://fastly.jsdelivr.net/gh/example-dev/mrp-web").equals(cdnHost);
            this.owner.activity.preferencesEditor = this.owner.activity.preferences.edit();
            this.owner.activity.preferencesEditor.putString("CDN_HOST", cdnHost);
            if (hostChanged) {
                // NetType is set to 1 only when the host changed; otherwise the stored value is
                // kept.
                this.owner.activity.preferencesEditor.putInt("NetType", 1);
            }
            this.owner.activity.preferencesEditor.apply();
            boolean permissionGranted;
            // Before Android 8.0, installing packages needs no runtime grant, so it is treated as
            // allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                permissionGranted = true;
            } else {
                permissionGranted = MyApplication.context.getPackageManager().canRequestPackageInstalls();
            }
            // If the package lookup fails, localVer stays 0, and any positive remote version
            // offers the update.
            int localVer = 0;
            try {
                localVer = MyApplication.context.getPackageManager().getPackageInfo(MyApplication.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (localVer < version) {
                this.owner.activity.runOnUiThread((new UpdateDialogTask(this, note, permissionGranted, link)));
            }
        }
    }
}
