package app.downloader;

import callback.DownloadListener;
import okhttp3.Response;

/**
 * Handles a response whose status was not accepted. The listener gets "fail status=" followed by
 * response.code(), and the entry is marked failed.
 */
public final class DownloadStatusErrorTask implements Runnable {
    public final Response response;
    public final DownloadManager2.DownloadTask task;

    public DownloadStatusErrorTask(DownloadManager2.DownloadTask task, Response response) {
        this.task = task;
        this.response = response;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DownloadListener downloadListener = this.task.listener;
        StringBuilder message = new StringBuilder("fail status=");
        message.append(this.response.code());
        downloadListener.onError(message.toString());
        this.task.info.status = 5;
        // The failed entry stays in taskMap and is saved, so it remains in DOWNLOAD_MAPS.
        this.task.manager.taskMap.put(this.task.info.url, this.task.info);
        SharedPrefsUtil.saveMap(this.task.manager.context, "DOWNLOAD_MAPS", this.task.manager.taskMap);
        org.greenrobot.eventbus.EventBus.getDefault().post(this.task.info);
    }
}
