package net.dallevan.vmrp;

import app.webview.LogAppendTask;

// Puts the page's console and error lines into the activity's log window.
public final class ActivityConsoleListener {
    public XlVmrpActivity activity;

    public ActivityConsoleListener(XlVmrpActivity activity) {
        this.activity = activity;
    }

    public void onLog(String line) {
        activity.runOnUiThread(new LogAppendTask(this, line));
    }
}
