/*
 * Lets the user fill in package metadata and a list of text chapters, then builds a compressed mrp
 * e-book from them. Chapters live in one list shared with ChapterAdapter; showChapterDialog adds
 * or replaces entries and ChapterRemoveListener deletes them. Saving validates the inputs, fills a
 * GBK menu template from the assets with the chapter numbers, writes the menu, a chapter content
 * file and the asset start.mr into a cache directory, and packs the three with MrpFileUtils. The
 * result is then copied either to a document the user picks, through onActivityResult with the
 * path kept in pendingMrpPath, or into the Mythroad directory.
 */
package net.dallevan.EBook;

import app.text.EditTextUtil;
import app.utils.ActivityUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.http2.DeviceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import net.dallevan.mrpstore.Activity.BaseResourceActivity;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

public class EBookActivity extends app.http2.SignatureCheckActivity implements View.OnClickListener {
    public TextInputEditText fileNameEdit;
    public TextInputEditText displayNameEdit;
    public TextInputEditText authorEdit;
    public TextInputEditText descriptionEdit;
    public TextInputEditText authEdit;
    public TextInputEditText appIdEdit;
    public TextInputEditText versionEdit;
    public TextInputEditText screenWidthEdit;
    public TextInputEditText screenHeightEdit;
    public ChapterAdapter chapterAdapter;
    /**
     * Required fields in the order onCreate adds them; the save handler checks them in this order
     * and stops at the first empty one.
     */
    public ArrayList inputViews = new ArrayList();
    /**
     * Holds ChapterItem objects and is the same list instance passed to ChapterAdapter, so every
     * change here must be followed by a notify call.
     */
    public ArrayList chapters = new ArrayList();
    public RecyclerView chapterList;
    public ScrollView scrollView;
    /**
     * Static, so it outlives this instance; it is set to the packed file just before the document
     * picker opens and read back in onActivityResult.
     */
    public static String pendingMrpPath = "";

    @SuppressLint("NotifyDataSetChanged")
    public final void showChapterDialog(int index) {
        View chapterAlterLayout = LayoutInflater.from(this).inflate(R.layout.dialog_ebook, null);
        TextInputEditText chapterTitleEdit = chapterAlterLayout.findViewById(R.id.ebook_edit_title);
        TextInputEditText chapterContentEdit = chapterAlterLayout.findViewById(R.id.ebook_edit_text);
        chapterTitleEdit.setFilters(new InputFilter[]{new ebook.TitleInputFilter()});
        if (index != -1) {
            if (!((ebook.ChapterItem) chapters.get(index)).title.equals(ChapterAdapter.DEFAULT_TITLE)) {
                chapterTitleEdit.setText(((ebook.ChapterItem) chapters.get(index)).title);
            }
            if (!((ebook.ChapterItem) chapters.get(index)).content.equals(ChapterAdapter.DEFAULT_CONTENT)) {
                chapterContentEdit.setText(((ebook.ChapterItem) chapters.get(index)).content);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(chapterAlterLayout);
        String positiveButton = "确定";
        if (index == -1) {
            positiveButton = "添加";
        }
        builder.setPositiveButton(positiveButton, (dialog, which) -> {
            dialog.dismiss();
            ebook.ChapterItem newChapter = new ebook.ChapterItem(EditTextUtil.getText(chapterTitleEdit),
                    EditTextUtil.getText(chapterContentEdit));
            if (index == -1) {
                chapters.add(newChapter);
                chapterAdapter.notifyDataSetChanged();
                ScrollView scrollView = this.scrollView;
                View lastChild = scrollView.getChildAt(0);
                // Distance from the visible bottom of the scroll view to the bottom of its content
                // in the current layout; a positive value means part of the form lies below the
                // screen. Example: content bottom 2400, viewport height 1800 and scrollY 300 give
                // diff 300.
                int diff = lastChild.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
                if (diff > 0) {
                    Handler handler = new Handler();
                    // Scrolling is handed to SmoothScrollRunnable with the current time cast to
                    // int, the starting scrollY and the distance, posted on this same handler.
                    handler.post(new ebook.SmoothScrollRunnable(
                            (int) System.currentTimeMillis(),
                            scrollView.getScrollY(),
                            diff,
                            scrollView,
                            handler));
                }
                // The inner list is also moved so the newly appended last row is brought into
                // view.
                chapterList.scrollToPosition(chapters.size() - 1);
            } else {
                chapters.set(index, newChapter);
                chapterAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", null);
        Dialog dialog = builder.create();
        // Only the buttons close the dialog; a tap outside is ignored, while the back key still
        // cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    @SuppressLint({"NonConstantResourceId", "DefaultLocale"})
    public void onClick(View v) {
        // The keyboard is hidden for both buttons before any dialog or toast appears.
        ActivityUtils.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.ebook_btn_add:
                showChapterDialog(-1);
                break;
            case R.id.ebook_btn_save_mrp:
                // The loop returns at the first empty input, so fields after it keep whatever
                // error state an earlier attempt left on them.
                for (View inputView : (ArrayList<View>) inputViews) {
                    TextInputEditText inputEdit = (TextInputEditText) inputView;
                    String content = EditTextUtil.getText(inputEdit);
                    TextInputLayout inputLayout;
                    ViewParent parent = inputView.getParent();
                    // TextInputLayout places its edit text inside an inner frame, so the search
                    // climbs past the direct parent; the layout's hint then names the field in the
                    // error.
                    while (parent != null && !(parent instanceof TextInputLayout)) {
                        parent = parent.getParent();
                    }
                    if (parent != null) {
                        inputLayout = (TextInputLayout) parent;
                        CharSequence hint = inputLayout.getHint();
                        if (content.isEmpty()) {
                            inputLayout.setError("请填写" + hint);
                            return;
                        } else {
                            // A filled field clears an error shown by an earlier attempt.
                            inputLayout.setError(null);
                        }
                    } else {
                        // Without an enclosing TextInputLayout only a generic toast can be shown.
                        if (content.isEmpty()) {
                            showToast("请完整填写信息");
                            return;
                        }
                    }
                }
                if (chapters.size() == 0) {
                    showToast("未添加章节");
                    return;
                }
                String fileName = EditTextUtil.getText(fileNameEdit);
                String displayName = EditTextUtil.getText(displayNameEdit);
                String author = EditTextUtil.getText(authorEdit);
                String description = EditTextUtil.getText(descriptionEdit);
                String auth = EditTextUtil.getText(authEdit);
                String appId = EditTextUtil.getText(appIdEdit);
                String version = EditTextUtil.getText(versionEdit);
                String screenWidth = EditTextUtil.getText(screenWidthEdit);
                String screenHeight = EditTextUtil.getText(screenHeightEdit);
                // One numbered line per chapter, separated by newlines with none after the last:
                // three chapters give |001|, |002| and |003| on three lines. %03d pads to three
                // digits, so from chapter 1000 on the number grows to four.
                StringBuilder contentsNumText = new StringBuilder();
                for (int i = 0; i < chapters.size(); i++) {
                    contentsNumText.append(String.format("|%03d|", i + 1));
                    if ((chapters.size() > 1) && i != chapters.size() - 1) {
                        contentsNumText.append("\n");
                    }
                }
                String sysMenuText = "";
                BufferedReader br = null;
                try {
                    // The menu template is read as GBK line by line; readLine drops each line
                    // ending and a plain newline is appended instead. If reading fails the text
                    // stays empty or partial and the error is only logged. The text is then used
                    // as a format string, filled with the display name, the display name, the
                    // chapter lines and the display name in that order.
                    InputStream is = getAssets().open("EBook/menu_MyEBook.txt");
                    InputStreamReader isr = new InputStreamReader(is, "GBK");
                    br = new BufferedReader(isr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        sysMenuText += line + "\n";
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Menu
                String menuFileData = String.format(sysMenuText,
                        displayName,
                        displayName,
                        contentsNumText.toString(),
                        displayName
                );

                // MyEBook.con
                String contentData = "";
                // One block per chapter: a form feed, the zero-padded number, the title, the
                // content and a blank line, with one final form feed closing the last block.
                // Chapter 2 titled A with body B becomes \f|002|\nA\nB\n\n.
                for (int i = 0; i < chapters.size(); i++) {
                    contentData += String.format("\f|%03d|\n%s\n%s\n\n",
                            i + 1,
                            ((ebook.ChapterItem) chapters.get(i)).title,
                            ((ebook.ChapterItem) chapters.get(i)).content);
                }
                contentData += "\f";
                // 开始处理数据
                menuFileData = menuFileData.replaceAll("\n", "\r\n");
                // As with the menu text just above, every newline becomes CRLF, including newlines
                // typed inside chapter titles and content.
                contentData = contentData.replaceAll("\n", "\r\n");
                // 缓存目录
                File ebookCacheDir = new File(app.main.MrpUtils.getTmpDir(this), "EBook");
                // 清理缓存
                if (ebookCacheDir.exists()) {
                    app.files.FileUtils.clean(ebookCacheDir.getPath());
                }
                // 准备开始生成文件
                ebookCacheDir.mkdirs();
                // start.mr
                File filePathStart = new File(ebookCacheDir, "start.mr");
                // start.mr is copied unchanged from the assets; only the menu and content files
                // depend on the form.
                BaseResourceActivity.copyAssetTree(this, "EBook/start.mr", filePathStart.getPath());
                // menu_MyEBook.txt
                File filePathMenu = new File(ebookCacheDir, "menu_MyEBook.txt");
                writeTextFile(filePathMenu.getPath(), menuFileData);
                // MyEBook.con
                File filePathContent = new File(ebookCacheDir, "MyEBook.con");
                // Both generated files go through writeTextFile, which encodes them as GBK.
                writeTextFile(filePathContent.getPath(), contentData);
                // 开始打包
                String path = ebookCacheDir.getPath() + File.separator + "ebook.mrp";
                ArrayList<String> inputFilePaths = new ArrayList<>();
                mrp.MrpFileUtils.MrpConfig config = new mrp.MrpFileUtils.MrpConfig();
                config.fileName = fileName;
                config.displayName = displayName;
                config.appAuthor = author;
                config.description = description;
                config.outputPath = path;
                config.auth = auth;
                try {
                    // The four numeric fields are parsed only after the cache files are written,
                    // so a bad number stops here with those files left in place; break leaves the
                    // switch just as return would.
                    config.appId = Integer.parseInt(appId);
                    config.version = Integer.parseInt(version);
                    config.screenWidth = Integer.parseInt(screenWidth);
                    config.screenHeight = Integer.parseInt(screenHeight);
                } catch (NumberFormatException e) {
                    showToast("AppId、版本、屏幕宽高须为数字");
                    break;
                }
                config.platforms = new ArrayList<>();
                // Files are packed in this order: start.mr, the menu, then the content.
                inputFilePaths.add(filePathStart.getPath());
                inputFilePaths.add(filePathMenu.getPath());
                inputFilePaths.add(filePathContent.getPath());
                mrp.MrpFileUtils mrpFileUtils = new mrp.MrpFileUtils();
                mrpFileUtils.compress = true;
                if (!mrpFileUtils.pack(config, inputFilePaths)) {
                    // A missing EBook/start.mr (copyAssetTree only logs it) fails the pack too.
                    showToast("打包失败" + (filePathStart.exists() ? "" : "：缺少 EBook/start.mr"));
                    break;
                }
                showToast("打包成功");
                // From KitKat on, the user picks the destination through a create-document request
                // with code 1, matched in onActivityResult; pendingMrpPath must be set first
                // because that callback reads it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    pendingMrpPath = path;
                    try {
                        net.dallevan.MrpEdit.MrpInfoFragment.startCreateDocument(this, new File(path), 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (MainActivity.hasStoragePermission(this)) {
                            saveToDownloads(path, displayName + "_" + version + ".mrp");
                        } else {
                            showToast("保存失败");
                        }
                    }
                } else {
                    // Older systems save straight into the Mythroad directory under display name,
                    // underscore and version: Book with version 1 becomes Book_1.mrp.
                    saveToDownloads(path, displayName + "_" + version + ".mrp");
                }
                break;
        }
    }

    /**
     * Renders a drawable at its intrinsic size into a new ARGB_8888 bitmap, or returns null when
     * the resource yields no drawable. Only drawables with a positive intrinsic width and height
     * work, since createBitmap rejects zero and the -1 that size-less drawables report.
     */
    public static Bitmap drawableToBitmap(Context context, int drawableId) {
        Bitmap bitmap = null;
        Drawable drawable = context.getDrawable(drawableId);
        if (drawable != null) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Ids 0 and 1 are the items added in onCreateOptionsMenu, and android.R.id.home is the
        // toolbar's up arrow enabled in onCreate. Every item, known or not, is reported as
        // handled.
        switch (item.getItemId()) {
            case 1:
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
                alertDlg.setTitle("电子书制作");
                alertDlg.setMessage("可以一键打包为功能机阅读专用的mrp电子书\n\n" +
                        "仅实现打包文字电子书，图片电子书暂不支持。\n\n" +
                        "打包电子书仅个人需要，方便功能机阅读电子书，请保障知识产权。");
                alertDlg.setPositiveButton("确定", null);
                alertDlg.show();
                break;
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Bitmap icon = drawableToBitmap(this, R.drawable.ic_book);
                    // Falls back to the generic mrp icon when the book drawable gives no bitmap.
                    if (icon == null) {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mrp_universal_icon);
                    }
                    LauncherShortCutsActivity.createShortcutForClass(this, getResources().getString(R.string.title_activity_ebook), icon, EBookActivity.class);
                } else {
                    showToast("Android 7.0及以上系统才支持设置桌面快捷方式");
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Writes text as GBK and replaces any earlier content, since the stream opens without append.
     * Missing parent directories are created first; the path must have a parent, because
     * getParentFile returns null for a bare name. Failures are only logged, so the caller cannot
     * tell whether the file was written.
     */
    static public void writeTextFile(String path, String text) {
        File filePath = new File(path);
        File parentDir = filePath.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        if (!filePath.exists()) {
            try {
                filePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, false), "GBK"));
            bw.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the packed file into the Mythroad directory under the given name, deleting any file
     * already there and otherwise creating the parent directories. The toast reports the target
     * path without checking the copy's result.
     */
    public final void saveToDownloads(String path, String name) {
        String storePath = app.main.MrpUtils.getMythroadDir().getPath() + File.separator + name;
        File storeFile = new File(storePath);
        if (storeFile.exists()) {
            storeFile.delete();
        } else {
            storeFile.getParentFile().mkdirs();
        }
        app.files.FileUtils.copyFile(path, storePath);
        showToast("已保存到" + storePath);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook);
        Toolbar toolbar = findViewById(R.id.toolbar_ebook);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        fileNameEdit = findViewById(R.id.edit_filename);
        // Each edit is added to inputViews right after lookup, which fixes the validation order
        // and makes every one of these fields required.
        inputViews.add(fileNameEdit);
        displayNameEdit = findViewById(R.id.edit_displayname);
        inputViews.add(displayNameEdit);
        authorEdit = findViewById(R.id.edit_auter);
        // The author field starts with the device name, so it passes validation unless the user
        // clears it.
        authorEdit.setText(DeviceUtils.getDeviceName());
        inputViews.add(authorEdit);
        descriptionEdit = findViewById(R.id.edit_desc);
        inputViews.add(descriptionEdit);
        authEdit = findViewById(R.id.edit_auth);
        inputViews.add(authEdit);
        appIdEdit = findViewById(R.id.edit_appid);
        inputViews.add(appIdEdit);
        versionEdit = findViewById(R.id.edit_version);
        inputViews.add(versionEdit);
        screenWidthEdit = findViewById(R.id.edit_scrw);
        inputViews.add(screenWidthEdit);
        screenHeightEdit = findViewById(R.id.edit_scrh);
        inputViews.add(screenHeightEdit);
        scrollView = findViewById(R.id.ebook_ScrollView);
        chapterList = findViewById(R.id.ebook_listView);
        // A one-column grid, which lays out like a vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        chapterList.setLayoutManager(layoutManager);
        // The adapter keeps this very list, so later add, set and remove calls on chapters show up
        // after a notify.
        chapterAdapter = new ChapterAdapter(chapters);
        chapterList.setAdapter(chapterAdapter);
        // 适配器移除回调
        chapterAdapter.removeListener = new RemoveListener(this);
        // 统一实现进入回调(点击回调)
        chapterAdapter.clickListener = index -> showChapterDialog(index);
        Button addButton = findViewById(R.id.ebook_btn_add);
        Button saveButton = findViewById(R.id.ebook_btn_save_mrp);
        // Both buttons route to onClick, which switches on the view id.
        addButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The shortcut item exists only on Android 7.0 and above, matching the check in
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            menu.add(0, 0, 0, "添加到桌面");
        }
        menu.add(0, 1, 0, "关于");
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request code 1 comes from startCreateDocument in the save handler; a cancelled picker
        // gives another result code and shows nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (resultData != null) {
                // Copies the cached mrp at pendingMrpPath to the chosen document in 1024-byte
                // chunks; try-with-resources closes both streams, and any failure, including a
                // missing file or a null output stream, ends in the failure toast.
                try (InputStream is = new FileInputStream(pendingMrpPath);
                     OutputStream os = getContentResolver().openOutputStream(resultData.getData())) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    showToast("已保存");
                } catch (Exception e) {
                    showToast("保存失败");
                    e.printStackTrace();
                }
            } else {
                showToast("保存失败");
            }
        }
    }

    // 移除回调事件实现关联
    static class RemoveListener implements ChapterAdapter.RemoveCallback {
        /**
         * The only link ChapterRemoveListener has back to the activity's chapter list and adapter.
         */
        public EBookActivity activity;

        public RemoveListener(EBookActivity activity) {
            this.activity = activity;
        }
    }
}
