/*
 * Response body that takes its type and length from the wrapped body but serves its bytes through
 * a ProgressSource. It holds the state that source updates: the entry, the starting offset, a copy
 * of the stored running map and a main-thread handler.
 */
package app.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import callback.DownloadListener;
import okio.BufferedSource;
import okio.Okio;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

public final class ProgressResponseBody extends ResponseBody {
    public ResponseBody delegateBody;
    public Context context;
    public BufferedSource bufferedSource;
    public DownloadListener listener;
    public Handler mainHandler;
    public MapDownloadInfo info;
    public long offset;
    public Map<String, MapDownloadInfo> taskMap;

    public ProgressResponseBody(Context context, ResponseBody delegateBody, DownloadListener listener, MapDownloadInfo info) {
        this.delegateBody = delegateBody;
        this.listener = listener;
        this.info = info;
        this.context = context;
        // Offset is the size already downloaded, so progress counts on from it; for example, with
        // 1000 bytes stored, reading 500 more gives 1500.
        offset = info.downloadedSize;
        taskMap = SharedPrefsUtil.loadMap(context, "DOWNLOAD_MAPS");
        // The total is taken from the response only when none is known yet; OkHttp reports -1 when
        // the length is unknown, and that value would then be stored.
        if (info.totalSize <= 0) {
            this.info.totalSize = delegateBody.contentLength();
            // taskMap is null when nothing was stored or loading failed; then neither this body
            // nor its ProgressSource writes progress to preferences.
            if (taskMap != null) {
                taskMap.put(this.info.url, this.info);
                SharedPrefsUtil.saveMap(context, "DOWNLOAD_MAPS", taskMap);
            }
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override // okhttp3.ResponseBody
    public final MediaType contentType() {
        return delegateBody.contentType();
    }

    @Override // okhttp3.ResponseBody
    public final BufferedSource source() {
        // Built once, so repeated calls share one source and one byte count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ProgressSource(this, delegateBody.source()));
        }
        return bufferedSource;
    }

    @Override // okhttp3.ResponseBody
    public final long contentLength() {
        return delegateBody.contentLength();
    }
}
