/*
 * Robolectric test for SimulatorDownloadActivity, which builds one card per simulator entry in the
 * cached update.json. Tapping a card downloads the linked APK into the temp directory and starts
 * an install intent served through the app's FileProvider. The test serves the APK from a
 * StoreServer, clears FileProvider's static cache first, and polls the main looper until the
 * install intent appears.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.main.MrpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SimulatorDownloadActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void emulatorCardDownloadsFromTheStoreAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots statically, but each test has its own storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        byte[] apk = {'P', 'K', 3, 4, 'v', 'm', 'r', 'p'};
        File site = temp.newFolder("site");
        Files.write(new File(site, "vmrp.apk").toPath(), apk);
        StoreServer server = StoreServer.start(site, 0);
        try {
            File update = new File(app.getFilesDir(), "update/update.json");
            update.getParentFile().mkdirs();
            // One simulator entry with an absolute link to the server, so exactly one card is
            // built.
            String json = "{\"simulator\":[{\"name\":\"vmrp\",\"link\":\"" + server.base() + "/vmrp.apk\"}]}";
            Files.write(update.toPath(), json.getBytes(StandardCharsets.UTF_8));
            // Allowing package installs lets the activity go on to start the install intent.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

            SimulatorDownloadActivity activity = Robolectric.buildActivity(SimulatorDownloadActivity.class).setup().get();
            assertEquals(1, activity.cardContainer.getChildCount());
            activity.cardContainer.getChildAt(0).performClick();

            Intent install = null;
            // Polls up to 200 rounds of 25 ms, five seconds in all, until an install intent is
            // started.
            for (int i = 0; i < 200 && install == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The data URI comes from the FileProvider whose authority is the package name plus
            // .FileProvider, and the saved file holds the served bytes unchanged.
            assertEquals(app.getPackageName() + ".FileProvider", install.getData().getAuthority());
            assertArrayEquals(apk, Files.readAllBytes(new File(MrpUtils.getTmpDir(app), "vmrp.apk").toPath()));
        } finally {
            server.stop();
        }
    }
}
