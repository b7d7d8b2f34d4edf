/*
 * Robolectric tests of the two ways a dial code opens the app. In the first, an ordered
 * outgoing-call broadcast carrying the code goes through the manifest receiver. A final result
 * receiver then reads the number that was left for the dialler, and the test checks that
 * MainActivity was started. In the second, a secret-code broadcast is resolved through the
 * manifest's filters to SecretCodeReceiver, which is then invoked directly. Both tests expect
 * MainActivity to be started with FLAG_ACTIVITY_NEW_TASK.
 */
package net.dallevan.mrpstore.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import net.dallevan.mrpstore.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneBroadcastReceiverTest {

    @Test
    public void dialCodeOpensMainActivityAndCancelsTheCall() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array so the anonymous receiver can write back a value; "unset" tells
        // apart a receiver that never ran from one that saw null.
        final String[] finalNumber = {"unset"};
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "*#220807#");
        // The manifest receiver runs first; the result receiver sees the number it left for the dialler.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // In an ordered broadcast the final receiver sees the result data as earlier
                // receivers left it; null means the manifest receiver cleared the number, so no
                // call gets placed.
                finalNumber[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "*#220807#", null);
        // Ordered broadcasts are delivered on the main looper, so nothing has run until it is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masking out the other flags checks only NEW_TASK, which a start from a receiver's
        // non-activity context requires.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(finalNumber[0]);
    }

    @Test
    public void secretCodeOpensMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // What the dialler broadcasts for *#*#220807#*#*; the manifest routes it to SecretCodeReceiver.
        Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://220807"));
        // Resolving through the package manager checks the manifest filter (action,
        // android_secret_code scheme and host) rather than calling the receiver blindly.
        assertEquals(SecretCodeReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(code, 0).get(0).activityInfo.name);
        // The receiver is called directly with the application context, so its start is recorded
        // on the application's shadow.
        new SecretCodeReceiver().onReceive(app, code);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
