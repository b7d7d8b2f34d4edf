/*
 * Handles the two broadcast actions attached to download notifications. A cancel tap collapses the
 * status bar through reflection and then relays a local broadcast to in-app listeners. A
 * completion action clears notification id 2.
 */
package net.dallevan.mrpstore.Receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DownloadReceiver extends BroadcastReceiver {

    public DownloadReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("DOWNLOAD_Cancel")){
            try {
                // 收起状态栏
                Object statusBarObj = context.getSystemService("statusbar");

                Method collapseMethod;
                // The collapse method name differs by SDK level: it is collapse up to Jelly Bean
                // and collapsePanels later. Any reflection failure is only logged, so the local
                // cancel broadcast below is still sent.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    collapseMethod = statusBarObj.getClass().getMethod("collapse");
                } else {
                    collapseMethod = statusBarObj.getClass().getMethod("collapsePanels");
                }
                collapseMethod.invoke(statusBarObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("local_DOWN_Canceled"));
        }else if (action.equals("DOWNLOAD_OK")){
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(2);
        }
    }
}
