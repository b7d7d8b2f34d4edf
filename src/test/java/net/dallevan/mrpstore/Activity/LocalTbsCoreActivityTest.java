/*
 * Robolectric tests for LocalTbsCoreActivity, which reads the tbs entry for the device ABI from
 * the cached update.json in filesDir/update, downloads the linked core and installs it. The first
 * test serves the core from a StoreServer and follows the progress dialog through to the restart
 * button. The second blocks the download until cancel is pressed and checks that no install
 * broadcast follows. Both poll the main looper with short sleeps because the download runs outside
 * the main looper.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import app.http2.CpuAbiDetector;
import app.main.MrpUtils;
import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class LocalTbsCoreActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The process-wide LocalBroadcastManager keeps the application of the test that made it.
        Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static instance makes the next getInstance build a manager bound to this
        // test's application, so the receiver registered below and the activity share one manager.
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @Test
    public void downloadsTheCoreForThisAbiInstallsItAndOffersRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] core = "X5 core for the test".getBytes(StandardCharsets.UTF_8);
        File site = temp.newFolder("site");
        Files.write(new File(site, "tbs.apk").toPath(), core);
        // The JSON keys the entry by CpuAbiDetector.getAbi(), so the activity finds it on whatever
        // ABI the host reports. Here the link is a bare path, while the cancel test uses a full
        // URL.
        Files.write(new File(site, "update.json").toPath(), ("{\"tbs\":{\"" + CpuAbiDetector.getAbi()
                + "\":{\"link\":\"/tbs.apk\",\"version\":46011}}}").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; server.base() gives the address to use.
        StoreServer server = StoreServer.start(site, 0);
        ActivityController<LocalTbsCoreActivity> controller = null;
        try {
            // The update check keeps the server's update.json in filesDir/update/.
            File update = new File(app.getFilesDir(), "update/update.json");
            update.getParentFile().mkdirs();
            // The file is fetched through the server so the cached copy matches exactly what the
            // server sends.
            try (InputStream in = new URL(server.base() + "/update.json").openStream()) {
                Files.write(update.toPath(), in.readAllBytes());
            }
            controller = Robolectric.buildActivity(LocalTbsCoreActivity.class).setup();
            LocalTbsCoreActivity activity = controller.get();
            TextView message = activity.progressDialog.findViewById(android.R.id.message);
            // Waits up to 400 rounds of 25 ms, ten seconds in all, for the dialog message to reach
            // the completion text.
            for (int i = 0; i < 400 && !message.getText().toString().startsWith("X5内核安装完成"); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("X5内核安装完成\n重启APP生效", message.getText().toString());
            // The core lands in the temp directory as tbs.apk with the served bytes unchanged.
            assertArrayEquals(core, Files.readAllBytes(new File(MrpUtils.getTmpDir(app), "tbs.apk").toPath()));

            Button restart = activity.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            assertEquals("重启", restart.getText().toString());
            // The click must not return normally. A SecurityException is taken as the sign that
            // the restart tried to end the process.
            try {
                restart.performClick();
                fail("restart ends the process");
            } catch (SecurityException expected) {
            }
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // The restart leaves an alarm scheduled with AlarmManager.
            assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        } finally {
            // Cleanup runs even when an assertion fails, so the activity is destroyed and the
            // server's port is released.
            if (controller != null) {
                controller.destroy();
            }
            server.stop();
        }
    }

    @Test
    public void cancelDuringTheDownloadInstallsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The core is sent only once the user has pressed cancel.
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler waits on the latch, so no byte of the core can arrive before cancel is
        // pressed. Any exception is swallowed so that close still runs.
        server.createContext("/tbs.apk", exchange -> {
            try {
                cancelled.await();
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("core".getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        File update = new File(app.getFilesDir(), "update/update.json");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), ("{\"tbs\":{\"" + CpuAbiDetector.getAbi() + "\":{\"link\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/tbs.apk\",\"version\":46011}}}").getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the anonymous receiver count broadcasts.
        int[] installs = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                installs[0]++;
            }
        }, new IntentFilter("TbsLocalAction"));
        ActivityController<LocalTbsCoreActivity> controller = Robolectric.buildActivity(LocalTbsCoreActivity.class).setup();
        // Cancel is the progress dialog's negative button. The latch is released only after it,
        // which lets the blocked response go out.
        controller.get().progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        cancelled.countDown();
        // With no install expected, the loop normally runs its full 120 rounds, about three
        // seconds, which leaves time for a wrongful install broadcast to show up.
        for (int i = 0; i < 120 && installs[0] == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("用户取消安装", ShadowToast.getTextOfLatestToast());
        assertEquals(0, installs[0]);
        controller.destroy();
        server.stop(0);
    }
}
