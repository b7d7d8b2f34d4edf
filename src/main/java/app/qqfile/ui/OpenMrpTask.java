/*
 * Runs an MRP file in the in-app browser: it starts the shared local server on a free port with
 * web root vmrp/, then opens its index.html with the file path and title as query parameters. If
 * the browser cannot open the page, it stops the server and launches VmrpActivity with the file
 * instead.
 */
package app.qqfile.ui;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.server.LocalServer;
import app.server.ServerPaths;
import app.utils.ActivityUtils;
import net.dallevan.QQfile.QQfileActivity;
import net.dallevan.vmrp.VmrpActivity;
import net.dallevan.web.WebBrowserActivity;

public final class OpenMrpTask implements Runnable {
    public final Context context;
    public final File file;
    public final String title;

    public OpenMrpTask(Context context, File file, String title) {
        this.context = context;
        this.file = file;
        this.title = title;
    }

    @Override
    public void run() {
        // The same port goes into both the server start and the page address.
        int port = ActivityUtils.findFreePort();
        String index_js_addr = "http://localhost:" + port + "/index.html";
        // webRoot is static, so this value is shared by every use of ServerPaths.
        ServerPaths.webRoot = "vmrp/";
        LocalServer server = QQfileActivity.localServer;
        server.start(context, port);
        // Path and title are URL-encoded (slashes kept). For example, "/sdcard/x.mrp" gives
        // "?f=/local/sdcard/x.mrp&title=...".
        index_js_addr += "?f=/local" + Uri.encode(file.getPath(), "/") + "&title=" + Uri.encode(title);
        // 浏览器打不开时停止服务并改用VmrpActivity运行
        if (!WebBrowserActivity.openInApp(context, index_js_addr)) {
            server.stop();
            VmrpActivity.launch(context, file);
        }
    }
}
