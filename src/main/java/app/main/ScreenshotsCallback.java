package app.main;

import android.app.Activity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.IOException;

import app.http2.SignatureCheckActivity;
import app.util.FileCleaner;

/**
 * Fills the screenshot strip from a JSON reply; a network failure leaves it unchanged.
 */
public final class ScreenshotsCallback implements v6.e_2 {
    public final Activity activity;
    public final HorizontalScrollView scrollView;
    public final LinearLayout container;

    public ScreenshotsCallback(SignatureCheckActivity activity, HorizontalScrollView scrollView, LinearLayout container) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.container = container;
    }

    @Override
    public final void c(IOException e) {
    }

    @Override
    public final void d(v6.z_2 response) {
        try {
            String resp = response.g.g();
            // Replies without a "shot" key are skipped before parsing.
            if (FileCleaner.isNotEmpty(resp) && resp.contains("\"shot\"")) {
                p1.e_2 info = p1.a_2.g(resp);
                String url = info.n("url");
                p1.b_2 array = info.l("shot");

                for (int i = 0; i < array.size(); ++i) {
                    Object shot = array.get(i);
                    // Each entry is appended to the base url: "base/" and "1.png" give
                    // "base/1.png"; a null entry appends "null".
                    String shotUrl = url + (shot == null ? null : shot.toString());
                    activity.runOnUiThread((new ScreenshotAddTask(this, shotUrl)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
