/*
 * Handles an I/O failure during a download. It passes the exception text to the listener, marks
 * the entry failed, stores it under its url in the running map, persists that map and posts the
 * entry on EventBus.
 */
package app.downloader;

import java.io.IOException;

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
        // 5: failed
        this.task.info.status = 5;
        this.task.manager.taskMap.put(this.task.info.url, this.task.info);
        SharedPrefsUtil.saveMap(this.task.manager.context, "DOWNLOAD_MAPS", this.task.manager.taskMap);
        org.greenrobot.eventbus.EventBus.getDefault().post(this.task.info);
    }
}
