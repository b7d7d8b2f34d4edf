/*
 * Drives the update check against a local server built by StoreListTest. An UpdateCheckTask thread
 * fetches update.json, and the reply is saved under the files folder. Its host becomes the app's
 * CDN host and NetType becomes 1. An optional tip snackbar appears, and an update dialog offers
 * either the download-and-install path or, without install permission, the unknown-sources
 * setting. Each test starts its own server in a temporary folder, and tearDown stops it.
 */
package app.main;

import static net.dallevan.mrpstore.StoreListTest.app;
import static net.dallevan.mrpstore.StoreListTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.StoreListTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import store.StoreServer;

/** The update check against the store stand-in: update.json, the daily tip snackbar, the update dialog and its install. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Assigned by each test; tearDown stops it after every test.
     */
    StoreServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the check on a background thread and blocks until the latest dialog differs from before
     * and is showing, then returns it. Passing the previous latest dialog lets a second check be
     * told apart from the first.
     */
    static Dialog checkUpdate(MainActivity activity, String url, Dialog before) throws InterruptedException {
        new Thread(new UpdateCheckTask(activity, url)).start();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateCheckSavesTheReplyShowsTheTipAndInstallsTheNewVersion() throws Exception {
        File folder = temp.newFolder("store");
        // Serves one app with id 1001, the id that the tip's appid below points at.
        server = StoreListTest.serve(folder, "[" + app(1001, "Snake", "/mrp/snake.mrp", 0) + "]", 1001);
        // With times 1 the tip shows once per day, and the four-second idle below is meant to
        // outlast showtime 3.
        Files.write(new File(folder, "update.json").toPath(), ("{\"version\":2,\"link\":\"/MrpStore.apk\",\"note\":\"New version\","
                + "\"tips\":{\"appid\":1001,\"note\":\"Try Snake\",\"times\":1,\"showtime\":3}}").getBytes(StandardCharsets.UTF_8));
        byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "MrpStore.apk").toPath(), apk);
        // As on a device, the public Download folder lies on the external storage root (FileProvider's external-path);
        // FileProvider keeps the roots it first parsed in a static cache, from another test's storage folders.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Clears FileProvider's static root cache through reflection, so the provider re-reads its
        // roots against the public directory just set rather than folders cached by an earlier
        // test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainActivity activity = StoreListTest.startWithList();
        // Install permission is granted here, so the dialog's positive button downloads instead of
        // asking for the setting, unlike the second test.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Old values are set first, so the assertions after the check prove the reply overwrote
        // the host and moved NetType from 0 to 1.
        activity.preferences.edit().putString("CDN_HOST", "http://old.example").putInt("NetType", 0).commit();

        AlertDialog update = (AlertDialog) checkUpdate(activity, server.base() + "/update.json", null);
        JSONObject saved = JSON.parseObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "update/update.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(server.base(), saved.getString("sai_api_host"));
        // The saved reply carries sai_api_host equal to the server base, readable both from the
        // file and through MrpUtils.getConfigValue.
        assertEquals(server.base(), MrpUtils.getConfigValue("sai_api_host", null));
        assertEquals(server.base(), activity.preferences.getString("CDN_HOST", null));
        assertEquals(1, activity.preferences.getInt("NetType", 0));

        // The tip: a snackbar whose action opens the app's detail dialog, gone after its showtime.
        TextView tip = activity.findViewById(R.id.snackbar_text);
        assertEquals("Try Snake", tip.getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        // Runs the click's queued main-thread work so the detail dialog exists before its title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Snake", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Advances the main looper's clock by four seconds, past the three-second showtime, so the
        // snackbar is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(activity.findViewById(R.id.snackbar_text));

        // "times":1 — a second check the same day shows no tip.
        Dialog again = checkUpdate(activity, server.base() + "/update.json", ShadowDialog.getLatestDialog());
        assertNull(activity.findViewById(R.id.snackbar_text));
        again.dismiss();

        // "下载" fetches the APK (DownloadManager2 by default) and hands it to the package installer.
        assertEquals("下载", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] install = new Intent[1];
        // Started activities are polled because the download runs off the main thread; other
        // intents started meanwhile are skipped until the install intent appears.
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && "android.intent.action.INSTALL_PACKAGE".equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        assertEquals("net.dallevan.mrpstore.FileProvider", install[0].getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK must land under Download/MrpStore and equal the served bytes exactly.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MrpStore/MrpStore.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void aReplyWithoutTipsAndNoInstallPermissionOffersTheUnknownSourcesSetting() throws Exception {
        File folder = temp.newFolder("store");
        server = StoreListTest.serve(folder, "[" + app(1001, "Snake", "/mrp/snake.mrp", 0) + "]", 1001);
        Files.write(new File(folder, "update.json").toPath(), "{\"version\":2,\"link\":\"/MrpStore.apk\",\"note\":\"New\"}"
                .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = StoreListTest.startWithList();
        // Install permission is denied here, so the positive button asks for the setting instead
        // of downloading.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog update = (AlertDialog) checkUpdate(activity, server.base() + "/update.json", null);
        assertEquals("授权", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
