/*
 * Opens an mrp file in a locally served web page. It picks a free port, sets the server web root
 * to vmrp/, starts a LocalServer stored in DownActivity.localServer, and opens index.html with the
 * file path and title as query parameters. If the in-app browser does not open the page, the
 * server is stopped and VmrpActivity launches the file directly.
 */
package listeners;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.server.LocalServer;
import app.server.ServerPaths;
import app.utils.ActivityUtils;
import net.dallevan.mrpstore.Activity.DownActivity;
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
    public final void run() {
        int port = ActivityUtils.findFreePort();
        String url = "http://localhost" + ":" + port + "/index.html";
        ServerPaths.webRoot = "vmrp/";
        (DownActivity.localServer = new LocalServer()).start(this.context, port);
        // Slashes are kept during encoding, so port 8080 and path /sdcard/a b.mrp give
        // index.html?f=/local/sdcard/a%20b.mrp followed by the encoded title.
        String pageUrl = url + "?f=/local" + Uri.encode(this.file.getPath(), "/") + "&title=" + Uri.encode(this.title);

        if (!WebBrowserActivity.openInApp(this.context, pageUrl)) {
            DownActivity.localServer.stop();
            VmrpActivity.launch(this.context, this.file);
        }
    }
}
