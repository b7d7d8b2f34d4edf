/*
 * Handles the screenshot list reply. When the body is non-empty and mentions "shot", it reads the
 * base "url" and the "shot" array and posts one ScreenshotAddTask per entry to the UI thread, so
 * images are added in array order. Failures and replies without shots add nothing.
 */
package app.main;

import android.app.Activity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import app.files.FileUtils;
import app.http2.SignatureCheckActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ScreenshotsCallback implements Callback {
    public final Activity activity;
    public final HorizontalScrollView scrollView;
    public final LinearLayout container;

    public ScreenshotsCallback(SignatureCheckActivity activity, HorizontalScrollView scrollView, LinearLayout container) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.container = container;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
    }

    @Override
    public final void onResponse(Call call, Response response) {
        try {
            String resp = response.body().string();
            // A plain text check for the "shot" key before parsing; replies without it are
            // skipped.
            if (FileUtils.isNotEmpty(resp) && resp.contains("\"shot\"")) {
                JSONObject info = JSON.parseObject(resp);
                String url = info.getString("url");
                JSONArray array = info.getJSONArray("shot");

                for (int i = 0; i < array.size(); ++i) {
                    Object shot = array.get(i);
                    String shotUrl = url + (shot == null ? null : shot.toString());
                    activity.runOnUiThread((new ScreenshotAddTask(this, shotUrl)));
                }
            }
        } catch (Exception e) {
            // Any read or parse error is printed and ends the loop; shots already posted stay.
            e.printStackTrace();
        }
    }
}
