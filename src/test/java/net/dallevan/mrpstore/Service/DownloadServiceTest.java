package net.dallevan.mrpstore.Service;

import static net.dallevan.mrpstore.StoreListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.Receiver.DownloadReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import store.StoreServer;

/** DownloadService's foreground notification and its actions, served by DownloadReceiver and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void downloadShowsTheNotificationWhoseActionsCancelAndOpenTheDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = temp.newFolder("store");
        // Four bytes, so a target length of 4 means the whole file has arrived.
        Files.write(new File(folder, "app.mrp").toPath(), new byte[]{'M', 'R', 'P', 'G'});
        StoreServer server = StoreServer.start(folder, 0);
        File target = new File(temp.getRoot(), "out/app.mrp");
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // onBind hands back the service's binder, through which downloads are started in-process.
        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.onBind(new Intent());
        try {
            binder.startDownload(server.base() + "/app.mrp", target.getPath(), null, "Snake");
            // Polls while draining the main looper until all four bytes are on disk, failing after
            // about ten seconds.
            waitFor(() -> target.length() == 4);
        } finally {
            // Stopped in finally so the server's port is released even when the wait fails.
            server.stop();
        }
        // The running download is shown as foreground notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在下载 Snake", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("取消下载", running.actions[0].title.toString());

        // "取消下载" reaches DownloadReceiver, which passes the cancel on inside the app.
        boolean[] canceled = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                canceled[0] = true;
            }
        }, new IntentFilter("local_DOWN_Canceled"));
        // Fires the cancel action's PendingIntent as the user's tap would.
        running.actions[0].actionIntent.send();
        // Both the system broadcast to DownloadReceiver and the local broadcast it sends on are
        // delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(canceled[0]);

        // A finished download's "查看详情" opens MainActivity with what was downloaded; MainActivity takes that notification away.
        Notification done = DownloadService.buildNotification(service, null, "下载完成", "Snake", -5);
        assertEquals("查看详情", done.actions[0].title.toString());
        // getSavedIntent reads the intent wrapped by the PendingIntent without sending it.
        Intent details = shadowOf(done.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Snake", details.getStringExtra("TITLE"));
        // PATH and LINK are not arguments to buildNotification; they come from the state the
        // earlier download left in the service.
        assertEquals(target.getPath(), details.getStringExtra("PATH"));
        assertEquals(server.base() + "/app.mrp", details.getStringExtra("LINK"));
        assertEquals(5, details.getIntExtra("notificationId", 0));
        assertFalse(details.getBooleanExtra("MAIN_ACTION", true));
        // A later download's details under the same id carry its own title.
        service.title = "Tetris";
        Notification next = DownloadService.buildNotification(service, null, "下载完成", "Tetris", -5);
        assertEquals("Tetris", shadowOf(next.actions[0].actionIntent).getSavedIntent().getStringExtra("TITLE"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts the finished notification under id 5 so the activity has something to take away.
        manager.notify(5, done);
        // A storage volume and store preferences, as for the other MainActivity starts in these
        // tests.
        ShadowEnvironment.addExternalDir("sdcard");
        context.getSharedPreferences("data", 0).edit().putString("CDN_HOST", server.base()).putInt("NetType", 1).commit();
        // Setup with the details intent runs MainActivity's handling of it, which cancels the
        // notification whose id the intent names.
        Robolectric.buildActivity(MainActivity.class, details).setup();
        // Notification 5 is gone from the manager.
        assertNull(shadowOf(manager).getNotification(5));

        // "DOWNLOAD_OK" takes notification 2 away.
        manager.notify(2, done);
        // An explicit intent to DownloadReceiver with the DOWNLOAD_OK action; its handling runs on
        // the main looper.
        context.sendBroadcast(new Intent(context, DownloadReceiver.class).setAction("DOWNLOAD_OK"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(2));
    }
}
