/*
 * Hosts the classic vmrp page in a web view served by this screen's own LocalServer on a free
 * port. onCreate takes the .mrp path from the "MRP" extra, or from the VIEW intent when that extra
 * is absent. It points the static web root at the vmrp assets, starts the server, then loads
 * index.html with the file passed as the f parameter.
 */
package net.dallevan.vmrp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

import app.http2.SignatureCheckActivity;
import app.server.LocalServer;
import app.server.ServerPaths;
import app.utils.ActivityUtils;
import app.webview.ProgressChromeClient;
import net.dallevan.mrpstore.R;

/**
 * The classic vmrp screen: the engine page (assets vmrp/) from its own local server, running the .mrp of the "MRP"
 * extra or of a VIEW intent (the net.dallevan.vmrp.ext.vmrp alias). The server stops with the screen.
 */
public class VmrpActivity extends SignatureCheckActivity {
    public WebView webView;
    public ProgressBar progressBar;
    public final LocalServer server = new LocalServer();

    /**
     * The extra written here is the one onCreate reads back. A context that is not an activity
     * needs NEW_TASK to start a screen.
     */
    public static void launch(Context context, File file) {
        Intent intent = new Intent(context, VmrpActivity.class);
        intent.putExtra("MRP", file.getPath());
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmrp);
        progressBar = findViewById(R.id.vmrp_progress);
        webView = findViewById(R.id.vmrp_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient(this));

        String mrpPath = getIntent().getStringExtra("MRP");
        if (mrpPath == null)
            mrpPath = XlVmrpActivity.getMrpPathFromIntent(this, getIntent());
        int port = ActivityUtils.findFreePort();
        // The field is static, so it must be set before start. It then applies to every server
        // that reads it.
        ServerPaths.webRoot = "vmrp/";
        server.start(this, port);
        String url = "http://localhost:" + port + "/index.html";
        // Example: /sdcard/mythroad/a.mrp gives "?f=/local/sdcard/mythroad/a.mrp". Without a path,
        // the page opens with no file.
        if (mrpPath != null)
            url += "?f=/local" + mrpPath;
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The server is stopped before the view is destroyed, so the page cannot request anything
        // from it afterwards.
        super.onDestroy();
        server.stop();
        webView.destroy();
    }
}
