package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.http2.CpuAbiDetector;
import app.main.MrpUtils;
import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class LocalTbsCoreActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void downloadsTheCoreForThisAbiInstallsItAndOffersRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] core = "X5 core for the test".getBytes(StandardCharsets.UTF_8);
        File site = temp.newFolder("site");
        Files.write(new File(site, "tbs.apk").toPath(), core);
        Files.write(new File(site, "update.json").toPath(), ("{\"tbs\":{\"" + CpuAbiDetector.getAbi()
                + "\":{\"link\":\"/tbs.apk\",\"version\":46011}}}").getBytes(StandardCharsets.UTF_8));
        StoreServer server = StoreServer.start(site, 0);
        ActivityController<LocalTbsCoreActivity> controller = null;
        try {
            // The update check keeps the server's update.json in filesDir/update/.
            File update = new File(app.getFilesDir(), "update/update.json");
            update.getParentFile().mkdirs();
            try (InputStream in = new URL(server.base() + "/update.json").openStream()) {
                Files.write(update.toPath(), in.readAllBytes());
            }
            controller = Robolectric.buildActivity(LocalTbsCoreActivity.class).setup();
            LocalTbsCoreActivity activity = controller.get();
            TextView message = activity.progressDialog.findViewById(android.R.id.message);
            for (int i = 0; i < 400 && !message.getText().toString().startsWith("X5内核安装完成"); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("X5内核安装完成\n重启APP生效", message.getText().toString());
            assertArrayEquals(core, Files.readAllBytes(new File(MrpUtils.getTmpDir(app), "tbs.apk").toPath()));

            Button restart = activity.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            assertEquals("重启", restart.getText().toString());
            try {
                restart.performClick();
                fail("restart ends the process");
            } catch (SecurityException expected) {
            }
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        } finally {
            if (controller != null) {
                controller.destroy();
            }
            server.stop();
        }
    }
}
