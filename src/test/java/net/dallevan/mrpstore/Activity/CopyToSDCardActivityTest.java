/*
 * Tests CopyToSDCardActivity copying the mythroad folder into a document tree. The nested
 * SdCardProvider maps document ids to absolute paths in a temporary folder, so DocumentFile calls
 * made by the activity land on real files the test can read back. One test picks the tree through
 * the activity's picker flow, runs the copy and checks the copied files, the replaced older copy
 * and the log. The other calls copyDirectory on a missing folder and checks the failure line in
 * the log.
 */
package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.main.MrpUtils;
import net.dallevan.mrpstore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CopyToSDCardActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The SD card's document tree: a provider over a folder that answers the documents protocol DocumentFile uses
     * (queries of a document and its children, create and delete calls, opening a file); document id = path.
     */
    public static class SdCardProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * A URI ending in /children lists the folder; any other gives the document itself, or no
         * row when it is missing, which is how DocumentFile learns that a file does not exist.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = new File(DocumentsContract.getDocumentId(uri));
            File[] rows = uri.getPath().endsWith("/children") ? file.listFiles() : file.exists() ? new File[]{file} : new File[0];
            for (File row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Name and MIME type come from the file; every other column, the document id
                    // included, gets the absolute path.
                    values[i] = projection[i].equals(Document.COLUMN_DISPLAY_NAME) ? row.getName()
                            : projection[i].equals(Document.COLUMN_MIME_TYPE) ? (row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                            : row.getAbsolutePath();
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * DocumentsContract sends create and delete through call with the target in the uri extra;
         * any method other than delete is handled as a create under that folder.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File file = new File(DocumentsContract.getDocumentId(uri));
            if (method.equals("android:deleteDocument")) {
                file.delete();
                return null;
            }
            File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // A folder MIME type makes a directory, anything else an empty file; a taken name
                // or an I/O failure returns null, so the caller sees the create fail.
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !created.mkdir() : !created.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            // The new document's URI keeps the tree and uses the new path as its id.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, created.getAbsolutePath()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in the mode the caller asked for, e.g. w for writing.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void copyWritesMythroadIntoTheChosenTree() throws Exception {
        // Environment.isExternalStorageManager() needs an external volume and the permission.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Source: a nested font and a top-level MRP in the app's mythroad folder.
        File mythroad = MrpUtils.getMythroadDir();
        new File(mythroad, "system").mkdirs();
        Files.write(new File(mythroad, "system/gb12.uc2").toPath(), "font".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(mythroad, "game.mrp").toPath(), "MRPG".getBytes(StandardCharsets.UTF_8));
        File sdCard = temp.newFolder("sdcard");
        // An older copy on the card is replaced, not kept next to the new one.
        new File(sdCard, "mythroad").mkdir();
        Files.write(new File(sdCard, "mythroad/game.mrp").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // Registers the provider under a test authority and builds a tree URI whose document id is
        // the card folder's absolute path.
        String authority = "test.sdcard.documents";
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        Robolectric.buildContentProvider(SdCardProvider.class).create(info);
        Uri tree = DocumentsContract.buildTreeDocumentUri(authority, sdCard.getAbsolutePath());

        // The choose button starts the tree picker; answering with the tree URI stands in for the
        // user's pick.
        CopyToSDCardActivity activity = Robolectric.buildActivity(CopyToSDCardActivity.class).setup().get();
        activity.findViewById(R.id.copy_button_choose_mythroad).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

        activity.findViewById(R.id.copy_button_copy_to_sd).performClick();
        // The copy runs off the main thread with the button disabled; polls up to 200 times at 25
        // ms, about 5 s, for it to be enabled again.
        for (int i = 0; i < 200 && !activity.copyButton.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more drain for callbacks still queued after the button comes back.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals("font".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(sdCard, "mythroad/system/gb12.uc2").toPath()));
        assertArrayEquals("MRPG".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(sdCard, "mythroad/game.mrp").toPath()));
        // Exactly one name starting with game remains, so the old copy was replaced rather than
        // kept beside the new one.
        assertEquals(1, new File(sdCard, "mythroad").list((dir, name) -> name.startsWith("game")).length);
        assertTrue(activity.logView.getText().toString().contains("复制完成"));
    }

    @Test
    public void aFileThatCannotBeWrittenIsLogged() throws Exception {
        File mythroad = MrpUtils.getMythroadDir();
        mythroad.mkdirs();
        Files.write(new File(mythroad, "game.mrp").toPath(), "MRPG".getBytes(StandardCharsets.UTF_8));
        CopyToSDCardActivity activity = Robolectric.buildActivity(CopyToSDCardActivity.class).setup().get();
        // The card's folder is gone, so no file can be created in it.
        activity.copyDirectory(mythroad, DocumentFile.fromFile(new File(temp.getRoot(), "removed")));
        // The failure line reaches the log through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The log names the file by its path from mythroad, here mythroad/game.mrp.
        assertTrue(activity.logView.getText().toString().contains("复制失败：mythroad/game.mrp"));
    }
}
