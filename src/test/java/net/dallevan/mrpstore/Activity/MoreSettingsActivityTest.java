/*
 * Robolectric tests for MoreSettingsActivity and its MoreSettingsFragment, plus
 * WebViewUpdateActivity, which one of its rows starts. open() builds the activity, runs queued
 * main-looper work and keeps the fragment found in R.id.settings. click() lays out the preference
 * list and taps the row for a key as a user would, then returns the preference so its new summary
 * can be read. Results are checked through toasts, the "data" and "debug" preference files,
 * component enabled states, started intents and views gathered by find(). Every controller is
 * recorded so tearDown can pause, stop and destroy it.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.azeesoft.lib.colorpicker.ColorPickerDialog;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.hiddenapps.HiddenAppStore;
import app.main.MrpUtils;
import net.dallevan.mrpstore.R;
import net.dallevan.vmrp.XlVmrpActivity;
import net.dallevan.web.WebBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built in a test, including repeated open() calls and the emulator activity,
     * kept for teardown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Both refer to the most recent open(), so a test that reopens gets a fresh fragment that
     * reads the stored state.
     */
    private MoreSettingsActivity activity;
    private MoreSettingsActivity.MoreSettingsFragment fragment;

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        ActivityController<MoreSettingsActivity> controller = Robolectric.buildActivity(MoreSettingsActivity.class).setup();
        controllers.add(controller);
        activity = controller.get();
        idle();
        fragment = (MoreSettingsActivity.MoreSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the list, as a user does. */
    private Preference click(String key) {
        RecyclerView list = fragment.getListView();
        // The list's adapter also implements PreferencePositionCallback, which maps a key to its
        // adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // An explicit 480 by 800 measure and layout binds the view holder at that position;
        // without it findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // The preference is looked up again after the click, so callers see any summary the click
        // set.
        return fragment.findPreference(key);
    }

    /**
     * Depth-first collection of every view of the given type, the root included, in child order.
     * found is filled and also returned.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void showsItsPreferencesInTheList() {
        open();
        RecyclerView list = fragment.getListView();
        // More than 20 rows shows that the whole preference screen was inflated.
        assertTrue(list.getAdapter().getItemCount() > 20);
        for (String key : new String[]{"xl_vmrp_cache_mode", "apk1_cache_mode", "other_cache_mode"}) {
            assertTrue(String.valueOf(fragment.findPreference(key).getSummary()).startsWith("已使用: "));
        }
        // The debug row stays hidden until debug mode is stored, while the wireless ADB row shows
        // by default.
        assertFalse(fragment.findPreference("USER_DEBUG").isVisible());
        assertTrue(fragment.findPreference("adb_wireless_debug").isVisible());
        // The fragment stores its values in the "data" preference file, the same file other tests
        // read.
        assertEquals("data", fragment.getPreferenceManager().getSharedPreferencesName());
    }

    @Test
    public void secondTapClearsEachCacheAndUpdatesItsSummary() throws Exception {
        // dirs and keys pair by index. Each folder gets a 4096-byte file so its cache is not
        // empty.
        File[] dirs = {new File(XlVmrpActivity.vmrpLocalDir, "fs"), app.getExternalFilesDir("temp_apk"), MrpUtils.getTmpDir(app)};
        String[] keys = {"xl_vmrp_cache_mode", "apk1_cache_mode", "other_cache_mode"};
        for (File dir : dirs) {
            dir.mkdirs();
            Files.write(new File(dir, "cached.bin").toPath(), new byte[4096]);
        }
        open();
        for (int i = 0; i < keys.length; i++) {
            // Resetting lastUpdateTime makes the next tap count as a first tap, even right after
            // the previous key's taps. The first tap only shows a hint and keeps the file; the
            // second deletes it and sets the summary to zero bytes.
            fragment.lastUpdateTime = 0;
            click(keys[i]);
            assertEquals("再次点击清理缓存", ShadowToast.getTextOfLatestToast());
            assertTrue(new File(dirs[i], "cached.bin").exists());
            Preference cache = click(keys[i]);
            assertEquals("已清理缓存", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(dirs[i], "cached.bin").exists());
            assertEquals("已使用: 0.00B", cache.getSummary());
        }
    }

    @Test
    public void eachSwitchFlipsItsAlias() {
        PackageManager pm = app.getPackageManager();
        open();
        // Each switch key is paired with the component alias it enables or disables.
        String[][] switches = {{"ext_vmrp_xl_mode", "net.dallevan.vmrp.ext.XlVmrp"}, {"ext_vmrp_classic_mode", "net.dallevan.vmrp.ext.vmrp"}};
        for (String[] entry : switches) {
            ComponentName alias = new ComponentName(app, entry[1]);
            click(entry[0]);
            // The first tap enables the alias and the second disables it, so both switches end
            // disabled.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
            click(entry[0]);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        }
        // This enables only the XL alias. A fresh activity must then show the XL switch on and the
        // classic one off, so the state survives reopening.
        click("ext_vmrp_xl_mode");
        open();
        assertTrue(((androidx.preference.SwitchPreferenceCompat) fragment.findPreference("ext_vmrp_xl_mode")).isChecked());
        assertFalse(((androidx.preference.SwitchPreferenceCompat) fragment.findPreference("ext_vmrp_classic_mode")).isChecked());
    }

    @Test
    public void chosenColourIsSavedAndColoursTheEmulator() {
        open();
        click("xl_vmrp_bg_color");
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> sliders = find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
        // The first three SeekBars in view order take the red, green and blue parts. The saved
        // value is 0x123456, with no alpha byte.
        sliders.get(0).setProgress(0x12);
        sliders.get(1).setProgress(0x34);
        sliders.get(2).setProgress(0x56);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0x123456, app.getSharedPreferences("data", 0).getInt("xl_vmrp_bg_color", 0));
        // The summary shows the same colour as #123456.
        assertEquals("#123456", fragment.findPreference("xl_vmrp_bg_color").getSummary());

        // Only create() runs, and the emulator window already uses the saved colour with full
        // alpha added: 0x123456 becomes 0xFF123456.
        ActivityController<XlVmrpActivity> emulator = Robolectric.buildActivity(XlVmrpActivity.class).create();
        controllers.add(emulator);
        assertEquals(0xFF123456, emulator.get().getWindow().getNavigationBarColor());
    }

    @Test
    public void fiveToolbarTapsAskTheDebugPassword() throws Exception {
        File update = new File(app.getFilesDir(), "update/update.json");
        update.getParentFile().mkdirs();
        // The debug password comes from the DEVPWD field of the cached update.json.
        Files.write(update.toPath(), "{\"DEVPWD\":\"2468\"}".getBytes(StandardCharsets.UTF_8));
        open();
        // Two rounds of five toolbar taps: the first round enters a wrong password, the second the
        // stored one.
        for (String password : new String[]{"1357", "2468"}) {
            for (int i = 0; i < 5; i++) {
                activity.toolbar.performClick();
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), TextInputEditText.class, new ArrayList<>()).get(0).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // Only the wrong password shows a toast. The right one stores USER_DEBUG as true in the
        // "debug" file.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(app.getSharedPreferences("debug", 0).getBoolean("USER_DEBUG", false));
        // The open fragment keeps the row hidden. Only a new activity shows it, together with the
        // X5 debug row.
        assertFalse(fragment.findPreference("USER_DEBUG").isVisible());
        open();
        assertTrue(fragment.findPreference("USER_DEBUG").isVisible());
        assertNotNull(fragment.findPreference("x5_tbs_debug"));
    }

    @Test
    public void clearingHiddenEmulatorsEmptiesTheirList() throws Exception {
        // One hidden entry, so the dialog's text must end with a count of 1.
        Files.write(HiddenAppStore.hiddenAppsFile(app).toPath(), "[{\"packageName\":\"a.emu\"}]".getBytes(StandardCharsets.UTF_8));
        open();
        click("clear_hide_app");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .anyMatch(v -> v.getText().toString().endsWith("当前已隐藏1个应用")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming empties the stored hidden-app list.
        assertEquals(0, HiddenAppStore.hiddenApps(app).size());
        assertEquals("已清除所有隐藏应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoRowsAndTheX5SwitchAnswerOnScreen() {
        open();
        // The device row fills in its summary when tapped.
        assertTrue(String.valueOf(click("device_info").getSummary()).startsWith("Brand: "));
        click("x5_tbs_ua");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The X5 user-agent row opens a dialog that shows a WebView version line.
        assertTrue(find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .anyMatch(v -> v.getText().toString().startsWith("WebView版本: ")));
        dialog.dismiss();
        click("x5_tbs_mode_isUseX5");
        // The X5 switch stores false under x5_tbs_mode_isUseX5. Because getBoolean defaults to
        // true, a missing value also fails this check.
        assertFalse(app.getSharedPreferences("data", 0).getBoolean("x5_tbs_mode_isUseX5", true));
        List<String> shown = new ArrayList<>();
        // All text views in the activity window are gathered so the restart notice and its button
        // text can be found wherever they are shown.
        for (TextView text : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            shown.add(text.getText().toString());
        assertTrue(shown.toString(), shown.contains("请重启应用生效") && shown.contains("重启APP"));
    }

    @Test
    public void pageRowsStartTheirScreens() {
        // Debug mode is stored before opening, so rows that need it are present.
        app.getSharedPreferences("debug", 0).edit().putBoolean("USER_DEBUG", true).commit();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.1";
        // Robolectric reports this package as the current WebView provider.
        ShadowWebView.setCurrentWebViewPackage(webView);
        open();
        String[][] pages = {{"x5_tbs_debug", "http://debugtbs.qq.com"},
                {"x5_tbs_test", "http://soft.imtt.qq.com/browser/tes/feedback.html"}, {"hy_blog", "https://homepage.example/"}};
        // Each page row opens WebBrowserActivity with its address in the URL extra and
        // OpenInWebView set to true.
        for (String[] page : pages) {
            click(page[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(page[1], intent.getStringExtra("URL"));
            assertTrue(intent.getBooleanExtra("OpenInWebView", false));
        }
        click("adb_wireless_debug");
        Intent adb = shadowOf(activity).getNextStartedActivity();
        // The wireless ADB row opens developer settings, with the fragment args key naming the
        // toggle_adb_wireless entry.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, adb.getAction());
        assertEquals("toggle_adb_wireless", adb.getStringExtra(":settings:fragment_args_key"));
        click("sys_web_view_update");
        assertEquals(WebViewUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webViewUpdatePageLoadsBothPagesAndFadesInTheRemoteOne() {
        ActivityController<WebViewUpdateActivity> controller = Robolectric.buildActivity(WebViewUpdateActivity.class).setup();
        controllers.add(controller);
        WebViewUpdateActivity update = controller.get();
        // Each container holds its WebView as child 0. The loading one shows a bundled asset and
        // the target one the remote page, both with a pkg query.
        android.webkit.WebView loading = (android.webkit.WebView) update.loadingWebView.getChildAt(0);
        android.webkit.WebView target = (android.webkit.WebView) update.targetWebView.getChildAt(0);
        assertTrue(shadowOf(loading).getLastLoadedUrl().startsWith("file:///android_asset/WebViewUpdate/loading.html?pkg="));
        assertTrue(shadowOf(target).getLastLoadedUrl().startsWith("https://store.example/p/mrp-store-web-view/?pkg="));
        // onPageFinished is called by hand. Idling the looper for two seconds then runs the
        // delayed work, after which the remote view is fully shown and the loading view is gone.
        shadowOf(target).getWebViewClient().onPageFinished(target, target.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, update.targetWebView.getVisibility());
        assertEquals(1f, update.targetWebView.getAlpha(), 0f);
        assertEquals(View.GONE, update.loadingWebView.getVisibility());
    }
}
