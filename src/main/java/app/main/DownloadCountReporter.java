package app.main;

import app.common.ActivityUtils;
import app.http2.HttpRequestSender;

public final class DownloadCountReporter implements Runnable {
    public final int appId;

    public DownloadCountReporter(int appId) {
        this.appId = appId;
    }

    @Override
    public final void run() {
        int appid = this.appId;
        String url;
        try {
            url = MrpUtils.getConfigValue("sai_api_host", "http://localhost") + "/mrp/dsm.php?example=add_down&";
            HttpRequestSender.sendRequest(url + "appid=" + appid, new ActivityUtils());
        } catch (Exception e) {
            // Errors are only logged.
            e.printStackTrace();
        }
    }
}
