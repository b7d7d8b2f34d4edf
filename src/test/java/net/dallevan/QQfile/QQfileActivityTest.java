/*
 * Drives QQfileActivity over a fake QQ receive folder under external storage holding two
 * header-only MRPs and a zip. The folder is reached through a document-tree grant served by the
 * nested ExternalStorageProvider, a grant persisted before start, or a Shizuku shell. setUp writes
 * the files, clears FileProvider's cached roots, registers the provider and gives each document
 * URI an input stream supplier. Tests read the list back through rows, which waits for loading to
 * end, and drive row popups through popupClick, which locates the popup's ListView with find.
 * tearDown destroys the activity and stops Shizuku when it was started, so neither reaches the
 * next test.
 */
package net.dallevan.QQfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboWebSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mrp.MrpFileUtils;
import net.dallevan.mrpstore.R;
import net.dallevan.vmrp.XlVmrpActivity;
import rikka.shizuku.server.ShizukuService;
import storage.StorageAccess;

@RunWith(RobolectricTestRunner.class)
public class QQfileActivityTest {
    private Context context;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<QQfileActivity> controller;
    /**
     * Set only by the Shizuku test; tearDown stops it when non-null.
     */
    private ShizukuService shizuku;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // icons load from the loopback (nothing listens there)
        context.getSharedPreferences("data", 0).edit().putInt("NetType", 1).putString("CDN_HOST", "http://127.0.0.1:9").commit();
        // The QQ receive folder under the shadow external storage; all test files are written
        // here.
        File recv = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv");
        // Two header-only MRPs; the tests expect them listed as a.mrp then b.mrp, each followed by
        // its display name and internal name.
        mrp(new File(recv, "b.mrp"), "贪吃蛇", "snake");
        mrp(new File(recv, "a.mrp"), "俄罗斯方块", "tetris");
        // A zip with one nested and one top-level entry, so extraction can be checked to keep the
        // folder structure.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(recv, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inner/readme.txt"));
            zip.write("hi".getBytes());
            zip.putNextEntry(new ZipEntry("b.txt"));
            zip.write("ho".getBytes());
        }
        // the chooser's built-in entries need a WebView of Chrome 57 or later; FileProvider keeps the last test's roots
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/120.0.0.0 Mobile");
        // The cache is a static map reached by reflection; clearing it makes roots get rebuilt
        // from this test's paths.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registers the nested provider at the external storage documents authority so document
        // queries reach it.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
        // the documents' bytes (Robolectric's ParcelFileDescriptor can't close on Java 17 without --add-opens java.io)
        for (File f : recv.listFiles()) {
            // Each document id is primary: plus the path from the storage root, the same form the
            // provider's file() strips back off.
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(StorageAccess.TREE_URI),
                    "primary:Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/" + f.getName());
            shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    // Fails the test on a missing file, since the supplier lambda cannot throw the
                    // checked exception.
                    throw new AssertionError(e);
                }
            });
        }
    }

    @After
    public void tearDown() {
        // Restores the default user agent so later tests see WebView defaults.
        RoboWebSettings.setDefaultUserAgentOverride(null);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (shizuku != null) {
            shizuku.stop();
        }
        // Drains callbacks posted during destruction and service shutdown.
        idle();
    }

    @Test
    public void folderGrantListsMrpWithHeaderNamesAndZipAfterTheOption() {
        QQfileActivity activity = start();
        // The folder-grant button starts the system tree picker for a result.
        activity.findViewById(R.id.qq_file_saf_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answers the picker with the tree URI and a read grant, as the system does after the user
        // picks the folder.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(StorageAccess.TREE_URI)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Only the MRPs appear at first; each row adds its header display name and internal name
        // after the file name.
        assertEquals(List.of("a.mrp 名称：俄罗斯方块 内部名：tetris", "b.mrp 名称：贪吃蛇 内部名：snake"), rows(activity));
        // Once the grant works, the permission panel is hidden.
        assertEquals(View.GONE, activity.storageLayout.getVisibility());

        // The menu option turns on zip listing; the list reloads in the background, so the count
        // is polled.
        shadowOf(activity).clickMenuItem(R.id.qq_file_activity_menu_show_zip);
        waitFor(() -> activity.adapter.getItemCount() == 3);
        // The zip sorts after the MRPs and shows only its name, having no MRP header.
        assertEquals("pack.zip", rows(activity).get(2));
    }

    @Test
    public void rowPopupRunsThroughTheChooserUnzipsAndCopies() throws Exception {
        // Zip listing is on and the tree grant is persisted, so all three files are listed at
        // start without the picker.
        context.getSharedPreferences("data", 0).edit().putBoolean("QQ_FILE_SHOW_ZIP", true).commit();
        context.getContentResolver().takePersistableUriPermission(Uri.parse(StorageAccess.TREE_URI), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        QQfileActivity activity = start();
        assertEquals(3, rows(activity).size());
        File sdcard = Environment.getExternalStorageDirectory();

        // Row 0 is a.mrp; its popup's run entry opens the emulator chooser dialog.
        clickRow(activity, 0);
        popupClick("运行");
        RecyclerView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_emu_recycler_view);
        // Lets the chooser's RecyclerView bind its rows before they are searched.
        idle();
        // Clicks only the row labelled XL vmrp.
        for (int i = 0; i < chooser.getChildCount(); i++) {
            if ("XL vmrp".contentEquals(((TextView) chooser.getChildAt(i).findViewById(R.id.item_text)).getText())) {
                chooser.getChildAt(i).performClick();
            }
        }
        // The run intent targets XlVmrpActivity and passes the MRP's path inside the QQ folder as
        // the MRP extra.
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(XlVmrpActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(new File(activity.qqFileDir, "a.mrp").getPath(), run.getStringExtra("MRP"));

        // Row 2 is pack.zip; the unzip dialog's custom view holds the target choices and a path
        // field.
        clickRow(activity, 2);
        popupClick("解压");
        AlertDialog unzip = (AlertDialog) ShadowDialog.getLatestDialog();
        // Child 0 of choices is the group of target options, child 1 the path text field.
        ViewGroup choices = (ViewGroup) ((ViewGroup) unzip.findViewById(R.id.custom)).getChildAt(0);
        ((ViewGroup) choices.getChildAt(0)).getChildAt(1).performClick(); // 解压到指定目录
        ((TextView) choices.getChildAt(1)).setText("chosen/dir");
        // The typed path is resolved against external storage: chosen/dir becomes
        // <sdcard>/chosen/dir.
        unzip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Nested entries keep their folders.
        assertEquals("hi", read(new File(sdcard, "chosen/dir/inner/readme.txt")));
        assertEquals("ho", read(new File(sdcard, "chosen/dir/b.txt")));
        // Choosing a folder skips the default target named after the zip.
        assertFalse(new File(sdcard, "pack").exists());

        // Second run keeps the default choice.
        clickRow(activity, 2);
        popupClick("解压");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The default target is a folder named after the zip without its extension at the storage
        // root, so pack.zip goes to <sdcard>/pack.
        assertEquals("hi", read(new File(sdcard, "pack/inner/readme.txt")));
        assertEquals("ho", read(new File(sdcard, "pack/b.txt")));
        assertEquals("解压成功", ShadowToast.getTextOfLatestToast());

        // Row 1 is b.mrp; copying it to mythroad must give a file of the same length at
        // <sdcard>/mythroad/b.mrp.
        clickRow(activity, 1);
        popupClick("复制到 mythroad");
        assertEquals(new File(activity.qqFileDir, "b.mrp").length(), new File(sdcard, "mythroad/b.mrp").length());
    }

    @Test
    public void withShizukuTheFilesComeThroughTheShell() throws Exception {
        // c.mrp holds plain text, so it has no MRP header to read.
        java.nio.file.Files.write(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/c.mrp").toPath(), "not an MRP file".getBytes());
        // Starts the test Shizuku service before the activity, so it is seen as running from the
        // start.
        shizuku = ShizukuService.start(context);
        QQfileActivity activity = start();
        assertTrue(activity.shizukuRunning);
        // The Shizuku button lists the folder through the shell: the same two MRP rows come back,
        // and c.mrp shows only its name because no header could be read.
        activity.findViewById(R.id.qq_file_shizuku_button).performClick();
        assertEquals(List.of("a.mrp 名称：俄罗斯方块 内部名：tetris", "b.mrp 名称：贪吃蛇 内部名：snake", "c.mrp"), rows(activity));
        // The user service the shell calls go through must be bound by now.
        assertNotNull(activity.userService);
    }

    @Test
    public void withoutShizukuThePermissionPanelStays() {
        // No Shizuku service runs in this test.
        QQfileActivity activity = start();
        activity.findViewById(R.id.qq_file_shizuku_button).performClick();
        // The button reports a bad service state; the permission panel stays up and the list stays
        // hidden.
        assertEquals("Shizuku服务状态异常", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.storageLayout.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    /**
     * Builds and sets up a fresh activity, keeps its controller for tearDown, and drains the main
     * looper so start-up work posted there runs.
     */
    private QQfileActivity start() {
        controller = Robolectric.buildActivity(QQfileActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Waits for the copy and list tasks, then gives each shown row as "file name [header name, internal name]". */
    private static List<String> rows(QQfileActivity activity) {
        // The list is visible and the loading view gone only once the background load has ended.
        waitFor(() -> activity.recyclerView.getVisibility() == View.VISIBLE && activity.loadingView.getVisibility() == View.GONE);
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.recyclerView;
        // Reads laid-out children, so only rows on screen count; with three files all of them fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.qq_file_item_name)).getText().toString();
            // The name block is visible only for files whose header was read; other rows give just
            // the file name, e.g. pack.zip.
            if (row.findViewById(R.id.qq_file_name_linear).getVisibility() == View.VISIBLE) {
                text += " " + ((TextView) row.findViewById(R.id.qq_file_item_mrp_name)).getText()
                        + " " + ((TextView) row.findViewById(R.id.qq_file_item_mrp_file_name)).getText();
            }
            rows.add(text);
        }
        return rows;
    }

    /**
     * Treats the child index as the adapter position, which holds while the list is unscrolled.
     */
    private static void clickRow(QQfileActivity activity, int position) {
        activity.recyclerView.getChildAt(position).performClick();
        idle();
    }

    private static void popupClick(String title) {
        // The latest popup window is the row's menu; its ListView sits somewhere inside the
        // content view.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the item's string form exactly, clicks it with a null view, then drains the
            // looper.
            if (adapter.getItem(i).toString().equals(title)) {
                menu.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reaching here means no item had that title.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search returning the first ListView found, or null if none; for a non-group view
     * the loop guard stops before any cast.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Packs an MRP with no files, only a header carrying the given display and internal names;
     * pack must report success.
     */
    private static void mrp(File file, String name, String internalName) {
        MrpFileUtils.MrpConfig cfg = new MrpFileUtils.MrpConfig();
        cfg.displayName = name;
        cfg.fileName = internalName;
        cfg.appId = 1001;
        cfg.outputPath = file.getPath();
        assertTrue(new MrpFileUtils().pack(cfg, new ArrayList<>()));
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset, which suffices for the ASCII test contents.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms for up to 15 s, draining the main looper between checks so results posted
     * by background work land, and fails with timed out past the deadline.
     */
    private static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The system's external storage documents provider, over the test's external storage folder ("primary:<path>"). */
    public static final class ExternalStorageProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Strips the primary: prefix, so primary:Android/data/x maps to <external
         * storage>/Android/data/x.
         */
        private static File file(String documentId) {
            return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A tree document URI has the segments tree, tree id, document and document id, plus
            // children for a listing, so the id sits at index 3; a plain document/id URI has it at
            // index 1.
            List<String> segments = uri.getPathSegments();
            String id = segments.get(segments.size() > 2 ? 3 : 1);
            MatrixCursor cursor = new MatrixCursor(projection);
            // A children URI lists the folder's files; any other URI describes the one document.
            boolean children = "children".equals(segments.get(segments.size() - 1));
            File[] files = children ? file(id).listFiles() : new File[]{file(id)};
            for (File f : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        // Child ids append the name to the parent id, so file() can resolve them
                        // again.
                        case Document.COLUMN_DOCUMENT_ID: row[i] = children ? id + "/" + f.getName() : id; break;
                        case Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                        // Other requested columns are left null.
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
