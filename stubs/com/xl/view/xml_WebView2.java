// Stand-in for com.xl.view.xml_WebView2, the app's web view (not served by any registry): an X5 WebView with
// JavaScript and DOM storage on, the MRP JS bridge registered as "js_app" (the tag its methods log under),
// and by default app.jsbridge.WebPageClient / ProgressChromeClient keeping `progress` up to date.
package com.xl.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

import app.jsbridge.MrpJsBridge;
import app.jsbridge.ProgressChromeClient;
import app.jsbridge.WebPageClient;

public class xml_WebView2 extends WebView {
    public int progress;

    public xml_WebView2(Context context) {
        this(context, null);
    }

    public xml_WebView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new MrpJsBridge(context), "js_app");
        setWebViewClient(new WebPageClient(this));
        setWebChromeClient(new ProgressChromeClient(this));
    }
}
