/*
 * Drives DownActivity over download records written straight into the history folder, each a
 * time-named JSON file pointing at a small MRP in a temporary folder. start waits until every
 * adapter item has a laid-out row. The tests then check ordering and pruning, that a tap opens the
 * emulator chooser, and that the detail dialog's delete path removes the record, optionally the
 * file, and reloads the list. tearDown destroys the activity and stops the static local server so
 * neither outlives the test.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.main.MrpUtils;

import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The download history screen: list, tap, long press, delete through the local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DownActivityTest {
    private Context context;
    /**
     * Holds the MRP files the records point at.
     */
    private File dir;
    /**
     * Kept for tearDown, which relies on every test having called start.
     */
    private ActivityController<DownActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Icon loads go to a closed loopback port, never out.
        context.getSharedPreferences("data", 0).edit().putInt("NetType", 1).putString("CDN_HOST", "http://127.0.0.1:9").apply();
        // A fresh temporary folder per test for the MRP files.
        dir = Files.createTempDirectory("down").toFile();
        // The chooser's built-in entries need a WebView of Chrome 57 or later.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/120.0.0.0 Mobile");
    }

    @After
    public void tearDown() {
        RoboWebSettings.setDefaultUserAgentOverride(null);
        // Unregisters its receiver from the process-wide LocalBroadcastManager.
        controller.pause().stop().destroy();
        DownActivity.localServer.stop();
    }

    // A record as the download button writes it: {"file": path, "data": the store entry}.
    private File record(long time, String label) throws Exception {
        File mrp = new File(dir, label + ".mrp");
        // The bytes themselves do not matter here; whether the file exists does.
        Files.write(mrp.toPath(), new byte[]{1, 2, 3});
        JsonData data = new JsonData();
        data.setLabel(label);
        data.setName(label);
        data.setDetail("detail " + label);
        data.setVendor("vendor");
        data.setScr("240x320");
        data.setIcon("/icon/" + label + ".png");
        data.setDown("/mrp/" + label + ".mrp");
        data.setVersion("1");
        data.setSize("1KB");
        data.setRes("");
        data.setResInfo("");
        data.setResSize("");
        JSONObject json = new JSONObject();
        json.put("file", mrp.getPath());
        json.put("data", data);
        // The file is named after the record's time, e.g. 2000.json, and the list shows newest
        // first.
        Files.write(new File(MrpUtils.getDownloadHistoryDir(context), time + ".json").toPath(), json.toJSONString().getBytes("UTF-8"));
        return mrp;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, draining the main looper each time, then
        // asserts the condition so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private DownActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(DownActivity.class).setup();
        DownActivity activity = controller.get();
        // Loading is over once the adapter is attached and every item has a child view.
        waitFor(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getChildCount() == activity.adapter.getItemCount());
        return activity;
    }

    private static String label(DownActivity activity, int row) {
        // Reads the name shown in the given on-screen row.
        return ((TextView) activity.recyclerView.getChildAt(row).findViewById(R.id.item_name)).getText().toString();
    }

    @Test
    public void listsRecordsNewestFirstAndDropsRecordsWhoseFileIsGone() throws Exception {
        record(1000L, "Old");
        record(2000L, "New");
        File gone = record(3000L, "Gone");
        // Deleting Gone's MRP leaves a record whose file is missing.
        gone.delete();

        DownActivity activity = start();

        // Two rows, New (2000) before Old (1000); the record for the missing file is removed from
        // history as well.
        assertEquals(2, activity.adapter.getItemCount());
        assertEquals("New", label(activity, 0));
        assertEquals("Old", label(activity, 1));
        assertFalse(new File(MrpUtils.getDownloadHistoryDir(context), "3000.json").exists());
    }

    @Test
    public void tapOpensTheEmulatorChooser() throws Exception {
        record(1000L, "Game");
        DownActivity activity = start();

        // A tap opens the chooser dialog, recognised by its emulator RecyclerView.
        activity.recyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertNotNull(chooser.findViewById(R.id.dialog_emu_recycler_view));
    }

    @Test
    public void deleteFromTheDetailDialogRemovesTheRecordTheTickedFileAndReloads() throws Exception {
        // Drop is newer, so it is row 0.
        File keep = record(1000L, "Keep");
        File drop = record(2000L, "Drop");
        DownActivity activity = start();

        // Long press row 0 ("Drop"): detail dialog, "删除记录" sends "local", the delete dialog opens.
        activity.recyclerView.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        TextView other = detail.findViewById(R.id.dialog_button_other);
        assertEquals("删除记录", other.getText().toString());
        other.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The detail dialog closes before the delete dialog opens.
        assertFalse(detail.isShowing());

        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Drop", ((TextView) delete.findViewById(R.id.dialog_delete_title)).getText().toString());
        ((CheckBox) delete.findViewById(R.id.dialog_delete_check_box)).setChecked(true);
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("记录已删除\n文件已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(drop.exists());

        // "local_ref" reloaded the list.
        waitFor(() -> activity.adapter.getItemCount() == 1 && activity.recyclerView.getChildCount() == 1);
        assertEquals("Keep", label(activity, 0));

        // Unticked: only the record goes, the file stays.
        activity.recyclerView.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_other).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("记录已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(keep.exists());
        // With the last record gone, the reload leaves the list empty.
        waitFor(() -> activity.adapter.getItemCount() == 0);
    }
}
