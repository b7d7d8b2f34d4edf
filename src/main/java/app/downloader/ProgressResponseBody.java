package app.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import callback.DownloadListener;
import f7.f_2;
import f7.r_2;

import java.util.Map;

import v6.b0_2;
import v6.t_2;

public final class ProgressResponseBody extends b0_2 {
    public b0_2 delegateBody;
    public Context context;
    public r_2 bufferedSource;
    public DownloadListener listener;
    public Handler mainHandler;
    public MapDownloadInfo info;
    public long offset;
    public Map<String, MapDownloadInfo> taskMap;

    public ProgressResponseBody(Context context, b0_2 delegateBody, DownloadListener listener, MapDownloadInfo info) {
        this.delegateBody = delegateBody;
        this.listener = listener;
        this.info = info;
        this.context = context;
        // The size already downloaded in an earlier attempt; this body's progress is added to it.
        offset = info.downloadedSize;
        taskMap = SharedPrefsUtil.loadMap(context, "DOWNLOAD_MAPS");
        // The total is taken from the body only when info has none yet, so a stored total is kept.
        if (info.totalSize <= 0) {
            this.info.totalSize = delegateBody.c();
            if (taskMap != null) {
                taskMap.put(this.info.url, this.info);
                SharedPrefsUtil.saveMap(context, "DOWNLOAD_MAPS", taskMap);
            }
        }
        // Progress callbacks are posted to the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override // v6.b0_2
    public final t_2 e() {
        return delegateBody.e();
    }

    @Override // v6.b0_2
    public final f_2 f() {
        // Created once, so every read goes through the same ProgressSource and its byte count.
        if (bufferedSource == null) {
            bufferedSource = new r_2(new ProgressSource(this, delegateBody.f()));
        }
        return bufferedSource;
    }

    @Override // v6.b0_2
    public final long c() {
        return delegateBody.c();
    }
}
