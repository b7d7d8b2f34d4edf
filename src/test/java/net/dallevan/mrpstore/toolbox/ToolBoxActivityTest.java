/*
 * Drives the toolbox grid under Robolectric. start() seeds the files and settings the toolbox
 * reads, then builds the activity. tap() finds a tile by name in activity.toolItems, clicks its
 * view and returns the intent that click started. The first test checks that each named tile opens
 * its screen, that the online tile from the seeded JSON passes its link as the URL extra, and what
 * the two menu items do. The second checks the toast shown when no file manager resolves. tearDown
 * resets the static user-agent override, so later tests see the default.
 */
package net.dallevan.mrpstore.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dallevan.EBook.EBookActivity;
import net.dallevan.MrpEdit.MrpEditActivity;
import net.dallevan.QQfile.QQfileActivity;
import net.dallevan.mrpstore.Activity.BaseResourceActivity;
import net.dallevan.mrpstore.Activity.CopyToSDCardActivity;
import net.dallevan.mrpstore.Activity.GiftActivity;
import net.dallevan.mrpstore.Activity.LocalMrpActivity;
import net.dallevan.mrpstore.Activity.MoreSettingsActivity;
import net.dallevan.mrpstore.Activity.ReceiverPermissionActivity;
import net.dallevan.mrpstore.Activity.SimulatorDownloadActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.toolbox.tools.share.ShareFileActivity;
import net.dallevan.mrpstore.toolbox.tools.shizuku.ShizukuTerminalActivity;
import net.dallevan.mrpstore.toolbox.tools.vxp.VxpSignActivity;
import net.dallevan.vmrp.XlVmrpActivity;
import net.dallevan.web.WebBrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolBoxActivityTest {

    /**
     * Writes update.json with one online_tool entry before the activity is built, so the grid can
     * list the "在线工具" tile. Its link comes back later as the browser's URL extra.
     */
    static ToolBoxActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File update = new File(app.getFilesDir(), "update/update.json");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), "{\"online_tool\":[{\"name\":\"在线工具\",\"icon\":\"http://127.0.0.1:9/i.png\",\"link\":\"http://127.0.0.1:9/tool\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        // commit() writes synchronously, so the value is stored before the activity below reads
        // its preferences.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("tools_shell_mode", true).commit();
        // Adds a storage volume, because Environment.isExternalStorageManager() reads the first
        // one.
        ShadowEnvironment.addExternalDir("sdcard");
        // "vmrp安卓版" is listed only with a WebView of Chrome 57 or later.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/120.0.0.0 Mobile");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // setup() runs create, start and resume, so the grid exists and can be laid out before any
        // tap.
        return Robolectric.buildActivity(ToolBoxActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The override is static Robolectric state. Without this reset, later tests would inherit
        // the Chrome user agent.
        RoboWebSettings.setDefaultUserAgentOverride(null);
    }

    static Intent tap(ToolBoxActivity activity, String name) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view_toolbox);
        int position = 0;
        // This is a linear search by name. A name that is not in toolItems fails with an exception
        // from get, not with an assertion message.
        while (!activity.toolItems.get(position).name.equals(name)) {
            position++;
        }
        // Scrolling first makes the RecyclerView bind a holder for this position. Otherwise
        // findViewHolderForAdapterPosition returns null for rows off screen.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles again so work posted by the click runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each tap sees only its own
        // start. It returns null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachToolOpensItsScreen() throws Exception {
        ToolBoxActivity activity = start();
        // LinkedHashMap keeps insertion order, so the tiles are tapped, and can fail, in the order
        // listed.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Mrp编辑", MrpEditActivity.class);
        screens.put("电子书制作", EBookActivity.class);
        screens.put("vmrp安卓版", XlVmrpActivity.class);
        screens.put("QQ保存的文件", QQfileActivity.class);
        screens.put("Mrp基础资源", BaseResourceActivity.class);
        screens.put("模拟器下载", SimulatorDownloadActivity.class);
        screens.put("本地软件", LocalMrpActivity.class);
        screens.put("共享大师", ShareFileActivity.class);
        screens.put("MRE签名", VxpSignActivity.class);
        screens.put("在线工具", WebBrowserActivity.class);
        screens.put("拨号键盘指令", ReceiverPermissionActivity.class);
        screens.put("复制到SD卡", CopyToSDCardActivity.class);
        screens.put("shell终端", ShizukuTerminalActivity.class);
        screens.put("打赏支持", GiftActivity.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            Intent intent = tap(activity, screen.getKey());
            // The tile name doubles as the assertion message, so a failure names the tile.
            assertEquals(screen.getKey(), screen.getValue().getName(), intent.getComponent().getClassName());
        }
        // This area's own screens start from those intents.
        for (Class<? extends Activity> own : new Class[]{VxpSignActivity.class, GiftActivity.class, ReceiverPermissionActivity.class}) {
            // Each of these screens is driven through setup() with a plain intent. The loop passes
            // only if none of them throws while starting.
            Robolectric.buildActivity(own, new Intent(activity, own)).setup();
        }
        // A second tap on the online tile: its URL extra must be the link from the seeded JSON.
        assertEquals("http://127.0.0.1:9/tool", tap(activity, "在线工具").getStringExtra("URL"));

        // These tiles start outside apps, so they are checked by action or target package rather
        // than by component.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, tap(activity, "打开Mrp").getAction());
        assertEquals("bin.mt.plus", tap(activity, "打开Mythroad").getPackage());
        // This tile opens a dialog rather than an activity, so the returned intent is ignored.
        tap(activity, "APK.1安装");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Menu item 0 pins a shortcut whose intent targets ToolBoxActivity itself. clickMenuItem
        // returns true when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertEquals(ToolBoxActivity.class.getName(), activity.getSystemService(ShortcutManager.class)
                .getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(1);
        assertEquals(MoreSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mythroadFallsBackThroughFileManagersToAToast() throws Exception {
        ToolBoxActivity activity = start();
        // No MT, ES or MIUI file manager installed: each way throws and the next is tried.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "打开Mythroad");
        assertEquals("未找到支持文件管理器", ShadowToast.getTextOfLatestToast());
    }
}
