/*
 * OkHttp interceptor that lets the request through unchanged and replaces the response body with a
 * ProgressResponseBody. Progress is then reported while the caller reads the body, not when the
 * headers arrive.
 */
package app.downloader;

import callback.DownloadListener;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class DownloadInterceptor implements Interceptor {
    public final DownloadManager2 manager;
    public final DownloadListener listener;
    public final MapDownloadInfo info;

    public DownloadInterceptor(DownloadManager2 manager, DownloadListener listener, MapDownloadInfo info) {
        this.manager = manager;
        this.listener = listener;
        this.info = info;
    }

    /** Wraps the response body so that reading it reports download progress. */
    @Override
    public final Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Response.Builder builder = response.newBuilder();
        // The original body becomes the delegate, so progress counting and saving only happen when
        // reading goes through this new body.
        builder.body(new ProgressResponseBody(this.manager.context, response.body(), this.listener, this.info));
        return builder.build();
    }
}
