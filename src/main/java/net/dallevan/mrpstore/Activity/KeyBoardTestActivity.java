/*
 * Shows the name and numeric code of each key the user presses. onKeyDown passes every key event
 * to showKeyInfo and consumes it, and also hands Back to a double-press exit handler. A receiver
 * registered in onCreate and removed in onDestroy catches Home and recent-apps presses, which
 * never reach onKeyDown, and shows them through the same showKeyInfo path.
 */
package net.dallevan.mrpstore.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import app.http2.DoubleBackExitHandler;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.R;

public class KeyBoardTestActivity extends SignatureCheckActivity {
    public static final int REQUEST_NONE = 0;
    
    public TextView keyNameView;
    public TextView keyCodeView;
    public DoubleBackExitHandler backHandler;
    public SystemDialogReceiver dialogReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.activity_key_board_test);
        backHandler = new DoubleBackExitHandler(this);
        keyNameView = findViewById(R.id.keyName);
        keyCodeView = findViewById(R.id.keyCode);

        dialogReceiver = new SystemDialogReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(dialogReceiver, filter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dialogReceiver);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for every code keeps the default handling from running, so Back is handed
        // to DoubleBackExitHandler instead of closing the screen directly.
        showKeyInfo(keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) backHandler.handleBackPress();
        return true;
    }

    public final void showKeyInfo(int keyCode) {
        String keyName = KeyEvent.keyCodeToString(keyCode);
        // The stripped prefix is eight characters long, so "KEYCODE_VOLUME_UP" becomes
        // "VOLUME_UP"; names without the prefix are shown unchanged.
        if (keyName.startsWith("KEYCODE_")) keyName = keyName.substring(8);
        keyNameView.setText(keyName);
        keyCodeView.setText(String.valueOf(keyCode));
    }

    /**
     * Infers Home and recent-apps presses from the reason extra of the close-system-dialogs
     * broadcast and shows them with the matching key codes plus a toast.
     */
    public final class SystemDialogReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts with no reason, or with a reason other than the two checked below,
                // change nothing.
                if(reason != null) {
                    if (reason.equals("homekey")) {
                        showKeyInfo(KeyEvent.KEYCODE_HOME);
                        showToast("Home键按下");
                    } else if (reason.equals("recentapps")) {
                        showKeyInfo(KeyEvent.KEYCODE_APP_SWITCH);
                        showToast("多任务键按下");
                    }
                }
            }
        }
    }
}
