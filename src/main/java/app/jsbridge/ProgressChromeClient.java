/*
 * Copies the page's load progress, from 0 to 100, into the wrapped view's progress field each time
 * the engine reports a change.
 */
package app.jsbridge;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.xl.view.xml_WebView2;

public final class ProgressChromeClient extends WebChromeClient {
    public final xml_WebView2 view;

    public ProgressChromeClient(xml_WebView2 view) {
        this.view = view;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        this.view.progress = newProgress;
    }
}
