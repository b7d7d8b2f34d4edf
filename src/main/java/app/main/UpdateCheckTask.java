/*
 * Sends one update request to url. The callback keeps this task to read its url and activity, and
 * the url decides whether a failure retries on the fallback address.
 */
package app.main;

import app.http2.HttpRequestSender;
import net.dallevan.mrpstore.MainActivity;

public final class UpdateCheckTask implements Runnable {
    public final MainActivity activity;
    public final String url;

    public UpdateCheckTask(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        HttpRequestSender.sendRequest(url, new UpdateCheckCallback(this));
    }
}
