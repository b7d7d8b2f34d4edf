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

/**
 * Runs one download at a time and keeps the notification in step with it.
 */
public class DownloadService extends Service {
    public DownloadTask task = null;
    public String link = null;
    public String filePath = null;
    public static final int UNSET_CODE = 0;
    public String title = "";
    public Bitmap largeIcon = null;

    public DownloadListener listener = new DownloadListener() {
    };
    public DownloadBinder binder = new DownloadBinder();

    public final class DownloadBinder extends Binder {

        public final void startDownload(String link,String filePath, Bitmap largeIcon, String title) {
            // Calls are ignored while a task exists, so a second download cannot replace the
            // running one.
            if (task == null) {
                DownloadService.this.link = link;
                DownloadService.this.filePath = filePath;
                DownloadService.this.title = title;
                DownloadService.this.largeIcon = largeIcon;
                {
                    File dw_file = new File(filePath);
                    //不存在则创建
                    if (dw_file.getParentFile() != null && !dw_file.getParentFile().exists()){
                        dw_file.getParentFile().mkdirs();
                    }
                    if(dw_file.exists()){
                        dw_file.delete();
                    }
                }
                task = new DownloadTask(listener);
                task.execute(DownloadService.this.link,DownloadService.this.filePath);
                // Foreground notification id 1 starts at 0 percent with a cancel action.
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
     * percentage_num: 0 or more shows progress and a cancel action; -1 builds a plain auto-cancel
     * notification; any other negative value becomes a notification id for a details action.
     */
    public static Notification buildNotification(DownloadService context, Bitmap Icon, String head, String Title, int percentage_num){
        // Stays empty below Android 8.0, where channels do not exist.
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // 唯一的通知通道的id.
            NOTIFICATION_CHANNEL_ID = AppConfig.DOWNLOAD_CHANNEL_ID;

            // Android 8.0以上的系统,新建消息通道
            //用户可见的通道名称
            String channelName = "下载服务";
            //通道的重要程度
            int importance = NotificationManager.IMPORTANCE_NONE;
            // Creating a channel that already exists keeps the importance the user chose.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }

        Intent SubIntent = new Intent(context, MainActivity.class);
        SubIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SubIntent.putExtra("MAIN_ACTION",true);
        PendingIntent MainPending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // Android 12 and later require an explicit mutability flag on every PendingIntent.
            MainPending = PendingIntent.getActivity(context, 0, SubIntent, PendingIntent.FLAG_MUTABLE);
        }else{
            MainPending = PendingIntent.getActivity(context, 0, SubIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_download);
        // Falls back to the app's own icon; decoding can still give null, which the check below
        // handles.
        Icon = Icon == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.mrp) : Icon;
        if (Icon != null){
            Icon = icon_resize(Icon,builder,context.getResources());
        }
        builder.setLargeIcon(Icon);
        builder.setContentIntent(MainPending);
        builder.setContentTitle(head + " " +Title);
        if(percentage_num >= 0){
            builder.setContentText(percentage_num + "%");
            builder.setSubText(percentage_num + "%");
            builder.setProgress(100, percentage_num, false);

            Intent intent1 = new Intent(context, DownloadReceiver.class);
            intent1.setAction("DOWNLOAD_Cancel");

            PendingIntent pintent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                pintent = PendingIntent.getBroadcast(context,0,intent1,PendingIntent.FLAG_MUTABLE);
            }else{
                pintent = PendingIntent.getBroadcast(context,0,intent1,0);
            }

            // Cancel action broadcasts "DOWNLOAD_Cancel" to DownloadReceiver.
            builder.addAction(R.drawable.ic_close_one, "取消下载", pintent);

        }else{
            builder.setAutoCancel(true);

            if(percentage_num == -1){
                builder.setTimeoutAfter(10000);
            }else {
                String title = context.title;
                // For example, -5 gives id 5; it is also the request code, so each id keeps its
                // own PendingIntent extras.
                int notificationId = percentage_num * -1;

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
     * Uses the channel API, so it only works on Android 8.0 and later.
     */
    public static boolean isChannelEnabled(Context context){
        String NOTIFICATION_CHANNEL_ID = AppConfig.DOWNLOAD_CHANNEL_ID;
        // 新建消息通道
        //用户可见的通道名称
        String channelName = "下载服务";
        //通道的重要程度
        int importance = NotificationManager.IMPORTANCE_NONE;
        // The channel is created first so the lookup below never finds it missing. On a first call
        // it starts at IMPORTANCE_NONE, so the result is false until the user enables it.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationChannel = NM.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        int state=notificationChannel.getImportance();
        // IMPORTANCE_NONE means the user turned the channel off.
        return state != NotificationManager.IMPORTANCE_NONE;
    }

    public static void openNotificationSettings(Activity activity){

        // Opens the system settings page for this app's download channel.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

        intent.putExtra(Settings.EXTRA_CHANNEL_ID, AppConfig.DOWNLOAD_CHANNEL_ID);

        activity.startActivityForResult(intent, 2022);
        Toast.makeText(activity,"下载通知不能关闭，请手动将通知打开",Toast.LENGTH_LONG).show();
    }

    // 旧版本系统上按通知大图标的最大尺寸缩小图标
    private static Bitmap icon_resize(Bitmap largeIcon,NotificationCompat.Builder builder,Resources resources) {
        // On 8.1 and later the icon is returned unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1){
            int largeIconWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int largeIconHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            if (largeIcon.getWidth() > largeIconWidth || largeIcon.getHeight() > largeIconHeight) {
                // Keeps the aspect ratio, and Math.max(1, ...) avoids division by zero. Example: a
                // 512x256 icon with a 64x64 limit gives min(0.125, 0.25) = 0.125, so the result is
                // 64x32.
                double shrinkFactor = Math.min((double)largeIconWidth / (double)Math.max(1, largeIcon.getWidth()), (double)largeIconHeight / (double)Math.max(1, largeIcon.getHeight()));
                int scaleBitmapWidth = (int)Math.ceil((double)largeIcon.getWidth() * shrinkFactor);
                int scaleBitmapHeight = (int)Math.ceil((double)largeIcon.getHeight() * shrinkFactor);
                largeIcon = Bitmap.createScaledBitmap(largeIcon, scaleBitmapWidth, scaleBitmapHeight, true);
            }
        }
        return largeIcon;
    }
}
