/*
 * Lets the user pick a folder through the system document-tree picker, then copies the local
 * mythroad directory into it on a worker thread. The choose button starts the picker, and
 * onActivityResult stores the chosen tree in treeUri. The copy button disables the controls and
 * runs CopyDirTask with the tree root. copyDirectory is the recursive routine that walks a local
 * folder into a DocumentFile target. Messages from either thread go through sendLog as local
 * broadcasts to LogReceiver, which appends them to the log card, and two checkboxes kept opposite
 * to each other choose whether existing files are kept or replaced.
 */
package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.main.MrpUtils;
import app.http2.SignatureCheckActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import listeners.CopyDirTask;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

public class CopyToSDCardActivity extends SignatureCheckActivity implements View.OnClickListener {
    public TextView logView;
    public CardView logCard;
    public ProgressBar progressBar;
    public CheckBox overwriteCheckBox;
    public CheckBox saveCheckBox;
    public Button copyButton;
    public LogReceiver logReceiver;
    /**
     * Null until the picker returns a result; the copy button refuses to start while it is null.
     */
    public Uri treeUri = null;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        int id = view.getId();

        final CheckBox checkBoxOverwrite = overwriteCheckBox;
        final CheckBox checkBoxSave = saveCheckBox;

        switch (id) {
            case R.id.copy_button_choose_mythroad:
                if (MainActivity.hasStoragePermission(this)) {
                    // ACTION_OPEN_DOCUMENT_TREE exists only from Lollipop on; a device with no
                    // handler for it throws, which is caught and logged, and a successful pick
                    // comes back with request code 10101.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 10101);
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendLog("当前设备不支持");
                        }
                    } else {
                        sendLog("该功能仅支持安卓5.1及以后的系统\n当前系统版本过低");
                    }
                } else {
                    sendLog("无储存空间权限\n无法读取mythroad目录\n请先授权");
                }
                break;
            case R.id.copy_button_copy_to_sd:
                DocumentFile documentTreeRoot;

                // The copy starts only when a tree was picked and can be wrapped as a
                // DocumentFile; the break inside the inner block skips the log line below, which
                // is reached in every other case.
                if (treeUri != null) {
                    documentTreeRoot = DocumentFile.fromTreeUri(this, treeUri);
                    if (documentTreeRoot != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        // Controls are disabled before the thread starts, so the checkbox states
                        // copyDirectory reads cannot change mid-copy and a second copy cannot be
                        // started.
                        copyButton.setEnabled(false);
                        overwriteCheckBox.setEnabled(false);
                        saveCheckBox.setEnabled(false);
                        Thread thread = new Thread(new CopyDirTask(this, documentTreeRoot));
                        thread.start();
                        break;
                    }
                }
                sendLog("请先选择内存卡mythroad目录");
                break;
            case R.id.copy_checkbox_save:
                // Clicking either box sets the other to its opposite, so after each click exactly
                // one of keep and overwrite is checked.
                checkBoxOverwrite.setChecked(!checkBoxSave.isChecked());
                break;
            case R.id.copy_checkbox_t:
                checkBoxSave.setChecked(!checkBoxOverwrite.isChecked());
                break;
            default:
                break;
        }

    }

    /**
     * Walks pathname depth-first and writes each regular file into target. With the save box
     * unchecked, a same-named entry in target is deleted first and subfolders are matched
     * case-insensitively through findOrCreateDir; with it checked, nothing is deleted and each
     * subfolder gets a fresh createDirectory. listFiles returns null for a missing or unreadable
     * folder, and then nothing is copied.
     */
    public final void copyDirectory(File pathname, DocumentFile target) {
        File[] files = pathname.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!saveCheckBox.isChecked()) {
                        String fileName = file.getName();

                        // The target is listed again for each file, so earlier deletions are
                        // reflected; only the first exact, case-sensitive name match is removed.
                        DocumentFile[] targetFiles = target.listFiles();
                        DocumentFile documentFileWrapper = null;

                        // 提取文件名与documentFile匹配的documentFile
                        for (DocumentFile documentFile : targetFiles) {
                            if (fileName.equals(documentFile.getName())) {
                                documentFileWrapper = documentFile;
                                break;
                            }
                        }

                        // 如果找到相同名称，则删除
                        if (documentFileWrapper != null) {
                            if (documentFileWrapper.exists()) {
                                documentFileWrapper.delete();
                            }
                        }
                    }

                    // The logged name swaps the mythroad directory prefix for "mythroad", e.g.
                    // with mythroad at /sdcard/mythroad, /sdcard/mythroad/system/a.uc2 logs as
                    // mythroad/system/a.uc2.
                    sendLog("开始复制：" + "mythroad" + file.getPath().substring(MrpUtils.getMythroadDir().getPath().length()));

                    // A new document is created for each file; in keep mode an existing file of
                    // the same name is not removed first.
                    DocumentFile documentFile = target.createFile("application/octet-stream", file.getName());

                    // 将本地文件写入documentFile
                    try (InputStream inputStream = new FileInputStream(file);
                         OutputStream outputStream = getContentResolver().openOutputStream(documentFile.getUri())) {
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendLog("复制失败：" + "mythroad" + file.getPath().substring(MrpUtils.getMythroadDir().getPath().length()));
                    }
                } else if (file.isDirectory()) {
                    // Recurses with the matching target folder, whose choice depends on the save
                    // box in the same way as the file deletion above.
                    copyDirectory(file, saveCheckBox.isChecked() ? target.createDirectory(file.getName()) : findOrCreateDir(target, file.getName()));
                }
            }
        }
    }

    /**
     * Returns the first child of target whose name equals dirName ignoring case, e.g. an existing
     * "Plugins" is reused for "plugins"; only when no child matches is a new directory created.
     */
    public static DocumentFile findOrCreateDir(DocumentFile target, String dirName) {
        DocumentFile[] files = target.listFiles();
        if (files.length != 0) {
            for (DocumentFile file : files) {
                String fileName = file.getName();
                if (fileName.toLowerCase().equals(dirName.toLowerCase())) {
                    return file;
                }
            }
        }
        return target.createDirectory(dirName);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers are ignored; for code 10101 the URI is kept even if it cannot be
        // wrapped, and the copy button checks it again before use.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10101) {
                treeUri = data.getData();

                String dirName;
                String message;
                DocumentFile documentTreeRoot = DocumentFile.fromTreeUri(this, treeUri);

                if (documentTreeRoot != null) {
                    dirName = documentTreeRoot.getName();
                    message = "已选择目录：" + dirName;
                    sendLog(message);
                    // This is only a notice with a case-insensitive check; nothing in this method
                    // creates the folder.
                    if (!dirName.toLowerCase().equals("mythroad")) {
                        message = "所选目录非mythroad，将会自动创建mythroad";
                        sendLog(message);
                    }
                    return;
                }

                message = "获取目录失败，建议重新选择";
                sendLog(message);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_copy_to_sdcard);

        final Toolbar toolbar = findViewById(R.id.copy_to_sdcard_toolbar);

        toolbar.setTitle("复制到SD卡");

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        logView = findViewById(R.id.copy_text_view);
        // ScrollingMovementMethod lets the log text scroll inside its own view, which LogReceiver
        // relies on when it calls scrollTo.
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        logCard = findViewById(R.id.copy_card_view_text);
        progressBar = findViewById(R.id.copy_progress_bar);

        Button chooseMythroadButton = findViewById(R.id.copy_button_choose_mythroad);
        chooseMythroadButton.setOnClickListener(this);

        copyButton = findViewById(R.id.copy_button_copy_to_sd);
        copyButton.setOnClickListener(this);

        overwriteCheckBox = findViewById(R.id.copy_checkbox_t);
        overwriteCheckBox.setOnClickListener(this);

        saveCheckBox = findViewById(R.id.copy_checkbox_save);
        saveCheckBox.setOnClickListener(this);

        logReceiver = new LogReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("local_Copy_to_sdcard_ACTION");

        // Paired with the unregister in onDestroy; sendLog messages reach the view only while the
        // activity is alive.
        LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * LocalBroadcastManager delivers to receivers on the main thread, so worker-thread code can
     * log through this without touching views.
     */
    public final void sendLog(String log) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("local_Copy_to_sdcard_ACTION").putExtra("local_Copy_to_sdcard_ACTION", log)
        );
    }

    public final class LogReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The log card is hidden until the first message arrives.
            logCard.setVisibility(View.VISIBLE);
            logView.append(intent.getStringExtra("local_Copy_to_sdcard_ACTION"));
            logView.append("\n");
            // Keeps the newest line visible: when the lines are taller than the view it scrolls so
            // the last line sits at the bottom, e.g. 12 lines of 40 px in a 300 px view scroll to
            // y = 180.
            int measuredHeight = logView.getHeight();
            int linesHeight = logView.getLineHeight() * logView.getLineCount();
            if (linesHeight > measuredHeight) {
                logView.scrollTo(0, linesHeight - logView.getHeight());
            }
        }
    }

}
