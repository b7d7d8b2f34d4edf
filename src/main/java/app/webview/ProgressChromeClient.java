package app.webview;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import net.dallevan.vmrp.VmrpActivity;

public final class ProgressChromeClient extends WebChromeClient {
    public final VmrpActivity activity;

    public ProgressChromeClient(VmrpActivity vmrpActivity) {
        this.activity = vmrpActivity;
    }

    /**
     * At 100 the bar is hidden (8 is View.GONE). Any other value shows it (0 is View.VISIBLE) and
     * sets its progress.
     */
    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        if (progress == 100) {
            this.activity.progressBar.setVisibility(8);
        } else {
            this.activity.progressBar.setVisibility(0);
            this.activity.progressBar.setProgress(progress);
        }
        super.onProgressChanged(webView, progress);
    }
}
