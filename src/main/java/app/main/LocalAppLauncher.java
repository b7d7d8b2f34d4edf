/*
 * Starts a LocalServer on a free port with the web root "vmrp/" and tries to open its index.html
 * in the in-app browser, passing the file path and title in the query. When the browser cannot be
 * opened, the server is stopped and VmrpActivity is launched with the file instead.
 */
package app.main;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.server.LocalServer;
import app.server.ServerPaths;
import app.utils.ActivityUtils;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.vmrp.VmrpActivity;
import net.dallevan.web.WebBrowserActivity;

// 通过本地网页服务运行 MRP，网页无法打开时改用 VmrpActivity
public final class LocalAppLauncher implements Runnable {
    public final Context context;
    public final File file;
    public final String title;

    public LocalAppLauncher(Context context, File file, String title) {
        this.context = context;
        this.file = file;
        this.title = title;
    }

    @Override
    public final void run() {
        int port = ActivityUtils.findFreePort();
        String baseUrl = "http://localhost:" + port + "/index.html";
        ServerPaths.webRoot = "vmrp/";
        // Kept in the static MainActivity.localServer, where other code can reach it.
        MainActivity.localServer = new LocalServer();
        MainActivity.localServer.start(this.context, port);
        // Uri.encode keeps "/" as is, so a path "/sdcard/a b.mrp" becomes
        // "f=/local/sdcard/a%20b.mrp".
        String finalUrl = baseUrl + "?f=/local" + Uri.encode(file.getPath(), "/") + "&title=" + Uri.encode(title);
        boolean isOpenApp = WebBrowserActivity.openInApp(this.context, finalUrl);
        if (!isOpenApp) {
            MainActivity.localServer.stop();
            VmrpActivity.launch(this.context, this.file);
        }

    }
}
