package app.main;

import android.app.Activity;
import android.widget.TextView;

import java.io.IOException;

import app.http2.SignatureCheckActivity;

public final class NumberResponseCallback implements v6.e_2 {
    public final Activity activity;

    public final TextView textView;

    public NumberResponseCallback(SignatureCheckActivity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public final void c(IOException e) {
    }

    @Override
    public final void d(v6.z_2 response) {
        try {
            String content = response.g.g();
            if (q4.a_2.O(content) && content.contains("\"number\"")) {
                int count = p1.a_2.g(content).k("number");
                if (count > 0) {
                    this.activity.runOnUiThread(new CountUpdater(this, count));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
