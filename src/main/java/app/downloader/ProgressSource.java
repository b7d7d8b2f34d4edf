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
        // End of stream (-1) adds nothing, so bytesRead stays the number of bytes actually
        // received.
        this.bytesRead += read != -1 ? read : 0;
        // Without a listener, bytes are only counted; nothing is updated or saved.
        if (this.body.listener != null) {
            ProgressResponseBody progressResponseBody = this.body;
            // Adds the resume offset. For example, offset 1000 plus 500 bytes read now gives
            // downloadedSize 1500.
            progressResponseBody.info.downloadedSize = this.bytesRead + progressResponseBody.offset;
            // The callback reads info when it runs, so it may report a later value than the one
            // this read produced.
            progressResponseBody.mainHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    ProgressResponseBody progressResponseBody2 = ProgressSource.this.body;
                    progressResponseBody2.listener.onProgress(progressResponseBody2.info.downloadedSize, progressResponseBody2.info.totalSize);
                }
            });
            ProgressResponseBody progressResponseBody2 = this.body;
            // 1: downloading
            progressResponseBody2.info.status = 1;
            Map<String, MapDownloadInfo> map = progressResponseBody2.taskMap;
            // loadMap returns null on failure, and saving is then skipped.
            if (map != null) {
                map.put(progressResponseBody2.info.url, progressResponseBody2.info);
                ProgressResponseBody progressResponseBody3 = this.body;
                SharedPrefsUtil.saveMap(progressResponseBody3.context, "DOWNLOAD_MAPS", progressResponseBody3.taskMap);
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(this.body.info);
        }
        return read;
    }
}
