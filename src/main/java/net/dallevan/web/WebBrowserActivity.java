package net.dallevan.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import app.http2.SignatureCheckActivity;
import app.webview.SelfLoadWebViewClient;
import net.dallevan.mrpstore.R;

/**
 * The in-app browser: shows the page of the "URL" extra, links open in place, a bar shows the loading progress.
 * "StatusBarColor" colours the status bar. "OpenInWebView" asks for the system WebView instead of X5; the X5
 * stand-in always runs on the system WebView, so nothing more is done for it.
 */
public class WebBrowserActivity extends SignatureCheckActivity {
    public WebView webView;
    public ProgressBar progressBar;

    /** Opens url in this browser; false when it cannot be started. */
    public static boolean openInApp(Context context, String url) {
        try {
            openUrl(context, url);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openUrl(Context context, String url) {
        openUrl(context, url, false);
    }

    public static void openUrl(Context context, String url, boolean openInWebView) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("OpenInWebView", openInWebView);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A link that is not http(s) (an app's own scheme) goes to the app that handles it: true. Web links: false. */
    public static boolean handleLink(Context context, String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return false;
        openInBrowser(context, url);
        return true;
    }

    /** Opens url in an outside app (the browser for web links). */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此链接的应用", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        Intent intent = getIntent();
        if (intent.hasExtra("StatusBarColor"))
            getWindow().setStatusBarColor(intent.getIntExtra("StatusBarColor", 0));
        progressBar = findViewById(R.id.web_browser_progress);
        webView = findViewById(R.id.web_browser_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new SelfLoadWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        webView.loadUrl(intent.getStringExtra("URL"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
}
