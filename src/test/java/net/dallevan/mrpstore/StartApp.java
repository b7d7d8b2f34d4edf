package net.dallevan.mrpstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.main.UpdateCheckTask;
import rikka.shizuku.server.ShizukuService;
import store.StoreServer;

/**
 * Starts the app under Robolectric, which plays the Android host here (the README's start command; not a test).
 * Launches the manifest's launcher activity through the real Application, or the activity named by
 * -Dactivity (with -Ddata as the intent's data), lets the main looper and background work run, then prints
 * the visible screen and writes it to target/screen.png.
 * -Dstore=<folder> starts the store-server stand-in (stubs/store/StoreServer) on a free port serving that folder and
 * points the app at it (prefs "data" CDN_HOST + NetType=1, filesDir/update/update.json with sai_api_host); when the
 * folder has an update.json, MainActivity's update check also runs against it.
 * -Dshizuku=true starts the Shizuku service stand-in (stubs/rikka/shizuku/server/ShizukuService) first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A storage volume, as a device has: Environment.isExternalStorageManager() reads the first one.
        ShadowEnvironment.addExternalDir("sdcard");
        String store = System.getProperty("store", "");
        StoreServer server = null;
        if (!store.isEmpty()) {
            server = StoreServer.start(new File(store), 0);
            context.getSharedPreferences("data", 0).edit().putString("CDN_HOST", server.base()).putInt("NetType", 1).commit();
            File update = new File(context.getFilesDir(), "update/update.json");
            update.getParentFile().mkdirs();
            Files.write(update.toPath(), ("{\"sai_api_host\":\"" + server.base() + "\"}").getBytes(StandardCharsets.UTF_8));
            System.out.println("== store stand-in: " + server.base() + " serving " + new File(store).getAbsolutePath());
        }
        ShizukuService shizuku = Boolean.getBoolean("shizuku") ? ShizukuService.start(context) : null;
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        if (server != null && activity instanceof MainActivity && new File(store, "update.json").isFile()) {
            new Thread(new UpdateCheckTask((MainActivity) activity, server.base() + "/update.json")).start();
        }
        long seconds = Long.parseLong(System.getProperty("seconds", "3"));
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== screen of " + type.getName());
        print(root, 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
        if (server != null) {
            server.stop();
        }
        if (shizuku != null) {
            shizuku.stop();
        }
    }

    private static void print(View view, int depth) {
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = "#" + Integer.toHexString(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " id/" + id) + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }
}
