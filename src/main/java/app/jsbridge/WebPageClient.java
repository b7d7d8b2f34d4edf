/*
 * Keeps every navigation inside the wrapped web view and sets the view's progress to 100 when a
 * page finishes. Requests are never intercepted: the scheme checks have empty branches, and
 * returning null lets the engine load each resource itself.
 */
package app.jsbridge;

import android.util.Log;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.xl.view.xml_WebView2;

public final class WebPageClient extends WebViewClient {
    public final xml_WebView2 view;

    public WebPageClient(xml_WebView2 view) {
        this.view = view;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        this.view.progress = 100;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.startsWith("http")) {
        } else if (url.startsWith("https")) {
        } else if (url.startsWith("file")) {
        }
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The link is loaded in this same view, and the new URL is logged.
        view.loadUrl(url);
        Log.e("WebView", "new url " + url);
        return true; // 返回false则用系统Browser响应，返回true则用自己的WebView响应
    }

}
