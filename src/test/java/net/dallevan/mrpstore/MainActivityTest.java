/*
 * Robolectric tests of the app's start. The first checks that the manifest's launcher intent
 * resolves to MainActivity and that the Application has published itself as the static context. It
 * then checks the activity's first screen state, with the loading view shown and the list hidden.
 * The second test reruns Application.onCreate with the X5 switch preference at its default and
 * then set to false, and compares what gets logged under the "app" tag.
 */
package net.dallevan.mrpstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityThroughTheApplication() {
        Context context = RuntimeEnvironment.getApplication();
        // Adds one storage volume, as a device has, before MainActivity is built.
        ShadowEnvironment.addExternalDir("sdcard");
        // Robolectric creates the manifest's Application before the test runs, so its onCreate has
        // already stored itself in MyApplication.context.
        assertSame(context, MyApplication.context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(activity.getSupportActionBar());
        // Right after setup no list data has arrived yet, so the loading view is up and the list
        // stays hidden.
        assertEquals(View.VISIBLE, activity.loadView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void theStartInitsTheX5CoreOnlyWithTheX5SwitchOn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
        // Calling onCreate again reruns the start-up steps; with the switch unset, X5
        // initialisation is attempted and fails under Robolectric, logging that line first.
        app.onCreate();
        assertEquals(" X5内核加载 失败", ShadowLog.getLogsForTag("app").get(0).msg); // X5PreInitCallback
        // commit() writes synchronously, so the next onCreate already reads the switch as off.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("x5_tbs_mode_isUseX5", false).commit();
        ShadowLog.clear();
        app.onCreate();
        // With the switch off nothing at all is logged under "app", so the X5 step was skipped.
        assertTrue(ShadowLog.getLogsForTag("app").isEmpty());
    }
}
