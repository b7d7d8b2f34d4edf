package app.http2;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Downloads with the system DownloadManager into path (a folder under external storage) and hands
 * the finished download's Uri to the callback on the main thread; a failed one shows "下载失败".
 */
public final class SystemDownloader {
    public Activity context;
    public String url;
    public String fileName;
    public String path;
    public DownloadCallback callback;

    public void startDownload() {
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(path, fileName);
        final long id = manager.enqueue(request);
        final Context appContext = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return;
                }
                appContext.unregisterReceiver(this);
                // A failed download is broadcast as complete too; it has no file (null Uri).
                Uri uri = manager.getUriForDownloadedFile(id);
                if (uri == null) {
                    Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                    callback.onFailed();
                    return;
                }
                callback.onDownloaded(uri);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }
}
