/*
 * Shows the web view's page-load progress on the activity's progressBar, hiding the bar once
 * loading reaches 100.
 */
package app.webview;

import android.view.View;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import net.dallevan.vmrp.VmrpActivity;

public final class ProgressChromeClient extends WebChromeClient {
    public final VmrpActivity activity;

    public ProgressChromeClient(VmrpActivity vmrpActivity) {
        this.activity = vmrpActivity;
    }

    /**
     * At 100 the bar is hidden. Any other value shows it and sets its progress.
     */
    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        if (progress == 100) {
            this.activity.progressBar.setVisibility(View.GONE);
        } else {
            this.activity.progressBar.setVisibility(View.VISIBLE);
            this.activity.progressBar.setProgress(progress);
        }
        // The base class handler still runs after the bar has been updated.
        super.onProgressChanged(webView, progress);
    }
}
