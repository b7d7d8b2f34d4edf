package app.downloader;

import java.io.IOException;

/**
 * Posted when the transfer throws an IOException. It marks the entry failed and keeps it in
 * taskMap, so it stays in the stored map.
 */
public final class DownloadErrorTask implements Runnable {
    public final IOException e;
    public final DownloadManager2.DownloadTask task;

    public DownloadErrorTask(DownloadManager2.DownloadTask task, IOException e) {
        this.task = task;
        this.e = e;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.task.listener.onError(this.e.toString());
        DownloadManager2.DownloadTask downloadTask = this.task;
        // 5: failed
        downloadTask.info.status = 5;
        downloadTask.manager.taskMap.put(downloadTask.info.url, this.task.info);
        DownloadManager2.DownloadTask downloadTask2 = this.task;
        // Saves the whole task map under DOWNLOAD_MAPS, not just this entry.
        SharedPrefsUtil.saveMap(downloadTask2.manager.context, "DOWNLOAD_MAPS", downloadTask2.manager.taskMap);
        org.greenrobot.eventbus.EventBus.getDefault().post(this.task.info);
    }
}
