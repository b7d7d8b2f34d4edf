/*
 * Exercises EBookActivity under Robolectric. Chapters are added and edited through a dialog and
 * removed from their row. The save button checks the form fields, packs the chapters into
 * ebook.mrp in the app's temp folder, and asks a create-document picker where to copy it. With no
 * picker, it saves into the mythroad folder instead. The packed text files are decoded as GBK for
 * checking, and a last test covers the options menu.
 */
package net.dallevan.EBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import app.main.MrpUtils;
import mrp.MrpReader;
import mrp.MrpUnpacker;

import net.dallevan.mrpstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The e-book maker: chapters, packing into an .mrp, saving it, the field check. */
@RunWith(RobolectricTestRunner.class)
public class EBookActivityTest {
    /**
     * The packed menu and content files are decoded with this charset; decoding them as UTF-8
     * would break the Chinese text assertions.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Dialogs and list updates are posted to the main looper, so each step runs the looper dry
     * before looking.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EBookActivity start() {
        return Robolectric.buildActivity(EBookActivity.class).setup().get();
    }

    // Opens the chapter dialog (add button, or a tap on a row), types, confirms.
    private static void chapterDialog(String title, String text) {
        idle();
        // Takes the latest dialog, so the caller must have just clicked add or a row.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ebook_edit_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.ebook_edit_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * row is a child index of chapterList, which matches chapter order in these short lists.
     */
    private static String title(EBookActivity activity, int row) {
        return ((TextView) activity.chapterList.getChildAt(row).findViewById(R.id.item_ebook_title)).getText().toString();
    }

    /**
     * Gives every form field a valid value; tests then clear or change one field to hit a single
     * check. The display name and version also build the mythroad file name 我的书_1001.mrp.
     */
    private static void fill(EBookActivity activity) {
        activity.fileNameEdit.setText("mybook.mrp");
        activity.displayNameEdit.setText("我的书");
        activity.authorEdit.setText("作者");
        activity.descriptionEdit.setText("一本书");
        activity.authEdit.setText("none");
        activity.appIdEdit.setText("8001");
        activity.versionEdit.setText("1001");
        activity.screenWidthEdit.setText("240");
        activity.screenHeightEdit.setText("320");
    }

    @Test
    public void addEditAndRemoveChapters() {
        EBookActivity activity = start();

        activity.findViewById(R.id.ebook_btn_add).performClick();
        // The newline in this title is typed on purpose; the row below shows the title without it.
        chapterDialog("第一\n章", "一");
        activity.findViewById(R.id.ebook_btn_add).performClick();
        chapterDialog("第二章", "二");
        assertEquals(2, activity.chapterList.getChildCount());
        // The title filter keeps a title on one line.
        assertEquals("第一章", title(activity, 0));

        // A tap on a row reopens the dialog prefilled with that chapter, and confirming replaces
        // the chapter in place.
        activity.chapterList.getChildAt(1).performClick();
        idle();
        assertEquals("第二章", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ebook_edit_title)).getText().toString());
        chapterDialog("第二章改", "二改");
        assertEquals("第二章改", title(activity, 1));

        // Removing row 0 shifts the edited chapter to row 0 in both the data list and the view.
        activity.chapterList.getChildAt(0).findViewById(R.id.item_ebook_item_remove).performClick();
        idle();
        assertEquals(1, activity.chapters.size());
        assertEquals(1, activity.chapterList.getChildCount());
        assertEquals("第二章改", title(activity, 0));
    }

    @Test
    public void packBuildsTheMrpAndSaveCopiesItToTheChosenUri() throws Exception {
        EBookActivity activity = start();
        fill(activity);
        activity.findViewById(R.id.ebook_btn_add).performClick();
        chapterDialog("开端", "第一行\n第二行");
        activity.findViewById(R.id.ebook_btn_add).performClick();
        chapterDialog("结尾", "完");

        // Packing happens on this click and the picker is launched after it; both are checked
        // below.
        activity.findViewById(R.id.ebook_btn_save_mrp).performClick();
        idle();
        assertEquals("打包成功", ShadowToast.getTextOfLatestToast());

        // The packed book goes to a fixed name under the temp folder, not to the mybook.mrp typed
        // into fileNameEdit.
        File mrp = new File(MrpUtils.getTmpDir(activity), "EBook/ebook.mrp");
        MrpReader reader = new MrpReader(mrp);
        assertEquals("我的书", reader.header.displayName);
        assertEquals(8001, reader.header.appId);
        assertEquals(240, reader.header.screenWidth);
        File out = Files.createTempDirectory("ebook").toFile();
        new MrpUnpacker(mrp).unpackTo(out.getPath() + File.separator);
        assertTrue(new File(out, "start.mr").length() > 0);
        String menu = new String(Files.readAllBytes(new File(out, "menu_MyEBook.txt").toPath()), GBK);
        // The menu numbers chapters from one as |001| and |002|, joined by CRLF.
        assertTrue(menu.contains("|001|\r\n|002|"));
        assertTrue(menu.contains("我的书"));
        String content = new String(Files.readAllBytes(new File(out, "MyEBook.con").toPath()), GBK);
        // Each chapter is framed by a form feed, its |NNN| tag, the title, the text with LF turned
        // into CRLF, and a blank line; one more form feed closes the file.
        assertEquals("\f|001|\r\n开端\r\n第一行\r\n第二行\r\n\r\n\f|002|\r\n结尾\r\n完\r\n\r\n\f", content);

        // The create-document picker was asked; its answer gets a copy of the file.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri chosen = Uri.parse("content://docs/ebook.mrp");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric's content resolver hands out this stream for the chosen URI, so the size of
        // the copy can be measured.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, saved);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // The copy must be exactly as long as the packed file.
        assertEquals(mrp.length(), saved.size());
    }

    @Test
    public void emptyRequiredFieldShowsItsErrorAndPacksNothing() {
        EBookActivity activity = start();
        fill(activity);
        // Only the version is emptied, so its error alone must appear while appId's error stays
        // null.
        activity.versionEdit.setText("");
        activity.findViewById(R.id.ebook_btn_add).performClick();
        chapterDialog("一", "一");

        activity.findViewById(R.id.ebook_btn_save_mrp).performClick();
        idle();

        // The error sits on the TextInputLayout two parents above the EditText.
        TextInputLayout version = (TextInputLayout) activity.versionEdit.getParent().getParent();
        assertEquals("请填写版本", String.valueOf(version.getError()));
        assertNull(((TextInputLayout) activity.appIdEdit.getParent().getParent()).getError());
        assertFalse(new File(MrpUtils.getTmpDir(activity), "EBook/ebook.mrp").exists());

        // A version past the int range is refused with a message.
        activity.versionEdit.setText("99999999999");
        activity.findViewById(R.id.ebook_btn_save_mrp).performClick();
        assertEquals("AppId、版本、屏幕宽高须为数字", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MrpUtils.getTmpDir(activity), "EBook/ebook.mrp").exists());
    }

    @Test
    public void withoutAPickerThePackedBookIsSavedToMythroad() throws Exception {
        // An external storage folder plus MANAGE_EXTERNAL_STORAGE let the fallback write into the
        // mythroad folder.
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // No app answers ACTION_CREATE_DOCUMENT: starting the picker throws.
        shadowOf(app).checkActivities(true);
        EBookActivity activity = start();
        fill(activity);
        activity.findViewById(R.id.ebook_btn_add).performClick();
        chapterDialog("一", "一");

        activity.findViewById(R.id.ebook_btn_save_mrp).performClick();
        idle();

        // The fallback name joins the display name and the version with an underscore.
        File saved = new File(MrpUtils.getMythroadDir(), "我的书_1001.mrp");
        assertEquals("已保存到" + saved.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(MrpUtils.getTmpDir(activity), "EBook/ebook.mrp").length(), saved.length());
        assertEquals("我的书", new MrpReader(saved).header.displayName);
    }

    @Test
    public void menuAddsADesktopShortcutShowsAboutAndGoesUp() {
        EBookActivity activity = start();

        // Menu item 0 pins a shortcut that reopens this activity, labelled with its title; item 1
        // shows the about dialog; home finishes the activity.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        ShortcutInfo pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(EBookActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertEquals(activity.getString(R.string.title_activity_ebook), pinned.getShortLabel().toString());

        assertTrue(shadowOf(activity).clickMenuItem(1));
        idle();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("可以一键打包"));

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
