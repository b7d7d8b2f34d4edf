/*
 * OkHttp callback that fetches a count for display. onResponse reads the body, and if it holds a
 * positive "number" field it posts a CountUpdater to the activity's UI thread, because OkHttp
 * calls back on a background thread. Failures, bodies without the field and counts of zero or less
 * leave the TextView as it was.
 */
package app.main;

import android.app.Activity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import app.files.FileUtils;
import app.http2.SignatureCheckActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class NumberResponseCallback implements Callback {
    public final Activity activity;

    public final TextView textView;

    public NumberResponseCallback(SignatureCheckActivity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
    }

    @Override
    public final void onResponse(Call call, Response response) {
        try {
            String content = response.body().string();
            // The substring check skips JSON parsing for bodies that cannot contain the field; any
            // parse error falls into the catch below.
            if (FileUtils.isNotEmpty(content) && content.contains("\"number\"")) {
                int count = JSON.parseObject(content).getIntValue("number");
                if (count > 0) {
                    this.activity.runOnUiThread(new CountUpdater(this, count));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
