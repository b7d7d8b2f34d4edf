/*
 * Starts BaseResourceActivity with full external storage access. It checks that the background
 * copy finishes the activity with a toast. The base resources must then sit under the mythroad
 * folder, with a font also placed in the system folder beside it.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import app.main.MrpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseResourceActivityTest {

    @Test
    public void baseResourcesLandInMythroadAndSystem() throws Exception {
        // Environment.isExternalStorageManager() needs an external volume and the permission.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        BaseResourceActivity activity = Robolectric.buildActivity(BaseResourceActivity.class).setup().get();
        // The copy runs on a worker thread, which posts the toast and finish when done.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals("基础资源已释放", ShadowToast.getTextOfLatestToast());

        File mythroad = MrpUtils.getMythroadDir();
        // The plugins readme, the fonts, the system font and the bundled MRP must all exist as
        // regular files.
        for (String path : new String[]{"plugins/README.txt", "system/gb16.uc2", "fonts/gb12.uc2", "fonts/gb12v2.uc2", "ydqtwo.mrp"}) {
            assertTrue(path, new File(mythroad, path).isFile());
        }
        // The system folder next to mythroad also gets gb16.uc2.
        assertTrue(new File(mythroad.getParentFile(), "system/gb16.uc2").isFile());
    }
}
