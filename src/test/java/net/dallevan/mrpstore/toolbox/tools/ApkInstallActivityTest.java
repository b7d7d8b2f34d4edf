/*
 * Checks the .apk.1 install path end to end. A chat app's VIEW of a content URI resolves to
 * ApkInstallActivity. The activity copies the stream into external temp_apk, starts the package
 * installer on a FileProvider URI of the copy, and finishes. A package-added broadcast then
 * empties temp_apk. A second URI with a short last segment checks the temp-file name prefix.
 */
package net.dallevan.mrpstore.toolbox.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallActivityTest {

    @Test
    public void apk1ContentUriIsCopiedAndHandedToThePackageInstallerAndClearedAfterInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots statically, but each test has its own storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Seven arbitrary bytes. Only byte-for-byte equality of the copy is checked.
        byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
        Uri shared = Uri.parse("content://com.tencent.mobileqq.fileprovider/external_files/game.apk.1");
        // The shadow resolver returns these bytes when the activity opens the URI.
        shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(apk));

        // The manifest filter takes a chat app's VIEW of the file.
        Intent view = new Intent(Intent.ACTION_VIEW, shared);
        assertEquals(ApkInstallActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // create() alone is enough: the activity does its work and finishes inside onCreate, as
        // isFinishing below confirms.
        ApkInstallActivity activity = Robolectric.buildActivity(ApkInstallActivity.class, view).create().get();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a URI from the app's own FileProvider, not the sender's URI, so it
        // reads the local copy.
        assertEquals(app.getPackageName() + ".FileProvider", install.getData().getAuthority());
        // Without the read grant, the installer could not open the FileProvider URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File[] copies = app.getExternalFilesDir("temp_apk").listFiles();
        assertEquals(1, copies.length);
        // The copy's name uses the source's last segment as the temp-file prefix and ends in .apk.
        assertTrue(copies[0].getName().startsWith("game.apk.1") && copies[0].getName().endsWith(".apk"));
        assertArrayEquals(apk, Files.readAllBytes(copies[0].toPath()));
        assertTrue(activity.isFinishing());

        // After the install the package broadcast reaches the PackageReceiver, which clears temp_apk.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // Idling delivers the broadcast to its registered receiver before the folder is listed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, app.getExternalFilesDir("temp_apk").listFiles().length);

        // A last segment shorter than createTempFile's three-character prefix gives the "temp" prefix.
        Uri media = Uri.parse("content://media/external/file/42");
        shadowOf(app.getContentResolver()).registerInputStream(media, new ByteArrayInputStream(apk));
        activity = Robolectric.buildActivity(ApkInstallActivity.class, new Intent(Intent.ACTION_VIEW, media)).create().get();
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        // Index 0 is the new copy, because the broadcast above left the folder empty.
        assertTrue(app.getExternalFilesDir("temp_apk").listFiles()[0].getName().startsWith("temp"));
    }
}
