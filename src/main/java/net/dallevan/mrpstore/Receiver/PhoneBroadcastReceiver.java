/*
 * Watches outgoing call broadcasts, and when the dialled number equals one fixed code it opens
 * MainActivity in a new task. It then sets the result data to null so the call is not placed.
 */
package net.dallevan.mrpstore.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dallevan.mrpstore.MainActivity;

// PhoneBroadcastReceiver - 拨打电话广播接收器
public class PhoneBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intentAction)) {
            String phone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if ("*#220807#".equals(phone)) {
                Intent mainIntent = new Intent(context, MainActivity.class);
                // A receiver's context is not an activity, so NEW_TASK is required to start one.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
                // 取消本次拨号
                setResultData(null);
            }
        }
    }
}
