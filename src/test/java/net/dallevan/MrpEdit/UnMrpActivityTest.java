/*
 * Packs a one-file MRP with a header display name and opens it in UnMrpActivity through a VIEW
 * intent on its file URI. It then checks for a toast naming the output folder and that the
 * activity finishes. It also checks for a folder beside the MRP holding the packed file's bytes
 * and a config.json whose display name round-trips.
 */
package net.dallevan.MrpEdit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import mrp.MrpFileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnMrpActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openWithUnpacksBesideTheFileAndCloses() throws Exception {
        // Environment.isExternalStorageManager() reports true only with an external volume and
        // this grant.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File a = tmp.newFile("a.txt");
        Files.write(a.toPath(), "hello".getBytes());
        MrpFileUtils.MrpConfig c = new MrpFileUtils.MrpConfig();
        c.displayName = "解包";
        c.outputPath = new File(tmp.getRoot(), "game.mrp").getPath();
        MrpFileUtils packer = new MrpFileUtils();
        packer.compress = true;
        packer.pack(c, new ArrayList<>(Arrays.asList(a.getPath())));

        UnMrpActivity activity = Robolectric.buildActivity(UnMrpActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(c.outputPath)))).setup().get();
        // Runs the toast and finish that the activity posts to the main looper before the asserts
        // read them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mrp已解包到\ngame", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // game.mrp unpacks into a sibling folder named without the extension, matching the toast's
        // second line.
        File dir = new File(tmp.getRoot(), "game");
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(dir, "a.txt").toPath()));
        // config.json carries the header config as JSON; parsing it back must restore the display
        // name set before packing.
        String json = new String(Files.readAllBytes(new File(dir, "config.json").toPath()), "UTF-8");
        assertEquals("解包", JSON.parseObject(json, MrpFileUtils.MrpConfig.class).displayName);
    }
}
