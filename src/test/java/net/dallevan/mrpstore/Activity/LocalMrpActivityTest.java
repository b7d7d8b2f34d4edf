/*
 * Robolectric tests for LocalMrpActivity, the screen that lists .mrp packages found under the
 * mythroad directory. setUp packs three real .mrp files, one at the top level and one in each of
 * two subfolders, and adds a non-.mrp file. It also grants the all-files storage permission.
 * start() builds the activity and alternates short sleeps with looper idles until the RecyclerView
 * shows one child per adapter item, so each test sees a fully populated list. row() then finds a
 * row by its label, and the tests drive taps, the long-press popup with its delete confirmation,
 * and the options menu.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.main.MrpUtils;
import mrp.MrpFileUtils;

import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.toolbox.ToolBoxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The local .mrp list: every .mrp under mythroad, tap, long-press popup, delete, options menu. */
@RunWith(RobolectricTestRunner.class)
public class LocalMrpActivityTest {
    /**
     * Shared application used for the preferences, the permission grant and the latest popup
     * window.
     */
    private Application app;
    /**
     * Top-level package whose display label is Alpha; tests overwrite it or delete it.
     */
    private File alpha;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Stores a network type and a loopback CDN host in the "data" preferences before any
        // activity is built.
        app.getSharedPreferences("data", 0).edit().putInt("NetType", 1).putString("CDN_HOST", "http://127.0.0.1:9").apply();
        // Environment.isExternalStorageManager() needs an external volume and the permission.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // The chooser's built-in entries need a WebView of Chrome 57 or later.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/120.0.0.0 Mobile");
        // The three packages sit at different depths, so the listing must search subfolders.
        // notes.txt lacks the .mrp extension and must be skipped, which leaves three rows.
        File mythroad = MrpUtils.getMythroadDir();
        alpha = pack(new File(mythroad, "alpha.mrp"), "Alpha");
        pack(new File(mythroad, "MrpStore240x320/beta.mrp"), "Beta");
        pack(new File(mythroad, "games/gamma.mrp"), "Gamma");
        Files.write(new File(mythroad, "notes.txt").toPath(), new byte[]{1});
    }

    @After
    public void tearDown() {
        // The user-agent override is static state, so it is reset here to keep it out of other
        // test classes.
        RoboWebSettings.setDefaultUserAgentOverride(null);
    }

    /**
     * Packs a three-byte temporary entry into a real .mrp at out, with label as the display name
     * that rows show. The assertion makes a packing failure fail setUp at once rather than a later
     * check.
     */
    private static File pack(File out, String label) throws Exception {
        File entry = Files.createTempFile("start", ".mr").toFile();
        Files.write(entry.toPath(), new byte[]{1, 2, 3});
        MrpFileUtils.MrpConfig c = new MrpFileUtils.MrpConfig();
        c.fileName = label.toLowerCase() + ".mrp";
        c.displayName = label;
        c.appId = 1000;
        c.outputPath = out.getPath();
        ArrayList<String> files = new ArrayList<>();
        files.add(entry.getPath());
        assertTrue(new MrpFileUtils().pack(c, files));
        return out;
    }

    /**
     * Polls for at most 500 rounds of 10 ms, about five seconds. Each round sleeps so work on
     * other threads can post its results, then runs them on the main looper. It stops once an
     * adapter is set and every item has a laid-out child.
     */
    private LocalMrpActivity start() throws InterruptedException {
        LocalMrpActivity activity = Robolectric.buildActivity(LocalMrpActivity.class).setup().get();
        for (int i = 0; i < 500 && (activity.recyclerView.getAdapter() == null
                || activity.recyclerView.getChildCount() < activity.adapter.getItemCount()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.recyclerView.getAdapter());
        return activity;
    }

    /**
     * Only laid-out children are searched. A missing label throws an AssertionError that names it.
     */
    private static View row(LocalMrpActivity activity, String label) {
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.local_list_label)).getText().toString()))
                return row;
        }
        throw new AssertionError(label);
    }

    @Test
    public void aFileThatIsNoMrpShowsItsFileName() throws Exception {
        // When the package content cannot be read as an MRP, the row falls back to the bare file
        // name as its label.
        Files.write(alpha.toPath(), "not an MRP file".getBytes());
        assertNotNull(row(start(), "alpha.mrp"));
    }

    @Test
    public void listsEveryMrpUnderMythroadWithLabelPathAndBadge() throws Exception {
        LocalMrpActivity activity = start();

        // Three packages and no text file are listed, and the loading view is hidden once the list
        // is filled.
        assertEquals(3, activity.adapter.getItemCount());
        assertEquals(View.GONE, activity.loadView.getVisibility());
        View beta = row(activity, "Beta");
        // The file-name line shows the path relative to the mythroad directory, subfolder
        // included.
        assertEquals("MrpStore240x320/beta.mrp", ((TextView) beta.findViewById(R.id.local_list_fileName)).getText().toString());
        // Only the package inside the MrpStore240x320 folder gets a left drawable on its
        // screen-size view; gamma in games gets none.
        assertNotNull(((TextView) beta.findViewById(R.id.local_list_screen_size)).getCompoundDrawables()[0]);
        View gamma = row(activity, "Gamma");
        assertEquals("games/gamma.mrp", ((TextView) gamma.findViewById(R.id.local_list_fileName)).getText().toString());
        assertNull(((TextView) gamma.findViewById(R.id.local_list_screen_size)).getCompoundDrawables()[0]);
    }

    @Test
    public void tapOpensTheEmulatorChooser() throws Exception {
        LocalMrpActivity activity = start();

        row(activity, "Alpha").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertNotNull(chooser.findViewById(R.id.dialog_emu_recycler_view));
    }

    /**
     * Depth-first search returning the first ListView at or below v, or null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void longPressPopupDeletesTheFileAndItsRow() throws Exception {
        LocalMrpActivity activity = start();

        assertTrue(row(activity, "Alpha").performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = findList(popup.getContentView());
        // The popup offers four actions. Position 2 is the delete entry, clicked here with a null
        // view and id 2.
        assertEquals(4, items.getAdapter().getCount());
        assertEquals("删除", items.getAdapter().getItem(2).toString());
        items.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the package by its label, not by its file name.
        assertEquals("确定要删除 Alpha 吗？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming deletes the file and removes its row from both the adapter and the laid-out
        // list, 3 down to 2.
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(alpha.exists());
        assertEquals(2, activity.adapter.getItemCount());
        assertEquals(2, activity.recyclerView.getChildCount());
    }

    @Test
    public void optionsMenuPinsAShortcutAndOpensToolboxSimulatorDownloadAndSettings() throws Exception {
        LocalMrpActivity activity = start();

        // clickMenuItem takes menu item ids 0 to 3. Id 0 pins a shortcut whose intent targets this
        // same activity.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        ShortcutInfo pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(LocalMrpActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(2));
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the click just before it.
        assertEquals(ToolBoxActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(3));
        assertEquals(SimulatorDownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertEquals(MoreSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
