package download;

import app.downloader.DownloadManager2;
import callback.DownloadListener;
import net.dallevan.mrpstore.MyApplication;

/**
 * One download of the download service: runs through DownloadManager2, reporting to the listener.
 */
public final class DownloadTask {
    public final DownloadListener listener;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    public final void execute(String url, String path) {
        DownloadManager2.getInstance(MyApplication.context).download(url, path, listener);
    }
}
