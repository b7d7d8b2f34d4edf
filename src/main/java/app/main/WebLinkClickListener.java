/*
 * Opens the app's page on the store site in WebBrowserActivity. The URL is built from the file
 * name without its last extension plus a trailing slash, so "game.mrp" gives ".../mrp/game/". The
 * name must contain a dot, or substring gets -1 and throws.
 */
package app.main;

import android.app.Activity;
import android.view.View;

import java.io.File;

import app.http2.SignatureCheckActivity;
import net.dallevan.web.WebBrowserActivity;

public final class WebLinkClickListener implements View.OnClickListener {
    public final File file;
    public final Activity activity;

    public WebLinkClickListener(SignatureCheckActivity activity, File file) {
        this.file = file;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String url = "http://mrp.store.example/mrp/" + this.file.getName().substring(0, this.file.getName().lastIndexOf(".")) + "/";
        WebBrowserActivity.openUrl(this.activity, url, false);
    }
}
