/*
 * Starts the local HTTP server that serves the emulator page, then opens that page in the
 * activity's web view. run sets the static ServerPaths and picks a free port. It starts the
 * server's AcceptTask on a new cached thread pool and stores the main page URL on the activity.
 * Then, on the UI thread, it loads that URL with a query naming the mrp to run. That mrp can be
 * absent, a remote http path, or a local file; for a local file, the resource file is first copied
 * into the emulator's file system.
 */
package app.webview;

import android.net.Uri;

import com.xl.view.xml_WebView2;

import java.io.File;
import java.util.concurrent.Executors;

import app.utils.ActivityUtils;

import app.main.MrpUtils;

import mrp.MrpReader;

import app.server.LocalServer;
import app.server.ServerPaths;

import net.dallevan.vmrp.XlVmrpActivity;

import app.paths.PathUtil;

import app.files.FileUtils;

public final class ServerStartTask implements Runnable {
    public final XlVmrpActivity activity;
    public final LocalServer server;

    public ServerStartTask(XlVmrpActivity xlVmrpActivity, LocalServer localServer) {
        this.activity = xlVmrpActivity;
        this.server = localServer;
    }

    @Override
    public final void run() {
        // ServerPaths fields are static and are set before AcceptTask is submitted. The web root
        // depends on isOnly240x320().
        ServerPaths.localRoot = XlVmrpActivity.vmrpLocalDir.getPath();
        ServerPaths.webRoot = this.activity.isOnly240x320() ? "xlVmrp/" : "xlVmrp-New/";
        // The same port goes to the server and into mainPageUrl, so the page URL points at this
        // server.
        int port = ActivityUtils.findFreePort();
        LocalServer localServer = this.server;
        // All server fields are filled before AcceptTask is submitted, so the task starts with the
        // context, port and executor already set.
        localServer.context = this.activity;
        localServer.running = true;
        localServer.port = port;
        localServer.executor = Executors.newCachedThreadPool();
        localServer.executor.execute(localServer.new AcceptTask());
        // mainPageUrl is stored before the UI runnable is posted, because the runnable reads it.
        this.activity.mainPageUrl = "http://localhost:" + port + "/main.html";
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // A null or empty mrpPath loads the plain main page with no query.
                if (ServerStartTask.this.activity.mrpPath == null || ServerStartTask.this.activity.mrpPath.isEmpty()) {
                    ServerStartTask.this.activity.webView.loadUrl(ServerStartTask.this.activity.mainPageUrl);
                } else if (ServerStartTask.this.activity.mrpPath.startsWith("http")) {
                    String scrParam = ServerStartTask.this.activity.scrParam;
                    if (scrParam == null) {
                        xml_WebView2 webView = ServerStartTask.this.activity.webView;
                        StringBuilder sb = new StringBuilder();
                        sb.append(ServerStartTask.this.activity.mainPageUrl);
                        sb.append("?f=");
                        sb.append(Uri.encode(ServerStartTask.this.activity.mrpPath, "/"));
                        webView.loadUrl(sb.toString());
                        return;
                    }
                    // scrParam has the form "WxH", and its two parts become scrw and scrh after
                    // the f parameter.
                    String[] size = ServerStartTask.this.activity.scrParam.split("x");
                    xml_WebView2 webView = ServerStartTask.this.activity.webView;
                    StringBuilder sb = new StringBuilder();
                    sb.append(ServerStartTask.this.activity.mainPageUrl);
                    sb.append("?f=");
                    sb.append(Uri.encode(ServerStartTask.this.activity.mrpPath, "/"));
                    sb.append("&scrw=");
                    sb.append(size[0]);
                    sb.append("&scrh=");
                    sb.append(size[1]);
                    webView.loadUrl(sb.toString());
                } else {
                    // copy the mrp's resource file into the emulator's local file system
                    if (ServerStartTask.this.activity.prefs.getBoolean("xl_vmrp_res", true)) {
                        MrpReader mrpInfo = null;
                        try {
                            mrpInfo = new MrpReader(ServerStartTask.this.activity.mrpPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mrpInfo != null) {
                            // The target is vmrpLocalDir/fs/mythroad/ plus the resource name that
                            // FileUtils.getResName derives from the header's fileName.
                            String resName = FileUtils.getResName(mrpInfo.header.fileName);
                            File file = new File(MrpUtils.getMythroadDir(), resName);
                            if (file.exists()) {
                                StringBuilder builder = new StringBuilder()
                                        .append(XlVmrpActivity.vmrpLocalDir.getAbsolutePath());
                                String separator = File.separator;
                                String target = PathUtil.join(builder.append(separator).append("fs").append(separator)
                                        .append("mythroad"), separator, resName);
                                FileUtils.copyFile(file.getAbsolutePath(), target);
                                MrpUtils.logDebug("XlVmrpActivity", "RESLOCAL: " + target);
                            }
                        }
                    }
                    String scrParam = ServerStartTask.this.activity.scrParam;
                    // Local paths get a "/local" prefix, so mrpPath "/sdcard/a.mrp" gives
                    // "?f=/local/sdcard/a.mrp".
                    String fileQuery = "?f=/local";
                    if (scrParam == null) {
                        xml_WebView2 webView = ServerStartTask.this.activity.webView;
                        StringBuilder sb = new StringBuilder();
                        sb.append(ServerStartTask.this.activity.mainPageUrl);
                        sb.append(fileQuery);
                        sb.append(Uri.encode(ServerStartTask.this.activity.mrpPath, "/"));
                        webView.loadUrl(sb.toString());
                        return;
                    }
                    String[] size = ServerStartTask.this.activity.scrParam.split("x");
                    xml_WebView2 webView = ServerStartTask.this.activity.webView;
                    StringBuilder sb = new StringBuilder();
                    sb.append(ServerStartTask.this.activity.mainPageUrl);
                    sb.append(fileQuery);
                    sb.append(Uri.encode(ServerStartTask.this.activity.mrpPath, "/"));
                    sb.append("&scrw=");
                    sb.append(size[0]);
                    sb.append("&scrh=");
                    sb.append(size[1]);
                    webView.loadUrl(sb.toString());
                }
            }
        });
    }
}
