package net.dallevan.vmrp;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

// A page that fails to load becomes an error line in the log.
public final class ErrorLogWebViewClient extends WebViewClient {
    public final ListenerHolder holder;

    public ErrorLogWebViewClient(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        holder.listener.onLog(failingUrl + "-ERROR " + errorCode + " " + description);
    }
}
