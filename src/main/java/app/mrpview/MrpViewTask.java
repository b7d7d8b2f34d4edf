package app.mrpview;

import android.content.Context;

import java.io.File;

import app.server.LocalServer;
import app.server.ServerPaths;
import app.utils.ActivityUtils;
import net.dallevan.mrpView.MrpViewActivity;
import net.dallevan.vmrp.VmrpActivity;
import net.dallevan.web.WebBrowserActivity;

/**
 * MrpViewActivity's "open MRP" task: a local server (kept in MrpViewActivity.localServer, stopped when that screen
 * is back) serves the vmrp page, opened in the in-app browser; if that fails, VmrpActivity runs the file.
 */
public final class MrpViewTask implements Runnable {
    public final Context context;
    public final File file;
    public final String title;

    public MrpViewTask(Context context, File file, String title) {
        this.context = context;
        this.file = file;
        this.title = title;
    }

    @Override
    public final void run() {
        int port = ActivityUtils.findFreePort();
        String url = "http://localhost:" + port + "/index.html";
        ServerPaths.webRoot = "vmrp/";
        (MrpViewActivity.localServer = new LocalServer()).start(this.context, port);
        url += "?f=/local" + this.file.getPath() + "&title=" + this.title;
        if (!WebBrowserActivity.openInApp(this.context, url)) {
            MrpViewActivity.localServer.stop();
            VmrpActivity.launch(this.context, this.file);
        }
    }
}
