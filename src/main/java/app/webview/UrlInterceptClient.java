package app.webview;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import app.main.MrpUtils;

import net.dallevan.vmrp.XlVmrpActivity;
import net.dallevan.web.WebBrowserActivity;

public final class UrlInterceptClient extends WebViewClient {
    public final XlVmrpActivity activity;

    public UrlInterceptClient(XlVmrpActivity xlVmrpActivity) {
        this.activity = xlVmrpActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        MrpUtils.logDebug("XlVmrpActivity", "url:" + url);
        if (url.startsWith("blob:")) {
            this.activity.showToast("暂不支持blob");
        } else if (url.startsWith("http://localhost")) {
            webView.loadUrl(url);
        } else {
            XlVmrpActivity xlVmrpActivity = this.activity;
            if (!WebBrowserActivity.handleLink(xlVmrpActivity, url)) {
                WebBrowserActivity.openUrl(xlVmrpActivity, url);
            }
        }
        // Every branch returns true, so the web view never carries out its own default navigation.
        return true;
    }
}
