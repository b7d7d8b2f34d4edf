/*
 * Drives the app detail dialog that opens when the first row of MainActivity's list is tapped. A
 * local StoreServer serves a one-app list for id 1001, its MRP file, and optional screenshots,
 * resource packs and sai files. setUp clears static state left by earlier tests, points
 * update.json's sai_api_host at the server and fixes the path a download is expected to land on.
 * open() starts the activity once per test and returns the newest dialog. systemDownload carries
 * out the system DownloadManager's part for tests that route downloads through it.
 */
package app.main;

import static net.dallevan.mrpstore.StoreListTest.app;
import static net.dallevan.mrpstore.StoreListTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import net.dallevan.mrpstore.Activity.DownActivity;
import net.dallevan.mrpstore.Activity.SaiResDownloadActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.StoreListTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.downloader.SharedPrefsUtil;
import store.StoreServer;

/** The app detail dialog as a tap in MainActivity's list opens it, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailDialogTest {
    /**
     * These seven bytes serve as the MRP file, the screenshots and the zip entry, and every
     * download is compared against them byte for byte.
     */
    static final byte[] MRP = {'M', 'R', 'P', 'G', 1, 2, 3};
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    StoreServer server;
    MainActivity activity;
    File target;

    @Before
    public void setUp() throws Exception {
        // The preference holder is static, so it is cleared here to make each test read its
        // preferences afresh.
        SharedPrefsUtil.prefs = null;
        Field providers = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's storage
        // sCache is private and static, so the map is read with get(null) once access is forced.
        providers.setAccessible(true);
        ((Map<?, ?>) providers.get(null)).clear();
        File folder = temp.newFolder("store");
        // The two replacements give the app a resource pack path and the size "1K", so the dialog
        // offers a pack download labelled with that size.
        String snake = app(1001, "Snake", "/mrp/snake.mrp", 0).replace("\"res\":\"\"", "\"res\":\"/res/snake.zip\"")
                .replace("\"resSize\":\"\"", "\"resSize\":\"1K\"");
        server = StoreListTest.serve(folder, "[" + snake + "]", 1001);
        write(new File(folder, "mrp/snake.mrp"), MRP);
        File update = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update/update.json");
        // sai lookups read their host from update.json, so it is aimed at the local server.
        write(update, ("{\"sai_api_host\":\"" + server.base() + "\"}").getBytes(StandardCharsets.UTF_8));
        // This is where a finished download is expected: a folder named after the 240x320
        // resolution, and a file name built from the app name and version v1.0.
        target = new File(Environment.getExternalStorageDirectory(), "mythroad/MrpStore240x320/Snake_v1.0.mrp");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the user agent override, which one test sets, so later tests see the default.
        RoboWebSettings.setDefaultUserAgentOverride(null);
    }

    static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * The activity is reused when open() runs twice in one test. Idling the main looper lets the
     * row's click handler show the dialog before it is fetched.
     */
    AlertDialog open() throws Exception {
        if (activity == null) {
            activity = StoreListTest.startWithList();
        }
        activity.recyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsTwoScreenshotsAndTheDownloadCount() throws Exception {
        write(new File(server.folder, "screenshot/1001/1.png"), MRP);
        write(new File(server.folder, "screenshot/1001/2.png"), MRP);
        // Seeds the server's download counter so the dialog has a count of 7 to show.
        server.downloadCounts.put("1001", 7);
        AlertDialog dialog = open();
        assertEquals("Snake", text(dialog, R.id.dialog_title));
        assertEquals("ID：1001", text(dialog, R.id.dialog_id));
        assertEquals("作者：vendor 1001", text(dialog, R.id.dialog_vendor));
        assertEquals("分辨率：240x320", text(dialog, R.id.dialog_scr));
        assertEquals("下载v1.0（1KB）", text(dialog, R.id.dialog_button));
        assertEquals("下载资源包(1K)", text(dialog, R.id.dialog_button_res_down));
        LinearLayout shots = dialog.findViewById(R.id.dialog_linear);
        TextView count = dialog.findViewById(R.id.dialog_download_count);
        // Screenshots and the count arrive after the dialog is shown, so the test waits for two
        // thumbnails and a visible counter.
        waitFor(() -> shots.getChildCount() == 2 && count.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_scroll_view).getVisibility());
        assertEquals("7", count.getText().toString());
    }

    @Test
    public void downloadWritesTheMrpAndItsRecordThenRunOpensTheEmulatorChooser() throws Exception {
        // Sets a default WebView user agent for this test; tearDown clears it again.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/120.0.6099.0 Mobile Safari/537.36");
        AlertDialog dialog = open();
        Button button = dialog.findViewById(R.id.dialog_button);
        button.performClick();
        // The in-app download is done when the main button switches to its run label.
        waitFor(() -> button.getText().toString().equals("运行：v1.0（1KB）"));
        assertArrayEquals(MRP, Files.readAllBytes(target.toPath()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_button_add_short_cut).getVisibility());
        // download_history holds one JSON record for each download, with the file path under
        // "file" and the app's list entry under "data".
        File[] records = new File(activity.getFilesDir(), "download_history").listFiles();
        assertEquals(1, records.length);
        JSONObject record = JSON.parseObject(new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(target.getPath(), record.getString("file"));
        assertEquals("/mrp/snake.mrp", record.getJSONObject("data").getString("down"));
        // The server's counter for 1001 goes up after the download, so the test waits for it.
        waitFor(() -> server.downloadCounts.getOrDefault("1001", 0) == 1);

        // With the file present, both a click and a long click open the emulator chooser. The
        // first chooser is dismissed before the long click.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_emu_recycler_view));
        ShadowDialog.getLatestDialog().dismiss();
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_emu_recycler_view));
    }

    @Test
    public void theSystemDownloaderFetchesIntoDownloadThenTheFileMovesIntoPlace() throws Exception {
        // Storing 0 under "DownloadManager" routes downloads through the system DownloadManager,
        // not the in-app fetch waited on above.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putInt("DownloadManager", 0).commit();
        AlertDialog dialog = open();
        Button button = dialog.findViewById(R.id.dialog_button);
        button.performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // This is the first request of the test, so its id is 0.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(server.base() + "/mrp/snake.mrp"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "snake.mrp")),
                shadowOf(request).getDestination());

        // After the broadcast, the button shows its run label and the target holds the bytes, so
        // the file was moved out of Download into place.
        systemDownload(0);
        assertEquals("运行：v1.0（1KB）", button.getText().toString());
        assertArrayEquals(MRP, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aFailedSystemDownloadSaysSoAndAGoodResourcePackUnpacks() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putInt("DownloadManager", 0).commit();
        new File(server.folder, "mrp/snake.mrp").delete(); // the stand-in answers 404, as for res/snake.zip
        AlertDialog dialog = open();
        Button button = dialog.findViewById(R.id.dialog_button);
        button.performClick();
        // Request 0 fails. The failure toast appears, the button goes back to its download label,
        // and the progress and shortcut views stay hidden.
        systemDownload(0);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals("下载v1.0（1KB）", button.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_down).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_button_add_short_cut).getVisibility());

        View res = dialog.findViewById(R.id.dialog_button_res_down);
        res.performClick();
        // The pack is request 1 and fails because res/snake.zip does not exist yet.
        systemDownload(1);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_down_res_down).getVisibility());

        new File(server.folder, "res").mkdirs();
        // Once the zip exists, the third request (id 2) succeeds, and its entry lands under the
        // mythroad directory.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.folder, "res/snake.zip")))) {
            zip.putNextEntry(new ZipEntry("snake/data.bin"));
            zip.write(MRP);
        }
        res.performClick();
        systemDownload(2);
        assertEquals("资源包已解压到mythroad目录", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(MRP, Files.readAllBytes(new File(MrpUtils.getMythroadDir(), "snake/data.bin").toPath()));
    }

    /** The system downloader's work for request id: fetches its URL into its destination, then broadcasts the end. */
    void systemDownload(long id) throws Exception {
        // Finds the recorded request by its id, in the order the requests were made (0, 1, 2 …).
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        // The request's URL is fetched for real from the local server.
        HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        // Only a 200 counts as success. Anything else, such as the 404 for a deleted file, marks
        // the request failed.
        if (http.getResponseCode() == 200) {
            // the public Download folder, as on a device (Robolectric puts it elsewhere)
            File file = new File(Environment.getExternalStorageDirectory(), "Download/" + shadowOf(request).getDestination().getLastPathSegment());
            write(file, http.getInputStream().readAllBytes());
            // The app reads a finished download from the all_downloads content URI with the id
            // appended, so that URI is made to yield the saved file.
            shadowOf(activity.getContentResolver()).registerInputStream(
                    ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id), new FileInputStream(file));
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } else {
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        }
        // Completion is announced by broadcast with the request id. Idling lets the receiver run
        // before the caller's assertions.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theResourcePackUnpacksIntoMythroad() throws Exception {
        new File(server.folder, "res").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.folder, "res/snake.zip")))) {
            zip.putNextEntry(new ZipEntry("snake/data.bin"));
            zip.write(MRP);
        }
        AlertDialog dialog = open();
        dialog.findViewById(R.id.dialog_button_res_down).performClick();
        waitFor(() -> "资源包已解压到mythroad目录".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(MRP, Files.readAllBytes(new File(MrpUtils.getMythroadDir(), "snake/data.bin").toPath()));
        assertFalse(new File(MrpUtils.getTmpDir(activity), "snake.zip").exists());
    }

    @Test
    public void shareSendsTheLinkOrTheFileAndTheWebPageOpens() throws Exception {
        AlertDialog dialog = open();
        View share = dialog.findViewById(R.id.dialog_button_share);
        share.performClick();
        // Share starts a chooser whose wrapped EXTRA_INTENT carries the send. With no local file
        // it sends the name and the share link as text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Snake\nhttp://share.example/mrp/snake", send.getStringExtra(Intent.EXTRA_TEXT));
        write(target, MRP);
        // Once the target file exists, sharing attaches the file itself as a stream that the
        // content resolver can read back.
        share.performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(MRP, activity.getContentResolver().openInputStream(stream).readAllBytes());

        // A long click on share opens a page activity with the app's store URL in the "URL" extra.
        share.performLongClick();
        assertEquals("http://mrp.store.example/mrp/snake", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
        dialog.dismiss();
        // Setting the all-files storage op to errored removes storage access for the next dialog.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        AlertDialog noStorage = open();
        Button online = noStorage.findViewById(R.id.dialog_button_other);
        assertEquals("在线页面", online.getText().toString());
        online.performClick();
        // The online page opened from this button gets the store URL with a trailing slash, unlike
        // the long-click URL above.
        assertEquals("http://mrp.store.example/mrp/snake/", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
        // Without storage access, Download only asks for it.
        noStorage.findViewById(R.id.dialog_button).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Each card holds a child, which holds a row, whose first child is the label text. Changing
     * the card layout's nesting breaks this lookup.
     */
    static String cardText(ViewGroup cards, int i) {
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) cards.getChildAt(i)).getChildAt(0)).getChildAt(0);
        return ((TextView) row.getChildAt(0)).getText().toString();
    }

    @Test
    public void saiResourcesOpenTheirDownloadScreenWhichFetchesBothIntoMythroad() throws Exception {
        // Two sai files for 1001 at 240x320, one in a subfolder: 7 bytes and 2000 bytes, expected
        // as the labels 1K and 2K.
        write(new File(server.folder, "sai/240x320/n1001/a/x.bin"), MRP);
        write(new File(server.folder, "sai/240x320/n1001/b.bin"), new byte[2000]);
        AlertDialog dialog = open();
        View sai = dialog.findViewById(R.id.dialog_button_sai_res_down);
        // The sai button shows only after the lookup through sai_api_host returns.
        waitFor(() -> sai.getVisibility() == View.VISIBLE);
        sai.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaiResDownloadActivity.class.getName(), intent.getComponent().getClassName());

        SaiResDownloadActivity screen = Robolectric.buildActivity(SaiResDownloadActivity.class, intent).setup().get();
        ViewGroup cards = screen.findViewById(R.id.sai_res_down_linear);
        assertEquals(2, cards.getChildCount());
        waitFor(() -> cardText(cards, 0).endsWith("下载完成") && cardText(cards, 1).endsWith("下载完成"));
        // The cards are compared as a set because the tests do not fix their order.
        assertEquals(Set.of("x.bin\t\t\t1K\t\t\t下载完成", "b.bin\t\t\t2K\t\t\t下载完成"), Set.of(cardText(cards, 0), cardText(cards, 1)));
        assertArrayEquals(MRP, Files.readAllBytes(new File(MrpUtils.getMythroadDir(), "a/x.bin").toPath()));
        assertEquals(2000, new File(MrpUtils.getMythroadDir(), "b.bin").length());

        // A name that leaves mythroad is refused.
        intent.putExtra("JsonData", "[{\"name\":\"../evil.bin\",\"size\":\"1K\",\"url\":\"" + server.base() + "/mrp/snake.mrp\"}]");
        // The intent's JsonData is replaced by one entry whose name climbs out of mythroad. Its
        // card shows the bare file name with the failure text, and nothing is written beside
        // mythroad.
        ViewGroup refused = Robolectric.buildActivity(SaiResDownloadActivity.class, intent).setup().get().findViewById(R.id.sai_res_down_linear);
        assertEquals("evil.bin\t\t\t1K\t\t\t下载失败", cardText(refused, 0));
        assertFalse(new File(MrpUtils.getMythroadDir().getParentFile(), "evil.bin").exists());
    }

    @Test
    public void addShortcutPinsTheDownloadedFileWithTheChosenEmulator() throws Exception {
        // A package with one activity that views content URIs under DEFAULT and BROWSABLE, so the
        // emulator chooser has a row to offer.
        ComponentName emu = new ComponentName("com.example.emu", "com.example.emu.RunActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = emu.getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(emu);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("content");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(emu, filter);
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        // The file exists before open(), so the dialog shows the shortcut button at once.
        write(target, MRP);

        View add = open().findViewById(R.id.dialog_button_add_short_cut);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_emu_recycler_view);
        // A second idle lets the chooser's list fill before its first row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals("Snake", pinned.get(0).getShortLabel().toString());
        // The pinned shortcut's intent carries the file path in the "MRP" extra.
        assertEquals(target.getPath(), pinned.get(0).getIntent().getStringExtra("MRP"));
    }

    @Test
    public void closeDismissesAndDeleteRecordAsksTheHistoryForThePosition() throws Exception {
        AlertDialog dialog = open();
        dialog.findViewById(R.id.dialog_button_close).performClick();
        assertFalse(dialog.isShowing());

        write(target, MRP);
        // list.json is a one-element array, so dropping its brackets leaves the Snake object to
        // embed as the record's data.
        String snake = new String(Files.readAllBytes(new File(server.folder, "list.json").toPath()), StandardCharsets.UTF_8);
        write(new File(activity.getFilesDir(), "download_history/1.json"), ("{\"file\":\"" + target.getPath() + "\",\"data\":"
                + snake.substring(1, snake.length() - 1) + "}").getBytes(StandardCharsets.UTF_8));
        // DownActivity lists the history records. A long click on a row reopens the detail dialog,
        // whose other button then reads as delete record.
        DownActivity history = Robolectric.buildActivity(DownActivity.class).setup().get();
        waitFor(() -> history.recyclerView.getChildCount() == 1);
        history.recyclerView.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button delete = dialog.findViewById(R.id.dialog_button_other);
        assertEquals("删除记录", delete.getText().toString());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Deleting closes the detail dialog and opens a confirmation dialog titled with the app
        // name.
        assertEquals("Snake", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_title)).getText().toString());
    }
}
