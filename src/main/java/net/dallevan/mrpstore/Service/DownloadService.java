/*
 * Runs one download in a bound service and builds its notifications. A client binds, gets the
 * binder from onBind and calls startDownload. That call stores link, path, title and icon in
 * shared fields, clears the target file, starts a DownloadTask and puts the service in the
 * foreground with a 0% notification. buildNotification is static but reads those same fields for a
 * details notification, so it should follow startDownload. The channel helpers create the download
 * channel and check it or open its settings.
 */
package net.dallevan.mrpstore.Service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.Receiver.DownloadReceiver;

import config.AppConfig;

import androidx.core.app.NotificationCompat;

import callback.DownloadListener;
import download.DownloadTask;

public class DownloadService extends Service {
    /**
     * startDownload does nothing while this is non-null, so at most one task is started through
     * it.
     */
    public DownloadTask task = null;
    public String link = null;
    public String filePath = null;
    public static final int UNSET_CODE = 0;
    public String title = "";
    public Bitmap largeIcon = null;

    /**
     * Passed to each DownloadTask that startDownload creates.
     */
    public DownloadListener listener = new DownloadListener() {
    };
    public DownloadBinder binder = new DownloadBinder();

    public final class DownloadBinder extends Binder {

        public final void startDownload(String link,String filePath, Bitmap largeIcon, String title) {
            // Fields are assigned before the task starts because buildNotification later reads
            // title, filePath and link from this instance.
            if (task == null) {
                DownloadService.this.link = link;
                DownloadService.this.filePath = filePath;
                DownloadService.this.title = title;
                DownloadService.this.largeIcon = largeIcon;
                {
                    // Parent directories are created and any existing file at the path is deleted
                    // before the task writes to that path.
                    File file = new File(filePath);
                    //不存在则创建
                    if (file.getParentFile() != null && !file.getParentFile().exists()){
                        file.getParentFile().mkdirs();
                    }
                    if(file.exists()){
                        file.delete();
                    }
                }
                task = new DownloadTask(listener);
                task.execute(DownloadService.this.link,DownloadService.this.filePath);
                // Notification id 1 holds the progress; percent 0 gives an empty bar with a cancel
                // action.
                startForeground(1,buildNotification(DownloadService.this,largeIcon,"正在下载",title,0));
                Toast.makeText(DownloadService.this, "下载中...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * percent: 0 or more shows progress and a cancel action; -1 builds a plain auto-cancel
     * notification; any other negative value becomes a notification id for a details action.
     */
    public static Notification buildNotification(DownloadService context, Bitmap icon, String head, String downloadTitle, int percent){
        // Stays empty below Android 8.0, where NotificationCompat ignores the channel id.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // 唯一的通知通道的id.
            channelId = AppConfig.DOWNLOAD_CHANNEL_ID;

            // Android 8.0以上的系统,新建消息通道
            //用户可见的通道名称
            String channelName = "下载服务";
            //通道的重要程度
            int importance = NotificationManager.IMPORTANCE_NONE;
            // Runs on every build; the platform keeps a user's changes when an existing channel id
            // is registered again.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // True marks a plain open of the app; the details action below sends false with the
        // download's data.
        mainIntent.putExtra("MAIN_ACTION",true);
        PendingIntent mainPending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            mainPending = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_MUTABLE);
        }else{
            mainPending = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_download);
        // Falls back to the bundled mrp drawable when no icon is given; decodeResource can still
        // return null, hence the check before resizing.
        icon = icon == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.mrp) : icon;
        if (icon != null){
            icon = icon_resize(icon,builder,context.getResources());
        }
        builder.setLargeIcon(icon);
        builder.setContentIntent(mainPending);
        builder.setContentTitle(head + " " +downloadTitle);
        // Non-negative percent is the in-progress state: text, subtext and a determinate bar out
        // of 100, plus a cancel button.
        if(percent >= 0){
            builder.setContentText(percent + "%");
            builder.setSubText(percent + "%");
            builder.setProgress(100, percent, false);

            // Explicit intent to DownloadReceiver, which collapses the status bar and sends
            // local_DOWN_Canceled.
            Intent cancelIntent = new Intent(context, DownloadReceiver.class);
            cancelIntent.setAction("DOWNLOAD_Cancel");

            PendingIntent cancelPending;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                cancelPending = PendingIntent.getBroadcast(context,0,cancelIntent,PendingIntent.FLAG_MUTABLE);
            }else{
                cancelPending = PendingIntent.getBroadcast(context,0,cancelIntent,0);
            }

            builder.addAction(R.drawable.ic_close_one, "取消下载", cancelPending);

        }else{
            builder.setAutoCancel(true);

            // -1 gives a notification that removes itself after 10000 ms, which is 10 seconds.
            if(percent == -1){
                builder.setTimeoutAfter(10000);
            }else {
                // Title, path and link come from the fields startDownload set on this service
                // instance.
                String title = context.title;
                // Example: percent -3 gives notificationId 3. It is passed as an extra and as the
                // PendingIntent request code, so each id gets its own PendingIntent and
                // FLAG_UPDATE_CURRENT does not overwrite another id's extras.
                int notificationId = percent * -1;

                Intent actionIntent = new Intent(context, MainActivity.class);
                actionIntent.putExtra("TITLE", title);
                actionIntent.putExtra("PATH",context.filePath);
                actionIntent.putExtra("LINK",context.link);
                actionIntent.putExtra("notificationId", notificationId);
                actionIntent.putExtra("MAIN_ACTION",false);

                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    pendingIntent = PendingIntent.getActivity(context, notificationId, actionIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    pendingIntent = PendingIntent.getActivity(context, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                builder.addAction(R.drawable.ic_attention, "查看详情", pendingIntent);
            }
        }

        return builder.build();

    }

    /**
     * Creates the download channel first so getNotificationChannel finds it, then reads its
     * importance. NotificationChannel is an Android 8.0 API, so this needs API 26 or later.
     */
    public static boolean isChannelEnabled(Context context){
        String channelId = AppConfig.DOWNLOAD_CHANNEL_ID;
        // 新建消息通道
        //用户可见的通道名称
        String channelName = "下载服务";
        //通道的重要程度
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationChannel = notificationManager.getNotificationChannel(channelId);
        int state=notificationChannel.getImportance();
        // IMPORTANCE_NONE means the user turned the channel off.
        return state != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Opens the system settings page for the download channel and shows a toast asking the user to
     * turn it on. The result returns to the activity under request code 2022.
     */
    public static void openNotificationSettings(Activity activity){

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

        intent.putExtra(Settings.EXTRA_CHANNEL_ID, AppConfig.DOWNLOAD_CHANNEL_ID);

        activity.startActivityForResult(intent, 2022);
        Toast.makeText(activity,"下载通知不能关闭，请手动将通知打开",Toast.LENGTH_LONG).show();
    }

    // 旧版本系统上按通知大图标的最大尺寸缩小图标
    private static Bitmap icon_resize(Bitmap largeIcon,NotificationCompat.Builder builder,Resources resources) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1){
            int largeIconWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int largeIconHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            if (largeIcon.getWidth() > largeIconWidth || largeIcon.getHeight() > largeIconHeight) {
                // Taking the smaller ratio keeps the aspect ratio, and Math.max(1, ...) keeps the
                // divisor non-zero. Example: a 256x128 icon against a 64x64 limit gives min(0.25,
                // 0.5) = 0.25, so the result is 64x32.
                double shrinkFactor = Math.min((double)largeIconWidth / (double)Math.max(1, largeIcon.getWidth()), (double)largeIconHeight / (double)Math.max(1, largeIcon.getHeight()));
                int scaleBitmapWidth = (int)Math.ceil((double)largeIcon.getWidth() * shrinkFactor);
                int scaleBitmapHeight = (int)Math.ceil((double)largeIcon.getHeight() * shrinkFactor);
                largeIcon = Bitmap.createScaledBitmap(largeIcon, scaleBitmapWidth, scaleBitmapHeight, true);
            }
        }
        // Returned unchanged on Android 8.1 and later, or when the icon already fits.
        return largeIcon;
    }
}
