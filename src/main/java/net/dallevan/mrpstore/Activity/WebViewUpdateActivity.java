/*
 * Shows a WebView update page with two Tencent X5 WebViews: a local loading page and a remote
 * target page. Both pages get the system WebView provider's package and version, and whether the
 * Google Play Store can be launched. WebViewUpdateClient drives the target view. onDestroy cancels
 * updateAnimator if it is running, then destroys both views.
 */
package net.dallevan.mrpstore.Activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import app.http2.SignatureCheckActivity;

import listeners.WebViewUpdateClient;

import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;

public class WebViewUpdateActivity extends SignatureCheckActivity {
    public WebView targetWebView;
    public WebView loadingWebView;
    public ValueAnimator updateAnimator;
    /**
     * Both fields stay empty below Android 8.0 or when the lookup fails, so the query then carries
     * empty pkg and ver values.
     */
    public String webViewPackage = "";
    public String webViewVersion = "";

    @SuppressLint("WebViewApiAvailability")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_update);
        // On 6.0 and up, the status bar turns white with dark icons. On 5.x, where light-bar icons
        // cannot be requested, the bar is made translucent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(Color.WHITE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // getCurrentWebViewPackage needs API 26 and can return null when no provider is
                // set. The resulting exception is caught and logged, and the empty defaults are
                // kept.
                webViewPackage = android.webkit.WebView.getCurrentWebViewPackage().packageName;
                webViewVersion = android.webkit.WebView.getCurrentWebViewPackage().versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FrameLayout frameLayout = findViewById(R.id.container);

        targetWebView = findViewById(R.id.target_webview);
        loadingWebView = findViewById(R.id.loading_webview);

        WebSettings loadingSettings = loadingWebView.getSettings();
        loadingSettings.setJavaScriptEnabled(true);
        loadingSettings.setDomStorageEnabled(true);
        // play becomes the literal "true" or "false", depending on whether a launch intent exists
        // for the Play Store package.
        loadingWebView.loadUrl("file:///android_asset/WebViewUpdate/loading.html?pkg=" + webViewPackage + "&ver=" + webViewVersion + "&play=" + (MyApplication.context.getPackageManager().getLaunchIntentForPackage("com.android.vending") != null));
        // A fully transparent colour, so whatever is behind the loading page shows through it.
        loadingWebView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings targetSettings = targetWebView.getSettings();
        targetSettings.setJavaScriptEnabled(true);
        targetSettings.setDomStorageEnabled(true);

        targetWebView.setWebViewClient(new WebViewUpdateClient(this));
        targetWebView.loadUrl("https://store.example/p/mrp-store-web-view/?pkg=" + webViewPackage + "&ver=" + webViewVersion + "&play=" + (MyApplication.context.getPackageManager().getLaunchIntentForPackage("com.android.vending") != null));
    }

    @Override
    public final void onDestroy() {
        // updateAnimator is not set in onCreate, so it can still be null here.
        if (updateAnimator != null)
            if (updateAnimator.isRunning()) updateAnimator.cancel();
        targetWebView.destroy();
        loadingWebView.destroy();
        super.onDestroy();
    }

    public static final int DEFAULT_STATE = 0;
}
