package net.dallevan.mrpstore.toolbox.tools.shizuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.server.ShizukuService;

@RunWith(RobolectricTestRunner.class)
public class ShizukuTerminalActivityTest {
    private ActivityController<ShizukuTerminalActivity> controller;
    private ShizukuService shizuku;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (shizuku != null) {
            shizuku.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withShizukuTypedCommandsRunAndShowTheirOutput() throws Exception {
        shizuku = ShizukuService.start(RuntimeEnvironment.getApplication());
        ShizukuTerminalActivity activity = start();
        assertTrue(activity.started);
        activity.requestPermissionButton.performClick();
        assertEquals("Shizuku授权成功", ShadowToast.getTextOfLatestToast());
        activity.connectShizukuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shizuku服务连接成功", ShadowToast.getTextOfLatestToast());

        assertEquals("hello\n", run(activity, "echo hello"));
        File dir = Files.createTempDirectory("terminal").toFile();
        assertTrue(new File(dir, "x y.mrp").createNewFile());
        assertEquals("x y.mrp\n", run(activity, "ls " + dir.getPath()));
        // More error output than a pipe holds (run off the main thread, so a hang fails the test).
        Future<String> noisy = Executors.newSingleThreadExecutor().submit(
                () -> activity.executeCommand("sh -c \"head -c 200000 /dev/zero >&2; echo done\""));
        assertEquals("done\n", noisy.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void withoutShizukuTheButtonsSayItIsNotRunning() {
        ShizukuTerminalActivity activity = start();
        activity.connectShizukuButton.performClick();
        assertEquals("Shizuku未运行", ShadowToast.getTextOfLatestToast());
        assertEquals("", run(activity, "echo hello"));
        assertEquals("请先连接Shizuku服务", ShadowToast.getTextOfLatestToast());
    }

    private ShizukuTerminalActivity start() {
        controller = Robolectric.buildActivity(ShizukuTerminalActivity.class).setup();
        return controller.get();
    }

    private static String run(ShizukuTerminalActivity activity, String command) {
        activity.commandInput.setText(command);
        activity.executeCommandButton.performClick();
        return activity.resultView.getText().toString();
    }
}
