package app.downloader;

import callback.DownloadListener;
import v6.s_2;
import v6.z_2;

public final class DownloadInterceptor implements s_2 {
    public final DownloadManager2 manager;
    public final DownloadListener listener;
    public final MapDownloadInfo info;

    public DownloadInterceptor(DownloadManager2 manager2, DownloadListener listener2, MapDownloadInfo info2) {
        this.manager = manager2;
        this.listener = listener2;
        this.info = info2;
    }

    /** Wraps the response body so that reading it reports download progress. */
    @Override
    public final z_2 a(z6.f_2 chain) {
        // The request proceeds first; only the body of the returned response is replaced.
        z_2 proceed = chain.a(chain.f);
        z_2.a_2 newBuilder = new z_2.a_2(proceed);
        // Progress is counted on top of info.downloadedSize as it is at this point, so a resumed
        // download reports its overall total.
        newBuilder.g = new ProgressResponseBody(this.manager.context, proceed.g, this.listener, this.info);
        return newBuilder.a();
    }
}
