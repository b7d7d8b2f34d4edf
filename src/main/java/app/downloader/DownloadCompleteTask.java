/*
 * Runs when a download finishes. It passes the saved file to the listener, marks the entry
 * completed and moves it from the manager's running map to its completed map. It then persists
 * both maps and posts the entry on the default EventBus.
 */
package app.downloader;

import java.io.File;

public final class DownloadCompleteTask implements Runnable {
    public final File file;
    public final DownloadManager2.DownloadTask task;

    public DownloadCompleteTask(DownloadManager2.DownloadTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.task.listener.onComplete(this.file);
        // 4: completed; moves the entry from the running tasks to the completed ones
        this.task.info.status = 4;
        this.task.manager.taskMap.remove(this.task.info.url);
        this.task.manager.completeMap.put(this.task.info.url, this.task.info);
        // Both maps are saved because the entry left one and joined the other, so after a reload
        // it appears only among the completed ones.
        SharedPrefsUtil.saveMap(this.task.manager.context, "DOWNLOAD_MAPS", this.task.manager.taskMap);
        SharedPrefsUtil.saveMap(this.task.manager.context, "COMPLETE_MAPS", this.task.manager.completeMap);
        org.greenrobot.eventbus.EventBus.getDefault().post(this.task.info);
    }
}
