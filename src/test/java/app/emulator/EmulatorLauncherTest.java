/*
 * Robolectric tests for EmulatorLauncher and the screens it opens. setUp installs an external
 * emulator package whose activity accepts VIEW of content URIs, then writes game.mrp into the
 * mythroad folder. The tests cover the chooser dialog (listing, picking a default through the
 * long-press menu, hiding) and the classic engine. The engine is checked both through
 * MainActivity's static local server and through VmrpActivity's own server. Pinned shortcuts are
 * tested too. The helpers idle the main looper before reading the dialog's list or popup menu,
 * because those views update through posted work.
 */
package app.emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.hiddenapps.HiddenAppStore;
import app.http2.SignatureCheckActivity;
import app.main.MrpUtils;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.vmrp.VmrpActivity;
import net.dallevan.vmrp.XlVmrpActivity;
import net.dallevan.web.WebBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class EmulatorLauncherTest {
    /**
     * This class name is also the label the chooser shows for the entry, as the label assertions
     * expect.
     */
    private static final ComponentName EMU = new ComponentName("com.example.emu", "com.example.emu.RunActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    private File mrp;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically, but each test has its own storage folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the built-in entries need a WebView of Chrome 57 or later
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.6099.0 Mobile Safari/537.36");
        PackageInfo info = new PackageInfo();
        info.packageName = EMU.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = EMU.getPackageName();
        info.applicationInfo.uid = 20001;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(EMU);
        // The filter matches the VIEW intent with a content URI that the launcher sends, so the
        // package manager resolves EMU as an emulator for the file.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(EMU, filter);
        // The later download is compared byte for byte with this file's contents.
        mrp = new File(MrpUtils.getMythroadDir(), "game.mrp");
        mrp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(mrp)) {
            // Arbitrary bytes, including a zero and 0xff, that the server must return unchanged.
            out.write(new byte[]{'M', 'R', 'P', 'G', 1, 2, 3, 0, (byte) 0xff});
        }
    }

    @After
    public void tearDown() {
        // The override is static, so it is reset here so that it does not reach other tests.
        RoboWebSettings.setDefaultUserAgentOverride(null);
        // localServer is static, so a server left running would otherwise outlive its test.
        if (MainActivity.localServer != null)
            MainActivity.localServer.stop();
    }

    @Test
    public void chooserListsEmulatorsAndLaunchesTheDefault() {
        Activity activity = Robolectric.buildActivity(SignatureCheckActivity.class).setup().get();
        // The fourth argument is true where a stored default must launch at once, and false where
        // the chooser must show even though a default exists.
        EmulatorLauncher.showEmulatorDialog(activity, mrp, "game", true, "240x320");
        RecyclerView list = chooserList();
        // External emulators come first, then the two built-in entries.
        assertEquals(List.of(EMU.getClassName(), "XL vmrp", "Vmrp"), labels(list));

        // set the external emulator as default through the entry's popup menu
        entry(list, EMU.getClassName()).performLongClick();
        clickMenuItem("设为默认");
        assertEquals(EMU.getPackageName(), activity.getSharedPreferences("data", 0).getString("DefaultPackage", ""));
        entry(list, EMU.getClassName()).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertLaunchesEmulator(started);
        // A click launches the emulator and also closes the chooser.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // with a default the next run launches at once, without a dialog
        ShadowDialog.reset();
        EmulatorLauncher.showEmulatorDialog(activity, mrp, "game", true, "240x320");
        // reset cleared the earlier dialog, so null here means this call opened none.
        assertNull(ShadowDialog.getLatestDialog());
        assertLaunchesEmulator(shadowOf(activity).getNextStartedActivity());

        // a built-in default is stored by its label: XL vmrp opens XlVmrpActivity with the file
        EmulatorLauncher.showEmulatorDialog(activity, mrp, "game", false, "240x320");
        // The chooser shows even though EMU is the default, because the call passed false.
        list = chooserList();
        entry(list, "XL vmrp").performLongClick();
        clickMenuItem("设为默认");
        // A built-in default is kept under its own key, DefaultActivity, apart from
        // DefaultPackage.
        assertEquals("XL vmrp", activity.getSharedPreferences("data", 0).getString("DefaultActivity", ""));
        // With true and both keys now set, this call starts XlVmrpActivity, as the next asserts
        // show.
        EmulatorLauncher.showEmulatorDialog(activity, mrp, "game", true, "240x320");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(XlVmrpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mrp.getPath(), started.getStringExtra("MRP"));
    }

    @Test
    public void hiddenEmulatorLeavesTheChooser() {
        Activity activity = Robolectric.buildActivity(SignatureCheckActivity.class).setup().get();
        EmulatorLauncher.showEmulatorDialog(activity, mrp, "game", false, null);
        RecyclerView list = chooserList();
        entry(list, EMU.getClassName()).performLongClick();
        clickMenuItem("隐藏");
        // The toast appears through posted work, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已隐藏：" + EMU.getClassName(), ShadowToast.getTextOfLatestToast());
        // The open list drops the entry at once. Reopening below shows the hidden state persists
        // in HiddenAppStore.
        assertEquals(List.of("XL vmrp", "Vmrp"), labels(list));
        assertEquals(EMU.getPackageName(), HiddenAppStore.hiddenApps(activity).getJSONObject(0).getString("packageName"));

        EmulatorLauncher.showEmulatorDialog(activity, mrp, "game", false, null);
        assertEquals(List.of("XL vmrp", "Vmrp"), labels(chooserList()));
    }

    @Test
    public void classicVmrpFromMainActivityServesThePageAndTheMrp() throws Exception {
        // the store screen's own loading stays on this machine
        app.getSharedPreferences("data", 0).edit().putString("CDN_HOST", "http://127.0.0.1:1").putInt("NetType", 1).commit();
        // Environment.isExternalStorageManager() needs an external volume and the permission
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Started from MainActivity, the classic engine opens in the in-app browser, served by
        // MainActivity's static server.
        EmulatorLauncher.launchEmulator(main, mrp, "game");
        Intent started = null;
        // The launch comes asynchronously, so this polls up to 100 times at 50 ms, about 5 s.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(WebBrowserActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra("URL");
        int port = MainActivity.localServer.port;
        // This path adds "&title=game", which the VmrpActivity URL below does not carry.
        assertEquals("http://localhost:" + port + "/index.html?f=/local" + mrp.getPath() + "&title=game", url);

        // the server binds its port on its own thread
        byte[] page = null;
        // Only ConnectException is retried, up to 50 times at 50 ms, so any other failure ends the
        // test at once.
        for (int i = 0; i < 50 && page == null; i++) {
            try {
                page = get(url);
            } catch (ConnectException notYet) {
                Thread.sleep(50);
            }
        }
        assertTrue(new String(page, "UTF-8").contains("Stand-in for the classic vmrp engine page"));
        // "/local" followed by an absolute path returns that file's bytes.
        assertArrayEquals(Files.readAllBytes(mrp.toPath()), get("http://127.0.0.1:" + port + "/local" + mrp.getPath()));
        // A path with no file behind it gives 404.
        HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/local/no/such.mrp").openConnection();
        assertEquals(404, missing.getResponseCode());

        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, started).setup().get();
        // The browser's web view wraps a platform WebView as its first child, and that child's
        // shadow records the last URL loaded.
        android.webkit.WebView inner = (android.webkit.WebView) browser.webView.getChildAt(0);
        assertEquals(url, shadowOf(inner).getLastLoadedUrl());

        // back on the store screen the server stops
        controller.pause().resume();
        // Pausing and resuming MainActivity stops its shared server.
        assertFalse(MainActivity.localServer.started);
        // Any IOException, such as a refused connection, is the expected outcome; an answer fails
        // the test.
        try {
            get(url);
            fail("server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void otherScreensRunTheClassicEngineInVmrpActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(SignatureCheckActivity.class).setup().get();
        // From a screen other than MainActivity, the classic engine opens in VmrpActivity instead
        // of the browser.
        EmulatorLauncher.launchEmulator(activity, mrp, "game");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VmrpActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<VmrpActivity> controller = Robolectric.buildActivity(VmrpActivity.class, started).setup();
        VmrpActivity vmrp = controller.get();
        String url = shadowOf((android.webkit.WebView) vmrp.webView.getChildAt(0)).getLastLoadedUrl();
        // The URL carries no title parameter here.
        assertEquals("http://localhost:" + vmrp.server.port + "/index.html?f=/local" + mrp.getPath(), url);
        assertTrue(vmrp.server.running);
        // Destroying the screen stops the server that it owns.
        controller.pause().stop().destroy();
        assertFalse(vmrp.server.running);
    }

    @Test
    public void shortcutIsPinnedAndOpensTheChosenEmulator() {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Pinning is switched on in the shadow, so the pin request can succeed.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        Activity activity = Robolectric.buildActivity(SignatureCheckActivity.class).setup().get();
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        EmulatorLauncher.showShortcutDialog(activity, mrp, "game", icon, "240x320");
        RecyclerView list = chooserList();
        // The shortcut chooser lists only the external emulator; neither built-in entry is
        // offered.
        assertEquals(List.of(EMU.getClassName()), labels(list));
        entry(list, EMU.getClassName()).performClick();

        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("game", pinned.get(0).getShortLabel().toString());
        Intent tap = pinned.get(0).getIntent();
        // Replaying the pinned intent runs LauncherShortCutsActivity, which must launch EMU and
        // then finish.
        ActivityController<LauncherShortCutsActivity> shortcut = Robolectric.buildActivity(LauncherShortCutsActivity.class, tap).setup();
        assertLaunchesEmulator(shadowOf(shortcut.get()).getNextStartedActivity());
        assertTrue(shortcut.get().isFinishing());

        // the file is gone: a hint instead of a launch
        assertTrue(mrp.delete());
        // With the file deleted, the same intent shows a toast and starts nothing.
        shortcut = Robolectric.buildActivity(LauncherShortCutsActivity.class, tap).setup();
        assertNull(shadowOf(shortcut.get()).getNextStartedActivity());
        assertEquals("Mrp文件缺失\n请重新下载或移除快捷方式", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The emulator is another package, so it must get a VIEW of the FileProvider URI together with
     * the read grant.
     */
    private void assertLaunchesEmulator(Intent intent) {
        assertNotNull(intent);
        assertEquals(EMU, intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The "external" root of the provider maps to the folder holding mythroad/game.mrp.
        assertEquals("content://net.dallevan.mrpstore.FileProvider/external/mythroad/game.mrp", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static RecyclerView chooserList() {
        // The dialog's views are filled by posted work, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_emu_recycler_view);
    }

    /**
     * Only children that are laid out are read, which is why the looper is idled first.
     */
    private static List<String> labels(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.item_text)).getText().toString());
        return labels;
    }

    private static View entry(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (label.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_text)).getText().toString()))
                return list.getChildAt(i);
        throw new AssertionError("no entry " + label);
    }

    private void clickMenuItem(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content is searched for its ListView, because the root view may wrap it.
        ListView menu = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // The click is made with a null view. Idling afterwards runs the menu action and
                // whatever it posts.
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The timeouts make a dead server fail fast. A ConnectException is passed to the caller so the
     * retry loop can wait and try again.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns -1, so the whole body is returned.
            for (int len; (len = in.read(buf)) > 0; )
                out.write(buf, 0, len);
            return out.toByteArray();
        }
    }
}
