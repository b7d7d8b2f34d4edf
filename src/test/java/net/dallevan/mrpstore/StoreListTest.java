package net.dallevan.mrpstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/** The store home list: MainActivity loads it from the store (the stand-in), shows rows, falls back to the cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreListTest {
    /**
     * A fresh folder per test, deleted afterwards, so cached files and store folders never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    StoreServer server;

    /** One list entry with every JsonData key; its icon is /mrp-icon/BASE32(id).png. */
    public static String app(int id, String label, String down, long resLen) {
        // label and down are inserted without escaping, so they must contain no quote or
        // backslash; resLen is a raw JSON number.
        return "{\"id\":" + id + ",\"label\":\"" + label + "\",\"name\":\"n" + id + "\",\"version\":\"1.0\",\"size\":\"1KB\","
                + "\"detail\":\"detail " + id + "\",\"down\":\"" + down + "\",\"icon\":\"/mrp-icon/" + iconName(id) + "\","
                + "\"scr\":\"240x320\",\"vendor\":\"vendor " + id + "\",\"len\":1,\"res\":\"\",\"resInfo\":\"\",\"resSize\":\"\",\"resLen\":" + resLen + "}";
    }

    /**
     * The id in base 32, upper-cased: 1001 = 31×32 + 9, giving digits v and 9, so "V9.png".
     */
    static String iconName(int id) {
        return new BigInteger(String.valueOf(id)).toString(32).toUpperCase() + ".png";
    }

    /** A store folder with the list and a 16x16 icon per app, served by the stand-in; the app points at it. */
    public static StoreServer serve(File folder, String list, int... ids) throws Exception {
        // The icon directory must exist before any icon is written into it.
        new File(folder, "mrp-icon").mkdirs();
        Files.write(new File(folder, "list.json").toPath(), list.getBytes(StandardCharsets.UTF_8));
        for (int id : ids) {
            // 16×16 solid red, so a test can check both the 4x scaling (64 px) and the colour of
            // the loaded icon.
            Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(new File(folder, "mrp-icon/" + iconName(id)))) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Port 0 takes any free port.
        StoreServer server = StoreServer.start(folder, 0);
        // commit() makes the preferences visible before any activity built afterwards reads them;
        // NetType 1 together with CDN_HOST sends the app to this server.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
                .putString("CDN_HOST", server.base()).putInt("NetType", 1).commit();
        // Environment.isExternalStorageManager() reads the first storage volume (none by default here) and holds
        // with the permission granted (app op in its default mode).
        ShadowEnvironment.addExternalDir("sdcard");
        // Grants the all-files permission so the storage check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        return server;
    }

    /**
     * Up to 200 rounds of 50 ms, about ten seconds; each round drains the main looper so results
     * posted from background threads land, and the final assert fails the test on timeout.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    public static MainActivity startWithList() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Visible alone is not enough: the wait also needs at least one laid-out row before a test
        // reads children.
        waitFor(() -> activity.recyclerView.getVisibility() == View.VISIBLE && activity.recyclerView.getChildCount() > 0);
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        // Three named apps, then twelve fillers with ids 5000 to 5011, for 15 entries; only 1001
        // and 2002 get icon files.
        StringBuilder list = new StringBuilder("[" + app(1001, "Snake", "/mrp/new_snake.mrp", 0) + ","
                + app(2002, "Tetris", "/mrp/sky_tetris.mrp", 0) + "," + app(3003, "Gobang", "/mrp/gobang.mrp", 0));
        for (int id = 5000; id < 5012; id++) {
            list.append(",").append(app(id, "Filler", "/mrp/f.mrp", 0));
        }
        server = serve(temp.newFolder("store"), list + "]", 1001, 2002);
    }

    @After
    public void tearDown() {
        // Frees the port after every test.
        server.stop();
    }

    @Test
    public void loadsTheListFromTheStoreAndCachesIt() throws Exception {
        MainActivity activity = startWithList();
        assertEquals(View.GONE, activity.loadView.getVisibility());
        // 15 rows, the 3 named apps plus the 12 fillers.
        assertEquals(15, activity.adapter.getItemCount());
        assertTrue(activity.swipeRefresh.isEnabled());
        // The cache copy must match the served list byte for byte.
        File cached = new File(activity.getFilesDir(), "update/list.json");
        assertEquals(new String(Files.readAllBytes(new File(server.folder, "list.json").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

        // Pull to refresh loads it again and stops the spinner.
        cached.delete();
        // Set before the refresh, so waiting for it to turn false shows the reload finished and
        // stopped the spinner.
        activity.swipeRefresh.setRefreshing(true);
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what a pull-down calls
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(activity.swipeRefresh)).onRefresh();
        // Waits for the spinner to be stopped, which signals that the reload finished.
        waitFor(() -> !activity.swipeRefresh.isRefreshing());
        // The reload wrote the cache file again.
        assertTrue(cached.isFile());
    }

    @Test
    public void rowsShowTheAppsAndATapOpensTheDetailDialog() throws Exception {
        MainActivity activity = startWithList();
        View row = activity.recyclerView.getChildAt(0);
        TextView label = row.findViewById(R.id.item_name);
        assertEquals("Snake", label.getText().toString());
        assertEquals("detail 1001", ((TextView) row.findViewById(R.id.item_detail)).getText().toString());
        assertEquals("vendor 1001", ((TextView) row.findViewById(R.id.item_vendor)).getText().toString());
        assertNotNull(label.getCompoundDrawables()[2]); // "新" badge (down contains new_)
        // Row 2 is Gobang, whose download path has no new_, so it carries no badge.
        assertNull(((TextView) activity.recyclerView.getChildAt(2).findViewById(R.id.item_name)).getCompoundDrawables()[2]);
        // The screen-size text always shows a left drawable.
        assertNotNull(((TextView) row.findViewById(R.id.item_screen_size)).getCompoundDrawables()[0]);
        // The section name for the fast-scroll bubble is the first letter of the label, "S" for
        // Snake.
        assertEquals("S", activity.adapter.getSectionName(0));

        // The icon comes from /mrp-icon/ through Glide, scaled 4x.
        ImageView icon = row.findViewById(R.id.item_icon);
        // 64 = 16 × 4: the wait ends only once Glide has delivered the scaled bitmap, not a
        // placeholder.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(Color.RED, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 10));

        row.performClick();
        // The dialog is shown from a posted task, so the looper is drained before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Snake", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void withTheStoreDownTheCachedListShows() throws Exception {
        // Stopped before the activity starts, so the network load fails and the cache path is
        // taken.
        server.stop();
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getFilesDir(), "update/list.json");
        cached.getParentFile().mkdirs();
        // A one-app cache with resLen 5, written where the app reads its cache.
        Files.write(cached.toPath(), ("[" + app(4004, "Cached", "/mrp/c.mrp", 5) + "]").getBytes(StandardCharsets.UTF_8));

        MainActivity activity = startWithList();
        // The failure toast still appears even though the cached list is shown.
        assertEquals("数据加载失败，请检查网络连接", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.adapter.getItemCount());
        assertEquals("Cached", ((TextView) activity.recyclerView.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        activity.recyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows loaded from the cache open the detail dialog just as fetched ones do.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // An empty cache gives way to the bundled list (empty here), so the loading view stays.
        Files.write(cached.toPath(), new byte[0]);
        // Clears earlier toasts so the wait below reacts only to the new start's failure toast.
        ShadowToast.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Extra time for the fallback load to finish after the toast, then a final drain, before
        // the screen is judged.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing to show, the loading view stays up.
        assertEquals(View.VISIBLE, again.loadView.getVisibility());
    }

    @Test
    public void theDownloaderChoiceIsStoredAndTheFabHidesWhileScrollingDown() throws Exception {
        MainActivity activity = startWithList();
        // The first options-menu item opens the downloader chooser.
        shadowOf(activity).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals(1, choices.getCheckedItemPosition()); // default: DownloadManager2
        // Picking item 0 stores that index and closes the dialog.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is stored as its index under "DownloadManager".
        assertEquals(0, activity.preferences.getInt("DownloadManager", -1));
        assertTrue(!dialog.isShowing());

        // Scrolling down 300 px hides the fab; the two seconds let its hide animation and any
        // posted work finish.
        activity.recyclerView.scrollBy(0, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.fab.getVisibility());
        // Scrolling back up shows the fab again.
        activity.recyclerView.scrollBy(0, -300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
    }
}
