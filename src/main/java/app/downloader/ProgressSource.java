/*
 * Forwarding source that counts the bytes read. On each read it updates the entry's downloaded
 * size and status and schedules onProgress on the main thread. It also saves the body's map and
 * posts the entry on EventBus.
 */
package app.downloader;

import java.io.IOException;
import java.util.Map;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public final class ProgressSource extends ForwardingSource {
    public long bytesRead;
    public final ProgressResponseBody body;

    public ProgressSource(ProgressResponseBody body, Source source) {
        super(source);
        this.body = body;
    }

    /** Reads at most 8192 bytes per call and reports the progress. */
    @Override
    public final long read(Buffer sink, long byteCount) throws IOException {
        long read = super.read(sink, 8192L);
        // At end of stream read returns -1, which adds nothing to the count.
        this.bytesRead += read != -1 ? read : 0;
        if (this.body.listener != null) {
            this.body.info.downloadedSize = this.bytesRead + this.body.offset;
            // The runnable reads info only when it runs on the main thread, so it may show a size
            // from a later read.
            this.body.mainHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    body.listener.onProgress(body.info.downloadedSize, body.info.totalSize);
                }
            });
            // 1: downloading
            this.body.info.status = 1;
            Map<String, MapDownloadInfo> map = this.body.taskMap;
            if (map != null) {
                map.put(this.body.info.url, this.body.info);
                SharedPrefsUtil.saveMap(this.body.context, "DOWNLOAD_MAPS", this.body.taskMap);
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(this.body.info);
        }
        return read;
    }
}
