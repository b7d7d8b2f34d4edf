package net.dallevan.mrpstore.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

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

    /** The SD card's document tree, as a DocumentsProvider over a folder: document id = absolute path. */
    public static class SdCardProvider extends DocumentsProvider {
        static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            File file = new File(documentId);
            if (file.exists()) {
                addRow(cursor, file);
            }
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (File child : new File(parentDocumentId).listFiles()) {
                addRow(cursor, child);
            }
            return cursor;
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            return documentId.startsWith(parentDocumentId + "/");
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            File file = new File(parentDocumentId, displayName);
            try {
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return file.getAbsolutePath();
        }

        @Override
        public void deleteDocument(String documentId) {
            new File(documentId).delete();
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        static void addRow(MatrixCursor cursor, File file) {
            cursor.addRow(new Object[]{file.getAbsolutePath(), file.getName(), file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"});
        }
    }

    @Test
    public void copyWritesMythroadIntoTheChosenTree() throws Exception {
        // Environment.isExternalStorageManager() needs an external volume and the permission.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File mythroad = MrpUtils.getMythroadDir();
        new File(mythroad, "system").mkdirs();
        Files.write(new File(mythroad, "system/gb12.uc2").toPath(), "font".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(mythroad, "game.mrp").toPath(), "MRPG".getBytes(StandardCharsets.UTF_8));
        File sdCard = temp.newFolder("sdcard");
        // An older copy on the card is replaced, not kept next to the new one.
        new File(sdCard, "mythroad").mkdir();
        Files.write(new File(sdCard, "mythroad/game.mrp").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        String authority = "test.sdcard.documents";
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SdCardProvider.class).create(info);
        Uri tree = DocumentsContract.buildTreeDocumentUri(authority, sdCard.getAbsolutePath());

        CopyToSDCardActivity activity = Robolectric.buildActivity(CopyToSDCardActivity.class).setup().get();
        activity.findViewById(R.id.copy_button_choose_mythroad).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

        activity.findViewById(R.id.copy_button_copy_to_sd).performClick();
        for (int i = 0; i < 200 && !activity.copyButton.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals("font".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(sdCard, "mythroad/system/gb12.uc2").toPath()));
        assertArrayEquals("MRPG".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(sdCard, "mythroad/game.mrp").toPath()));
        assertEquals(1, new File(sdCard, "mythroad").list((dir, name) -> name.startsWith("game")).length);
        assertTrue(activity.logView.getText().toString().contains("复制完成"));
    }
}
