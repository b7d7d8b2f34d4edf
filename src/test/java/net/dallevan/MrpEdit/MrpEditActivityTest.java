/*
 * Covers MrpEditActivity's three tabs and its menu under Robolectric. The pack page turns picked
 * files plus info fields into an .mrp, and the unpack page gives those files back byte-exact
 * together with a config.json. The info page rewrites an existing file's display name, which
 * MrpViewActivity then shows. A menu item toggles a launcher alias. Picker results are fed in by
 * calling onActivityResult directly with fixed request codes, and each tab selection is followed
 * by an idle before its page is used.
 */
package net.dallevan.MrpEdit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import mrp.MrpFileUtils;
import net.dallevan.mrpView.MrpViewActivity;
import net.dallevan.mrpstore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The MRP editor's pages (pack, unpack, edit info), its launcher-icon menu, and the viewer reading an edit back. */
@RunWith(RobolectricTestRunner.class)
public class MrpEditActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selecting a tab builds its page on the main looper; idling ensures the page exists before
     * the test touches its fragment.
     */
    private static MrpEditActivity startOnTab(int tab) {
        MrpEditActivity activity = Robolectric.buildActivity(MrpEditActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.edit_tabs)).getTabAt(tab).select();
        idle();
        return activity;
    }

    private static void setText(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Fills the info fields shared by the pack and edit pages; only the display name and appId are
     * read back later.
     */
    private static void fillInfo(View page, String name) {
        setText(page, R.id.edit_info_display_name, name);
        setText(page, R.id.edit_info_file_name, "game.mrp");
        setText(page, R.id.edit_info_appid, "8001");
        setText(page, R.id.edit_info_version, "1001");
        setText(page, R.id.edit_info_width, "240");
        setText(page, R.id.edit_info_height, "320");
    }

    private File file(String name, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void packPageWritesThreeFilesThatTheUnpackPageGivesBack() throws Exception {
        // The three bodies are short ASCII, 3000 zero bytes and GBK text, so both size and
        // non-ASCII bytes must survive the round trip.
        byte[][] bodies = {"start".getBytes(), new byte[3000], "资源".getBytes("GBK")};
        String[] names = {"start.mr", "big.bin", "res.txt"};
        MrpEditActivity activity = startOnTab(1);
        Intent picked = new Intent();
        // The first file seeds the ClipData and the other two are added to it, so the result looks
        // like a multi-select pick of three URIs.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(file(names[0], bodies[0]))));
        for (int i = 1; i < 3; i++) {
            picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(file(names[i], bodies[i]))));
        }
        activity.onActivityResult(10103810, Activity.RESULT_OK, picked);
        View pack = activity.packFragment.view;
        fillInfo(pack, "打包测试");
        // The out folder does not exist yet, so packing has to create it for the unpack step to
        // find the file.
        File mrp = new File(tmp.getRoot(), "out/test.mrp");
        setText(pack, R.id.edit_pack_output, mrp.getPath());
        idle();
        pack.findViewById(R.id.btn_pack).performClick();
        assertEquals("Mrp打包成功", ShadowToast.getTextOfLatestToast());

        ((TabLayout) activity.findViewById(R.id.edit_tabs)).getTabAt(0).select();
        idle();
        // Hands the freshly packed file to the unpack page as a single-URI pick.
        activity.onActivityResult(101010, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mrp)));
        File outDir = tmp.newFolder("unpacked");
        activity.unpackFragment.inputFields.get(0).setText(outDir.getPath());
        activity.unpackFragment.getView().findViewById(R.id.btn_unpack).performClick();
        assertEquals("Mrp解包成功", ShadowToast.getTextOfLatestToast());
        // Unpacking makes a subfolder named after the .mrp file inside the chosen folder.
        File dir = new File(outDir, "test.mrp");
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(bodies[i], Files.readAllBytes(new File(dir, names[i]).toPath()));
        }
        // config.json records the header info, and fastjson maps it back onto MrpConfig.
        MrpFileUtils.MrpConfig config = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "config.json").toPath()), "UTF-8"), MrpFileUtils.MrpConfig.class);
        assertEquals("打包测试", config.displayName);
        assertEquals(8001, config.appId);
    }

    @Test
    public void editPageChangesTheNameTheViewerShows() throws Exception {
        MrpFileUtils.MrpConfig c = new MrpFileUtils.MrpConfig();
        c.displayName = "旧名";
        c.appId = 5;
        c.outputPath = new File(tmp.getRoot(), "e.mrp").getPath();
        // Packs a one-entry file directly through MrpFileUtils, without the editor, to give the
        // info page something to open.
        new MrpFileUtils().pack(c, new ArrayList<>(Arrays.asList(file("start.mr", "x".getBytes()).getPath())));
        Uri uri = Uri.fromFile(new File(c.outputPath));

        MrpEditActivity activity = startOnTab(2);
        activity.onActivityResult(1010538102, Activity.RESULT_OK, new Intent().setData(uri));
        View page = activity.infoFragment.view;
        EditText name = page.findViewById(R.id.edit_info_display_name);
        assertEquals("旧名", name.getText().toString());
        name.setText("新名字");
        page.findViewById(R.id.btn_info_save).performClick();
        assertEquals("Mrp信息已保存", ShadowToast.getTextOfLatestToast());

        // The viewer opens the file through ACTION_VIEW and shows a dialog whose title must be the
        // saved name, which proves the edit reached the file.
        Robolectric.buildActivity(MrpViewActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        idle();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals("新名字", ((TextView) dialog).getText().toString());
    }

    @Test
    public void menuShowsAndHidesTheLauncherIcon() {
        MrpEditActivity activity = startOnTab(0);
        // The same menu item turns this app component on and then, on a second selection, off
        // again.
        ComponentName alias = new ComponentName(activity, "net.dallevan.MrpEdit.Launcher");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_edit_mrp_icon));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager().getComponentEnabledSetting(alias));
        assertEquals("Mrp编辑器已显示桌面图标", ShadowToast.getTextOfLatestToast());
        // The second selection flips the alias back to disabled.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_edit_mrp_icon));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager().getComponentEnabledSetting(alias));
    }
}
