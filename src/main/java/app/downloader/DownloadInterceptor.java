package app.downloader;

import callback.DownloadListener;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class DownloadInterceptor implements Interceptor {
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
    public final Response intercept(Chain chain) throws IOException {
        // The request proceeds first; only the body of the returned response is replaced.
        Response proceed = chain.proceed(chain.request());
        Response.Builder newBuilder = proceed.newBuilder();
        // Progress is counted on top of info.downloadedSize as it is at this point, so a resumed
        // download reports its overall total.
        newBuilder.body(new ProgressResponseBody(this.manager.context, proceed.body(), this.listener, this.info));
        return newBuilder.build();
    }
}
