/*
 * Keeps every link inside the same web view. shouldOverrideUrlLoading loads the URL itself and
 * returns true, so the default handling is skipped.
 */
package app.webview;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public final class SelfLoadWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.loadUrl(url);
        return true;
    }
}
