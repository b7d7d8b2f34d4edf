/*
 * Drives the share screen under Robolectric through its views and a real HTTP client. setUp picks
 * the loopback address from the address popup, so every URL points at the server in this JVM.
 * Helpers search views depth-first, click list rows by their text, open a file row's popup menu
 * and walk the add-file dialog. upload() POSTs bytes and waits until the new row appears. The
 * tests cover serving picked files, link escaping, the QR dialog, uploads with their delete and
 * save-to-document actions, and the browser URL.
 */
package net.dallevan.mrpstore.toolbox.tools.share;

import static net.dallevan.mrpstore.StoreListTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.dallevan.mrpstore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Predicate;

/** The share screen: pick files, serve them over its HTTP server, QR code, uploads. */
@RunWith(RobolectricTestRunner.class)
public class ShareFileActivityTest {
    /**
     * Kept so tearDown can destroy the activity after each test.
     */
    ActivityController<ShareFileActivity> controller;
    ShareFileActivity activity;

    @Before
    public void setUp() throws Exception {
        Field providers = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's storage
        providers.setAccessible(true);
        ((Map<?, ?>) providers.get(null)).clear();
        // setup() runs create through resume, so ipText, fileRecycler and the server fields are
        // ready.
        controller = Robolectric.buildActivity(ShareFileActivity.class).setup();
        activity = controller.get();
        // the address popup: choose the loopback entry
        activity.ipText.performClick();
        choose("127.0.0.1");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Runs pending main-looper work, such as popup and dialog creation and list updates.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first, parent before children, and returns the first match or null.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view))
            return view;
        // The instanceof check in the loop condition stops recursion at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Matches each adapter item's toString() exactly and fails with the title when no row matches.
     * performItemClick gets a null view and passes i as both position and id.
     */
    static void click(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(title);
    }

    static void choose(String title) {
        idle();
        // The latest popup is the one the preceding click opened. Its content is searched for the
        // first ListView.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click((ListView) find(popup.getContentView(), v -> v instanceof ListView), title);
    }

    /**
     * position is a child index of the recycler, so it matches a list position only while every
     * row is laid out.
     */
    void fileMenu(int position, String title) {
        activity.fileRecycler.getChildAt(position).performClick();
        choose(title);
    }

    /**
     * Each entry must equal a row's text, including its leading symbol. Rows are clicked in order,
     * so a path is walked one level per entry.
     */
    void pick(String... entries) {
        activity.findViewById(R.id.share_add_button).performClick();
        idle();
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        for (String entry : entries)
            click(list, entry);
    }

    String url(String name) {
        return activity.ipText.getText() + "/" + name;
    }

    /**
     * Any status other than 200 gives null, so a removed or unknown file reads as null. A 200
     * response returns the whole body.
     */
    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200)
            return null;
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * POSTs the raw bytes to the file's URL. It then waits until the list holds exactly one file
     * and one row, and returns the bytes stored under that name in shareFolderUpload. Because it
     * waits for a count of 1, it suits only a screen with no files yet.
     */
    byte[] upload(String name, byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(name)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        assertEquals(200, connection.getResponseCode());
        waitFor(() -> activity.sharedFiles.size() == 1 && activity.fileRecycler.getChildCount() == 1);
        return Files.readAllBytes(new File(activity.getExternalFilesDir("shareFolderUpload"), name).toPath());
    }

    @Test
    public void servesThePickedFilesUntilRemoved() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b 2.bin").toPath(), new byte[]{0, 1, 2, 3});
        pick("\ud83d\udcc1docs", "\ud83d\udcc4a.txt");
        // The second pick enters docs, steps back up and enters it again, so moving back up the
        // folder tree is exercised.
        pick("\ud83d\udcc1docs", "\ud83d\udd19..", "\ud83d\udcc1docs", "\ud83d\udcc4b 2.bin");
        assertEquals(View.VISIBLE, activity.fileRecycler.getVisibility());
        assertEquals("b 2.bin", ((TextView) activity.fileRecycler.getChildAt(1).findViewById(R.id.text_filename)).getText());
        // Four bytes are shown as "4.00B".
        assertEquals("4.00B", ((TextView) activity.fileRecycler.getChildAt(1).findViewById(R.id.text_size)).getText());

        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), get(url("a.txt")));
        // The space is percent-encoded in the request, and the server must decode it to find the
        // file.
        assertArrayEquals(new byte[]{0, 1, 2, 3}, get(url("b%202.bin")));

        // Removing only drops the share. The server stops serving that file, the other file is
        // still served, and the source file stays on disk.
        fileMenu(0, "移除");
        assertNull(get(url("a.txt")));
        assertArrayEquals(new byte[]{0, 1, 2, 3}, get(url("b%202.bin")));
        assertEquals(1, activity.fileRecycler.getChildCount());
        assertEquals(true, new File(dir, "a.txt").exists());
    }

    @Test
    public void theCopiedLinksFetchTheirFilesAndABadEscapeIsRefused() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        dir.mkdirs();
        // The % in this name must be escaped in the copied link. Fetching the clipboard text
        // proves that the link decodes back to this file.
        Files.write(new File(dir, "50%off.txt").toPath(), "half".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        pick("\ud83d\udcc1docs", "\ud83d\udcc450%off.txt");
        pick("\ud83d\udcc1docs", "\ud83d\udcc4a.txt");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        fileMenu(0, "复制url");
        assertArrayEquals("half".getBytes(StandardCharsets.UTF_8), get(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
        fileMenu(1, "复制url");
        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), get(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));

        // %zz is not a valid escape, so the server answers 400. The good request after it still
        // succeeds, showing the bad one did not stop the server.
        assertEquals(400, ((HttpURLConnection) new URL(url("x%zz")).openConnection()).getResponseCode());
        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), get(url("a.txt")));
    }

    @Test
    public void qrDialogShowsTheFileUrlAndCopiesIt() throws Exception {
        // The upload gives a one-row list with a known name for the menu to act on.
        upload("q.txt", new byte[]{7});
        fileMenu(0, "分享");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The QR code is the one image in the dialog that shows a BitmapDrawable.
        ImageView image = (ImageView) find(dialog.getWindow().getDecorView(),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing reads the pixels back to text, which must equal the file's URL.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(url("q.txt"), text);

        // The positive button copies the same URL the code encodes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anUploadJoinsTheListAndIsServed() throws Exception {
        byte[] bytes = "uploaded".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, upload("up.txt", bytes));
        assertEquals("up.txt", ((TextView) activity.fileRecycler.getChildAt(0).findViewById(R.id.text_filename)).getText());
        assertArrayEquals(bytes, get(url("up.txt")));
    }

    @Test
    public void anUploadCanBeDeleted() throws Exception {
        upload("del.txt", new byte[]{1});
        // Delete, unlike remove, erases the uploaded file. With no files left, the empty layout
        // shows and the URL is no longer served.
        fileMenu(0, "删除");
        assertFalse(new File(activity.getExternalFilesDir("shareFolderUpload"), "del.txt").exists());
        assertEquals(View.VISIBLE, activity.emptyLayout.getVisibility());
        assertNull(get(url("del.txt")));
    }

    @Test
    public void anUploadCanBeSavedToADocument() throws Exception {
        upload("keep.txt", new byte[]{4, 5});
        fileMenu(0, "保存到文件");
        // Saving asks for a document with ACTION_CREATE_DOCUMENT, with the file name as title. The
        // test answers with a content URI whose output stream it registered, then checks the bytes
        // written there.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("keep.txt", request.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://docs/keep.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(target));
        assertArrayEquals(new byte[]{4, 5}, saved.toByteArray());
    }

    @Test
    public void theChosenAddressMakesTheUrlThatOpensInTheBrowser() throws Exception {
        // The address text is the chosen address plus the server's port.
        assertEquals("http://127.0.0.1:" + activity.httpServer.port, activity.ipText.getText().toString());
        upload("web.txt", new byte[]{9});
        fileMenu(0, "在浏览器打开");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening in the browser starts ACTION_VIEW on the file's URL built from that address.
        assertEquals(Uri.parse("http://127.0.0.1:" + activity.httpServer.port + "/web.txt"), view.getData());
    }
}
