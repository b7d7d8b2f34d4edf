/*
 * Stand-in for the Tencent X5 SDK's WebChromeClient; the WebView stand-in calls it from the system WebChromeClient.
 */
package com.tencent.smtt.sdk;

public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public boolean onConsoleMessage(com.tencent.smtt.export.external.interfaces.ConsoleMessage consoleMessage) {
        return false;
    }
}
