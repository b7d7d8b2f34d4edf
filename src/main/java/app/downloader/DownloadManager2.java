/*
 * Starts a file download through OkHttp and streams the response body to the target file on
 * OkHttp's own thread. Each download is recorded in a URL-keyed task map that is saved to shared
 * preferences before the request starts. The outcome is posted to the main thread as a runnable
 * that wraps a DownloadTask. One instance is created lazily from the application context, and its
 * constructor restores the pending and completed maps saved earlier.
 */
package app.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import callback.DownloadListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's own downloader: an OkHttp GET whose body is counted by DownloadInterceptor, written to
 * the given path; the results are posted to the main thread as Download*Task runnables.
 */
public final class DownloadManager2 {
    private static DownloadManager2 instance;

    public Context context;
    /**
     * Keyed by URL, so starting the same URL again replaces the earlier entry.
     */
    public HashMap<String, MapDownloadInfo> taskMap;
    public HashMap<String, MapDownloadInfo> completeMap;
    public final OkHttpClient client = new OkHttpClient();
    public final Handler handler = new Handler(Looper.getMainLooper());

    private DownloadManager2(Context context) {
        this.context = context;
        Map<String, MapDownloadInfo> tasks = SharedPrefsUtil.loadMap(context, "DOWNLOAD_MAPS");
        Map<String, MapDownloadInfo> completed = SharedPrefsUtil.loadMap(context, "COMPLETE_MAPS");
        // loadMap can return null when nothing was saved; copying into a new HashMap gives a
        // mutable map in both cases.
        taskMap = tasks != null ? new HashMap<>(tasks) : new HashMap<>();
        completeMap = completed != null ? new HashMap<>(completed) : new HashMap<>();
    }

    public static synchronized DownloadManager2 getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, and only as its application context, so the
            // instance never holds an activity.
            instance = new DownloadManager2(context.getApplicationContext());
        }
        return instance;
    }

    /** Returns the started call; cancelling it stops the transfer. */
    public Call download(String url, String filePath, DownloadListener listener) {
        final File file = new File(filePath);
        MapDownloadInfo info = new MapDownloadInfo(url);
        info.fileName = file.getName();
        info.filePath = filePath;
        // The entry is saved before the request is sent, so the record exists even if the transfer
        // never finishes.
        taskMap.put(url, info);
        SharedPrefsUtil.saveMap(context, "DOWNLOAD_MAPS", taskMap);
        final DownloadTask task = new DownloadTask(this, listener, info);
        // newBuilder shares the base client's pool and settings, while each call gets its own
        // interceptor bound to this listener and info.
        OkHttpClient downloadClient = client.newBuilder().addInterceptor(new DownloadInterceptor(this, listener, info)).build();
        Call call = downloadClient.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs on an OkHttp thread; posting hands the error report to the main
                // thread.
                handler.post(new DownloadErrorTask(task, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 200 and 206 are accepted; a 404, for example, closes the response and posts
                // a status error without touching the file.
                if (response.code() != HttpURLConnection.HTTP_OK && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    response.close();
                    handler.post(new DownloadStatusErrorTask(task, response));
                    return;
                }
                // The file is opened without append, so any existing file at this path is
                // replaced.
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    // A read or write error posts a response error and returns, so the complete
                    // task is never posted for it.
                    handler.post(new DownloadResponseErrorTask(task, response, e));
                    return;
                }
                // Reached only after the whole body is written and try-with-resources has closed
                // both streams.
                handler.post(new DownloadCompleteTask(task, file));
            }
        });
        return call;
    }

    /**
     * Carries the manager, listener and info together, so every posted result task has all it
     * needs about one download.
     */
    public static final class DownloadTask {
        public final DownloadManager2 manager;
        public final DownloadListener listener;
        public final MapDownloadInfo info;

        public DownloadTask(DownloadManager2 manager, DownloadListener listener, MapDownloadInfo info) {
            this.manager = manager;
            this.listener = listener;
            this.info = info;
        }
    }
}
