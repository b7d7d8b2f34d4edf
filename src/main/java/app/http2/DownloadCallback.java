package app.http2;

import android.net.Uri;

/** SystemDownloader's callback: the finished download's Uri, or the end of a failed one. */
public interface DownloadCallback {
    void onDownloaded(Uri uri);

    /** The download failed; SystemDownloader has shown "下载失败". */
    default void onFailed() {
    }
}
