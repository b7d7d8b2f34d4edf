/*
 * Decides which emulator opens an mrp file, either directly or through a chooser dialog, and also
 * offers a chooser for the emulator that a launcher shortcut should target. Both dialogs build
 * AppEntry rows from activities that answer a view intent for an mrp file, drop packages excluded
 * in update.json and entries the user hid, then bind the list to an EmulatorAdapter whose click
 * and long-press callbacks are set here. The emulator dialog also appends built-in vmrp entries
 * and can skip the dialog by using a stored default; the popup menu listeners change that default
 * and the hidden list.
 */
package app.emulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.WebView;

import app.hiddenapps.HiddenAppStore;
import app.http2.DeviceUtils;
import app.http2.ExternalAppLauncher;
import app.main.LocalAppLauncher;
import app.main.MrpUtils;
import app.mrpview.MrpViewTask;
import app.qqfile.ui.OpenMrpTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dallevan.QQfile.QQfileActivity;
import net.dallevan.mrpView.MrpViewActivity;
import net.dallevan.mrpstore.Activity.DownActivity;
import net.dallevan.mrpstore.Activity.SimulatorDownloadActivity;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.toolbox.tools.ApkInstallActivity;
import net.dallevan.vmrp.VmrpActivity;
import net.dallevan.vmrp.XlVmrpActivity;

public final class EmulatorLauncher {
    /**
     * Starts a runner task on a new thread, chosen by the exact runtime class of the calling
     * activity. A subclass of a listed activity does not match, so it falls through to
     * VmrpActivity.launch, which is called directly on the calling thread.
     */
    public static void launchEmulator(Activity activity, File mrp, String displayName) {
        Class<?> caller = activity.getClass();

        if (caller == MainActivity.class) {
            new Thread(new LocalAppLauncher(activity, mrp, displayName)).start();
        } else if (caller == QQfileActivity.class) {
            new Thread(new OpenMrpTask(activity, mrp, displayName)).start();
        } else if (caller == DownActivity.class) {
            new Thread(new listeners.OpenMrpTask(activity, mrp, displayName)).start();
        } else if (caller == MrpViewActivity.class) {
            new Thread(new MrpViewTask(activity, mrp, displayName)).start();
        } else {
            // Fallback
            VmrpActivity.launch(activity, mrp);
        }
    }

    /**
     * Reads update/update.json under the app's internal files directory; callers treat a null
     * result as having no exclusion list.
     */
    public static String readUpdateJson(Context context) {
        File updateFile = new File(
                context.getFilesDir(),
                "update" + File.separator + "update.json"
        );
        return DeviceUtils.readTextFile(updateFile.getPath());
    }

    /**
     * Builds the emulator list, then either launches an entry at once or opens the chooser. With
     * useDefault true, a single remaining entry runs without a dialog; with several, a stored
     * default package that is still installed runs instead, even when it is absent from the list
     * or hidden in it. In every other case the dialog opens.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public static void showEmulatorDialog(Activity activity, File mrpFile, String name, boolean useDefault, String screenSize) {
        // The XL entry's label doubles as its identity: both built-in entries share the app's
        // package and activity name, so clicks and the stored default tell them apart by this
        // string.
        final String xlVmrpTitle =
                activity.getString(MrpUtils.isDebugBuild() ?
                        R.string.title_activity_xl_vmrp_debug :
                        R.string.title_activity_xl_vmrp);

        final SharedPreferences preferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);


        ArrayList<AppEntry> entries = new ArrayList<>();


        File mythroadPath = MrpUtils.getMythroadDir();

        // This file only serves as mrp-typed data for the intent query below; nothing here checks
        // that it exists.
        File dsmGmMrpFile = new File(mythroadPath, "dsm_gm.mrp");

        Uri uri;
        // From Android N on, a content URI comes from the provider whose authority is the package
        // name plus .FileProvider; earlier versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", dsmGmMrpFile);
        } else {
            uri = Uri.fromFile(dsmGmMrpFile);
        }

        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        viewIntent.setData(uri);

        PackageManager packageManager = activity.getPackageManager();

        // Every activity that answers this view intent becomes a candidate; with flags 0 the
        // result is not narrowed by MATCH_DEFAULT_ONLY.
        List<ResolveInfo> mrpApps = packageManager.queryIntentActivities(viewIntent, 0);

        // Apps excluded by update.json
        String updateJson = readUpdateJson(activity);
        // The default exclusion is only this app's own package. It stays the result when
        // update.json is absent or parsing throws, for example when there is no exclude array and
        // getJSONArray returns null.
        String[] hiddenApps = {activity.getPackageName()};
        if (updateJson != null) {
            try {
                ArrayList<String> apps = new ArrayList<>();
                // The own package goes in first, so a successful parse keeps it excluded; null
                // array elements stay null and match no package.
                apps.add(activity.getPackageName());
                JSONArray excluded = JSON.parseObject(updateJson).getJSONArray("exclude");
                for (int i = 0; i < excluded.size(); i++) {
                    Object app = excluded.get(i);
                    apps.add(app == null ? null : app.toString());
                }
                hiddenApps = apps.toArray(new String[apps.size()]);
            } catch (Exception  ignored) {
            }
        }

        // Add applications other than this application and the applications specified by hiddenApps
        for (int i = 0; i < mrpApps.size(); i++) {
            ActivityInfo ai = mrpApps.get(i).activityInfo;
            // Matching is by package only, so every activity of an excluded package is dropped.
            if (!Arrays.asList(hiddenApps).contains(ai.packageName)) {
                entries.add(new AppEntry(
                        ai.packageName,
                        ai.name,
                        ai.loadLabel(packageManager).toString(),
                        ai.loadIcon(packageManager)));
            }
        }


        // Add Mrpoid if it is installed
        if (DeviceUtils.isAppInstalled("com.mrpoid.mrpliset")) {
            PackageManager pm = activity.getPackageManager();
            // This hard-coded package is added with a fixed activity name whenever it has a launch
            // intent, even when it did not answer the view query above.
            if (pm.getLaunchIntentForPackage("com.mrpoid.mrpliset") != null) {
                String mrpLabel = null;
                Drawable mrpIcon = null;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo("com.mrpoid.mrpliset", PackageManager.GET_ACTIVITIES);
                    mrpLabel = ai.loadLabel(packageManager).toString();
                    mrpIcon = ai.loadIcon(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The label and icon fall back to a fixed name and a bundled drawable when the
                // package info lookup fails.
                if (mrpLabel == null)
                    mrpLabel = "mrpoid";
                if (mrpIcon == null)
                    mrpIcon = activity.getResources().getDrawable(R.drawable.ic_mrpoid);

                entries.add(new AppEntry("com.mrpoid.mrpliset", "com.mrpoid.app.ExternActivity", mrpLabel, mrpIcon));
            }
        }

        // Remove the apps the user has hidden
        JSONArray userHidden = HiddenAppStore.hiddenApps(activity);
        // Hidden entries are matched on packageName#activityName. For example, package a.b with
        // activity a.b.Main gives the key a.b#a.b.Main, so hiding one activity keeps the other
        // activities of the same package.
        if (userHidden != null && userHidden.size() > 0 && !entries.isEmpty()) {
            Map<String, JSONObject> map = new HashMap<>();
            for (int i = 0; i < userHidden.size(); i++) {
                JSONObject jo = userHidden.getJSONObject(i);
                map.put(jo.getString("packageName") + "#" + jo.getString("activityName"), jo);
            }
            Iterator<AppEntry> i = entries.iterator();
            while (i.hasNext()) {
                AppEntry v = i.next();
                if (map.containsKey(v.packageName + "#" + v.activityName)) {
                    // Removal goes through the iterator, because removing from the list inside
                    // this loop would throw ConcurrentModificationException.
                    i.remove();
                }
            }
        }

        // 1. The built-in vmrp needs a WebView of Chrome 57 or later
        if (isWebViewModern(activity)) {
            // Both built-in entries are added after the user filter, so hiding never removes them.
            // Each is switched on or off by its own preference, which defaults to true.
            Drawable vmrpAppIcon = null;
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
                        activity.getPackageName(), PackageManager.GET_ACTIVITIES);
                vmrpAppIcon = ai.loadIcon(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The app icon is used for the classic entry, and the bundled mrp drawable covers a
            // failed lookup.
            if (vmrpAppIcon == null) {
                vmrpAppIcon = activity.getResources().getDrawable(R.drawable.mrp);
            }

            // 2. determine if it is activated
            if (preferences.getBoolean("vmrp_xl_mode", true)) {
                entries.add(new AppEntry(
                        activity.getPackageName(),
                        activity.getPackageName(),
                        xlVmrpTitle,
                        activity.getResources().getDrawable(R.drawable.vmrp_icon)));
            }

            // 3. determine if it is activated
            if (preferences.getBoolean("vmrp_classic_mode", true)) {
                entries.add(new AppEntry(
                        activity.getPackageName(),
                        activity.getPackageName(),
                        "Vmrp",
                        vmrpAppIcon));
            }
        }

        // No emulator available
        if (entries.size() == 0) {
            // An empty list ends here with a toast and no dialog, even when useDefault is true.
            Toast.makeText(
                    activity,
                    "请先安装模拟器或启用vmrp",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Launch directly with the only emulator or the default one, if any
        if (useDefault) {
            // Only one, no need for step
            if (entries.size() == 1) {
                AppEntry entry = entries.get(0);

                // Own-package entries are routed by label: the XL title starts XlVmrpActivity, and
                // any other label takes the launchEmulator path.
                if (entry.packageName.equals(activity.getPackageName())) {
                    if (entry.label.equals(xlVmrpTitle))
                        XlVmrpActivity.startWithMrp(activity, mrpFile, screenSize);
                    else
                        launchEmulator(activity, mrpFile, name);
                } else {
                    ExternalAppLauncher.launchExternal(activity, preferences, mrpFile, entry.packageName, entry.activityName, screenSize);
                }

                return;
            } else {
                // Both values fall back to empty strings; an empty package means that no default
                // was set, or that it was cleared from the popup menu.
                String defPkgName = preferences.getString("DefaultPackage", "");
                String defClsName = preferences.getString("DefaultActivity", "");

                if (!defPkgName.isEmpty() && DeviceUtils.isAppInstalled(defPkgName)) {
                    if (defPkgName.equals(activity.getPackageName())) {
                        // For the app's own package, DefaultActivity holds the entry label rather
                        // than an activity name, as the set-default menu action writes it.
                        if (defClsName.equals(xlVmrpTitle))
                            XlVmrpActivity.startWithMrp(activity, mrpFile, screenSize);
                        else
                            launchEmulator(activity, mrpFile, name);
                    } else {
                        ExternalAppLauncher.launchExternal(activity, preferences, mrpFile, defPkgName, defClsName, screenSize);
                    }

                    return;
                }
            }
        }

        // The click lambdas below capture the shown dialog so they can dismiss it after a choice.
        View dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_emu, null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.dialog_emu_recycler_view);
        Button button = dialogView.findViewById(R.id.dialog_emu_button_down_emu);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        AlertDialog dialog = builder.show();
        // A one-column grid lays the entries out as a single vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        EmulatorAdapter adapter = new EmulatorAdapter(entries);
        recyclerView.setAdapter(adapter);

        // Positions index into entries, the same list the adapter shows, so they still match after
        // the hide action removes an item and refreshes the adapter.
        adapter.itemClickListener = position -> {
            AppEntry item = entries.get(position);

            if (item.packageName.equals(activity.getPackageName())) {
                if (item.label.equals(xlVmrpTitle))
                    XlVmrpActivity.startWithMrp(activity, mrpFile, screenSize);
                else
                    launchEmulator(activity, mrpFile, name);
            } else {
                ExternalAppLauncher.launchExternal(activity, preferences, mrpFile, item.packageName, item.activityName, screenSize);
            }

            dialog.dismiss();
        };

        adapter.popupMenuListener = (view, position) -> {
            AppEntry item = entries.get(position);

            // Popup menu
            PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.emu_dialog_popup_menu, popup.getMenu());
            Menu menu = popup.getMenu();
            // The menu shows either clear-default or set-default. For the app's own package the
            // stored DefaultActivity is compared with the item label; otherwise only packages are
            // compared, so every entry of the default package shows clear-default. For example, if
            // the default is this app with the XL title, the classic row compares its label Vmrp,
            // fails the match and shows set-default.
            boolean isDefaultPackage = preferences.getString("DefaultPackage", "").equals(item.packageName);
            MenuItem menuItem = menu.findItem(
                    (preferences.getString("DefaultPackage", "").equals(activity.getPackageName()) ?

                            preferences.getString("DefaultActivity", "").equals(item.label) : isDefaultPackage)

                            ? R.id.emu_dialog_popup_dialog_clean_default : R.id.emu_dialog_popup_dialog_set_default);

            menuItem.setVisible(true);

            // Hiding is offered only for external apps; the built-in entries are added after the
            // user filter and would not be removed anyway.
            if (!item.packageName.equals(activity.getPackageName())) {
                menu.findItem(R.id.emu_dialog_popup_dialog_hide_app).setVisible(true);
            }

            // The handler carries the shared list, adapter and preferences, so the menu action can
            // edit them and refresh this dialog.
            popup.setOnMenuItemClickListener(new EmulatorMenuItemClickListener(
                    new EmulatorDialogMenuHandler(
                            activity, entries, adapter, preferences), item));
            popup.show();
        };

        // The download button opens the emulator download screen and closes the chooser.
        button.setOnClickListener(view -> {
            Intent intent = new Intent(activity, SimulatorDownloadActivity.class);
            activity.startActivity(intent);
            dialog.dismiss();
        });
    }

    /**
     * Lets the user pick the emulator a launcher shortcut for mrpFile should target. There is no
     * default handling and there are no built-in vmrp entries; rows come only from the view query,
     * minus excluded packages, the installer activity and user-hidden entries.
     */
    public static void showShortcutDialog(Activity activity, File mrpFile, String name, Bitmap icon, String screenSize) {
        SharedPreferences preferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);

        ArrayList<AppEntry> entries = new ArrayList<>();

        File mythroadPath =  MrpUtils.getMythroadDir();

        File dsmGmMrpFile = new File(mythroadPath, "dsm_gm.mrp");

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", dsmGmMrpFile);
        } else {
            uri = Uri.fromFile(dsmGmMrpFile);
        }

        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        viewIntent.setData(uri);

        PackageManager packageManager = activity.getPackageManager();

        List<ResolveInfo> mrpApps = packageManager.queryIntentActivities(viewIntent, 0);


        // Apps excluded by update.json
        String updateJson = readUpdateJson(activity);
        // Unlike the emulator dialog, this code does not add the own package to the parsed list;
        // that package is excluded only when update.json is missing or fails to parse.
        String[] hiddenApps = {activity.getPackageName()};
        if (updateJson != null) {
            try {
                ArrayList<String> apps = new ArrayList<>();
                JSONArray excluded = JSON.parseObject(updateJson).getJSONArray("exclude");
                for (int i = 0; i < excluded.size(); i++) {
                    Object app = excluded.get(i);
                    apps.add(app == null ? null : app.toString());
                }
                hiddenApps = apps.toArray(new String[apps.size()]);
            } catch (Exception  ignored) {
            }
        }


        // Add the applications not specified by hiddenApps, except the APK installer
        for (int i = 0; i < mrpApps.size(); i++) {
            ActivityInfo ai = mrpApps.get(i).activityInfo;

            // Besides the package exclusion, the activity whose full class name equals
            // ApkInstallActivity's is skipped.
            if (!Arrays.asList(hiddenApps).contains(ai.packageName) && !ai.name.equals(ApkInstallActivity.class.getName())) {
                entries.add(new AppEntry(
                        ai.packageName,
                        ai.name,
                        ai.loadLabel(packageManager).toString(),
                        ai.loadIcon(packageManager)));
            }
        }


        // Remove the apps the user has hidden
        JSONArray userHidden = HiddenAppStore.hiddenApps(activity);
        if (userHidden != null && userHidden.size() > 0 && !entries.isEmpty()) {
            Map<String, JSONObject> map = new HashMap<>();
            for (int i = 0; i < userHidden.size(); i++) {
                JSONObject jo = userHidden.getJSONObject(i);
                map.put(jo.getString("packageName") + "#" + jo.getString("activityName"), jo);
            }
            Iterator<AppEntry> i = entries.iterator();
            while (i.hasNext()) {
                AppEntry v = i.next();
                if (map.containsKey(v.packageName + "#" + v.activityName)) {
                    i.remove();
                }
            }
        }

        // No emulator available
        if (entries.size() == 0) {
            // With no built-in fallback here, an empty list just shows a toast and returns.
            Toast.makeText(
                    activity,
                    "请先安装模拟器",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_emu, null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.dialog_emu_recycler_view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("选择当前快捷方式的模拟器");
        builder.setView(dialogView);
        AlertDialog dialog = builder.show();
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        EmulatorAdapter adapter = new EmulatorAdapter(entries);
        recyclerView.setAdapter(adapter);

        adapter.itemClickListener = position -> {
            AppEntry item = entries.get(position);

            // The shortcut gets the file path and screenSize as given; the dialog closes
            // afterwards.
            LauncherShortCutsActivity.createShortcut(
                    activity, name, icon,
                    item.packageName, item.activityName,
                    mrpFile.getPath(), screenSize);

            dialog.dismiss();
        };

        // The shortcut menu listener acts only on the app-info and copy items, so any other item
        // chosen here does nothing.
        adapter.popupMenuListener = (view, position) -> {
            AppEntry item = entries.get(position);

            // Popup menu
            PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.emu_dialog_popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new ShortcutMenuItemClickListener(
                    new ShortcutDialogMenuHandler(activity), item));
            popup.show();
        };
    }

    // Determine the version of webview
    public static boolean isWebViewModern(Activity activity) {
        // The value starts at -1, so any exception, such as a version text that will not parse,
        // reads as not modern.
        int chromeVersion = -1;
        try {
            WebView x5WebView = new WebView(activity);
            String s = x5WebView.getSettings().getUserAgentString().toLowerCase();
            if (!s.contains("chrome/")) {
                chromeVersion = 0;
            } else {
                // Example: a lowercased user agent containing chrome/66.0.3359 yields the text up
                // to the first dot, 66, which passes the 57 threshold. A missing chrome/ token
                // gives 0 and fails.
                s = s.substring(s.indexOf("chrome/") + 7);
                chromeVersion = Integer.parseInt(s.substring(0, s.indexOf(".")));
            }
        } catch (Exception ignore) {
        }

        return chromeVersion >= 57;
    }

    // State shared with the popup menu of the emulator dialog
    public static final class EmulatorDialogMenuHandler {
        public final Activity activity;
        /**
         * entries and adapter are the open dialog's own instances, so the hide action can remove
         * the row and refresh the visible list.
         */
        public final ArrayList<AppEntry> entries;
        public final EmulatorAdapter adapter;
        public final SharedPreferences preferences;

        public EmulatorDialogMenuHandler(Activity activity, ArrayList<AppEntry> entries, EmulatorAdapter adapter, SharedPreferences preferences) {
            this.activity = activity;
            this.entries = entries;
            this.adapter = adapter;
            this.preferences = preferences;
        }
    }

    // State shared with the popup menu of the shortcut dialog
    public static final class ShortcutDialogMenuHandler {
        public final Activity activity;

        public ShortcutDialogMenuHandler(Activity activity) {
            this.activity = activity;
        }
    }
}
