/*
 * Opens MainActivity in a new task for every broadcast it gets, without checking action or data.
 * NEW_TASK is needed because the receiver's context is not an activity.
 */
package net.dallevan.mrpstore.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dallevan.mrpstore.MainActivity;

// SecretCodeReceiver - 秘密代码广播接收器
public class SecretCodeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }
}
