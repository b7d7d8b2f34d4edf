/*
 * Refreshes qqFileDir from QQ's receive folder through the Storage Access Framework: after
 * emptying and recreating qqFileDir it lists the folder's tree URI and copies each .mrp file, and
 * each .zip file when QQ_FILE_SHOW_ZIP is on, into qqFileDir under its own name. Each copy goes
 * through a temp file from FileUtils.copyToTemp, and a null temp file skips that entry.
 * LoadFileListTask then reloads the list on a new thread.
 */
package app.qqfile.ui;

import android.net.Uri;

import java.io.File;

import app.files.FileUtils;
import net.dallevan.QQfile.QQfileActivity;
import androidx.documentfile.provider.DocumentFile;

public final class CopySafFilesTask implements Runnable {
    public final QQfileActivity activity;

    public CopySafFilesTask(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FileUtils.clean(activity.qqFileDir.getPath());
        activity.qqFileDir.mkdirs();
        String uriAuthority = "com.android.externalstorage.documents";
        // The tree document id is percent-encoded, as content URIs of the external storage
        // provider expect.
        String uriPath = "primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv";
        Uri uri = Uri.parse("content://" + uriAuthority + "/tree/" + uriPath);
        DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);
        // There is no catch here, so a failure while listing ends run before the list reload is
        // started.
        DocumentFile[] files = documentFile.listFiles();
        for (DocumentFile file : files) {
            if (!file.isFile()) {
                continue;
            }
            String displayName = file.getName();
            if (displayName == null || !displayName.contains("."))
                continue;
            // Text after the last dot, lower-cased: "a.b.MRP" gives "mrp"; names with no dot were
            // skipped above.
            String extension = displayName.substring(displayName.lastIndexOf(".") + 1).toLowerCase();
            String srcFilePath;
            if (extension.equals("mrp")) {
                File tempFile = FileUtils.copyToTemp(activity, file);
                if (tempFile == null)
                    continue;
                srcFilePath = tempFile.getPath();
                String dstFilePath = activity.qqFileDir.getPath() + "/" + file.getName();
                FileUtils.copyFile(srcFilePath, dstFilePath);
            }
            else if (extension.equals("zip")) {
                final boolean showZip = activity.preferences.getBoolean("QQ_FILE_SHOW_ZIP", false);
                if (!showZip)
                    continue;
                File tempFile = FileUtils.copyToTemp(activity, file);
                if (tempFile == null)
                    continue;
                srcFilePath = tempFile.getPath();
                String dstFilePath = activity.qqFileDir.getPath() + "/" + file.getName();
                FileUtils.copyFile(srcFilePath, dstFilePath);
            }
        }
        (new Thread(new LoadFileListTask(activity))).start();

    }
}
