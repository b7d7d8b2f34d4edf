/*
 * Fills the main activity's app list. It uses the downloaded list.json under the files dir when
 * that text parses as JsonData; otherwise it reads the bundled raw list and decodes it character
 * by character with a key built from the package name. The text is then parsed into the activity's
 * items and wrapped in a MrpListAdapter whose row clicks open the app detail dialog. The swap from
 * loading indicator to list is posted with runOnUiThread, and any failure leaves the loading view
 * in place.
 */
package app.main;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.http2.DeviceUtils;
import app.http2.PositionListener;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

public final class CachedListLoadTask implements Runnable {
    public final MainActivity activity;

    public CachedListLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        File dataFile = new File(this.activity.getFilesDir(), "update" + File.separator + "list.json");
        // A downloaded list.json is used as-is; the bundled list is read and decoded only when
        // there is none or it is empty or does not parse.
        String jsonStr = DeviceUtils.readTextFile(dataFile.getPath());
        try {
            // This parse only validates the text; its result is dropped and the same text is
            // parsed again further down.
            if (JSON.parseArray(jsonStr, JsonData.class) == null) {
                jsonStr = null;
            }
        } catch (RuntimeException e) {
            jsonStr = null;
        }
        if (jsonStr == null) {
            jsonStr = "";
            BufferedReader reader = null;
            String line;
            try {
                InputStream input = this.activity.getResources().openRawResource(R.raw.list);
                reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so the decoded text is the resource's lines
                    // joined with nothing between them, and the key position below counts over
                    // this joined text.
                    jsonStr += line;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // An empty resource or a read failure ends with null, so nothing is parsed and the
            // list stays hidden.
            if (jsonStr.length() > 0) {
                // 内置列表用由包名倒序拼成的密钥逐字符相减解密
                String[] parts = this.activity.getPackageName().split("\\.");
                // Only the first two dot-separated segments of the package name are used, swapped:
                // a package "a.b.c" gives the key "b.a". The name needs at least one dot, or
                // parts[1] throws.
                String password = parts[1] + "." + parts[0];
                char[] data = jsonStr.toCharArray();
                char[] pwdChars = password.toCharArray();
                int keyLen = pwdChars.length;

                int pwdIndex;
                int len;
                for (pwdIndex = 0; pwdIndex < data.length; ++pwdIndex) {
                    char ch = data[pwdIndex];
                    // The key repeats over the text: character i subtracts key character i %
                    // keyLen, so with a 3-character key the character at index 4 uses key index 1.
                    len = pwdIndex % keyLen;
                    int s = pwdChars[len];
                    data[pwdIndex] = (char) (ch - s);
                }

                jsonStr = new String(data);
            } else {
                jsonStr = null;
            }
        }

        if (jsonStr != null) {
            try {
                // Items and adapter are assigned on this thread; only the view changes below go
                // through runOnUiThread.
                this.activity.items = JSON.parseArray(jsonStr, JsonData.class);
                this.activity.adapter = new MrpListAdapter(this.activity.items);
                this.activity.adapter.listener = new PositionListener() {
                    @Override
                    public final void onPosition(int position) {
                        // The row is read from the adapter's items at click time, not captured
                        // when the list was built.
                        JsonData data = activity.adapter.items.get(position);
                        AppDetailDialog.showAppDialog(CachedListLoadTask.this.activity, data, 0);
                    }
                };
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        CachedListLoadTask.this.activity.loadView.setVisibility(View.GONE);
                        CachedListLoadTask.this.activity.recyclerView.setVisibility(View.VISIBLE);
                        CachedListLoadTask.this.activity.recyclerView.setAdapter(CachedListLoadTask.this.activity.adapter);
                        CachedListLoadTask.this.activity.swipeRefresh.setEnabled(true);
                        SwipeRefreshLayout refreshLayout = CachedListLoadTask.this.activity.swipeRefresh;
                        // Ends the pull-to-refresh spinner when this load was triggered by a
                        // refresh.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                    }
                });
            } catch (Exception e) {
                // A parse failure is only printed; the loading view stays visible and the list is
                // not attached.
                e.printStackTrace();
            }
        }

    }
}
