/*
 * Handles an exception raised while handling a response, choosing what to do from the entry's
 * current status. A paused entry reports a pause and a cancelled one a cancel. Any other status is
 * reported as an error and stored as failed. In every branch the entry is then posted on EventBus.
 */
package app.downloader;

import android.util.Log;

import callback.DownloadListener;
import okhttp3.Response;

public final class DownloadResponseErrorTask implements Runnable {
    public final Exception e;
    public final Response response;
    public final DownloadManager2.DownloadTask task;

    public DownloadResponseErrorTask(DownloadManager2.DownloadTask task, Response response, Exception e) {
        this.task = task;
        this.response = response;
        this.e = e;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int status = this.task.info.status;
        // 2: paused, 3: cancelled, anything else is treated as a failure
        if (status == 2) {
            Log.e("download pause.", "" + this.response.code());
            this.task.listener.onPause();
        } else if (status != 3) {
            Log.e("onResponse fail status", "" + this.response.code());
            DownloadListener downloadListener = this.task.listener;
            StringBuilder message = new StringBuilder("onResponse saveFile fail.");
            message.append(this.e.toString());
            downloadListener.onError(message.toString());
            this.task.info.status = 5;
            this.task.manager.taskMap.put(this.task.info.url, this.task.info);
            SharedPrefsUtil.saveMap(this.task.manager.context, "DOWNLOAD_MAPS", this.task.manager.taskMap);
        } else {
            Log.e("download cancle.", "" + this.response.code());
            this.task.listener.onCancel();
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(this.task.info);
    }
}
