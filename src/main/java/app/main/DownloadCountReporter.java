/*
 * Tells the store API that an app was downloaded. It builds a dsm.php add_down URL on the
 * configured "sai_api_host" (localhost when unset), appends the app id, sends it and discards the
 * outcome.
 */
package app.main;

import java.io.IOException;

import app.http2.HttpRequestSender;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class DownloadCountReporter implements Runnable {
    public final int appId;

    public DownloadCountReporter(int appId) {
        this.appId = appId;
    }

    @Override
    public final void run() {
        String url;
        try {
            url = MrpUtils.getConfigValue("sai_api_host", "http://localhost") + "/mrp/dsm.php?example=add_down&";
            // The reply is not read.
            HttpRequestSender.sendRequest(url + "appid=" + appId, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response frees the connection it holds.
                    response.close();
                }
            });
        } catch (Exception e) {
            // Errors while building or sending the request are only printed.
            e.printStackTrace();
        }
    }
}
