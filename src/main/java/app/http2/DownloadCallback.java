package app.http2;

import android.net.Uri;

/** UpdateDownloader's callback: the finished download's Uri. */
public interface DownloadCallback {
    void onDownloaded(Uri uri);
}
