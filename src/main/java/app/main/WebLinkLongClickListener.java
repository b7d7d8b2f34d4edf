/*
 * A long press builds the same page URL as the click listener, but without the trailing slash. It
 * tries the in-app browser and falls back to an external browser when that returns false, and it
 * always returns true, consuming the press.
 */
package app.main;

import android.app.Activity;
import android.view.View;

import java.io.File;

import app.http2.SignatureCheckActivity;
import net.dallevan.web.WebBrowserActivity;

public final class WebLinkLongClickListener implements View.OnLongClickListener {
    public final File file;
    public final Activity activity;

    public WebLinkLongClickListener(SignatureCheckActivity activity, File file) {
        this.file = file;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        String url = "http://mrp.store.example/mrp/" + this.file.getName().substring(0, this.file.getName().lastIndexOf("."));
        boolean isOpenApp = WebBrowserActivity.openInApp(this.activity, url);
        if (!isOpenApp) {
            WebBrowserActivity.openInBrowser(this.activity, url);
        }
        return true;
    }
}
