/*
 * Checks the app's uncaught-exception path end to end under Robolectric. A worker thread dies, and
 * the handler must then write crash.log in the app's external files folder and start the crash
 * screen in a fresh task. That screen must show the log unchanged and relaunch the main activity
 * when its restart button is pressed.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dallevan.mrpstore.Activity.CrashActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionWritesCrashLogAndCrashActivityShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The thread sets no handler of its own, so its exception goes to the process's default
        // uncaught-exception handler.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        // Waits up to ten seconds; the reads below assume the handler finished writing the log
        // before the thread ended.
        worker.join(10000);

        // The file is decoded as UTF-8, and this same string is later compared whole with the
        // crash screen's text.
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Device Info:\nBrand: ") && log.contains("IllegalStateException: worker failed"));
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        // assertEquals compares the whole flag set, so exactly these two flags may be present and
        // no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, crash.getFlags());

        ActivityController<CrashActivity> controller = Robolectric.buildActivity(CrashActivity.class, crash).setup();
        CrashActivity activity = controller.get();
        assertEquals(log, ((TextView) activity.findViewById(R.id.crash_text)).getText().toString());
        activity.findViewById(R.id.restart_button).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.destroy();
    }
}
