package app.qqfile.ui;

import app.files.FileCleaner;
import h7.h_2;
import net.dallevan.QQfile.QQfileActivity;

/**
 * Clears qqFileDir, copies matching received files into it through Shizuku shell commands, then
 * reloads the list.
 */
public final class CopyQqFilesTask implements Runnable {
    public final QQfileActivity activity;

    public CopyQqFilesTask(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FileCleaner.deleteDir(activity.qqFileDir.getPath());
        activity.qqFileDir.mkdirs();
        if (activity.userService == null)
            h_2.d(activity.shizukuRequest, activity.shizukuServiceConnection);
        try {
            int cnt = 0;
            // Waits at most 20 × 500 ms = 10 s for the service, requesting the bind each round. It
            // carries on even if userService is still null.
            while (cnt < 20 && activity.userService == null) {
                Thread.sleep(500);
                h_2.d(activity.shizukuRequest, activity.shizukuServiceConnection);
                cnt++;
            }
            // qqRecvPath is passed unquoted and is prefixed directly to each name, so it must end
            // with a separator.
            String output = QQfileActivity.runCommand(activity, "ls " + activity.qqRecvPath);
            for (String s : output.split("\n")) {
                final boolean showZip = activity.preferences.getBoolean("QQ_FILE_SHOW_ZIP", false);
                if ((s.toLowerCase().endsWith(".mrp") || (showZip && s.toLowerCase().endsWith(".zip")))) {
                    String cp_cmd = "cp " + shellQuote(activity.qqRecvPath + s) + " " + shellQuote(activity.qqFileDir.getAbsolutePath());
                    QQfileActivity.runCommand(activity, cp_cmd);
                }
            }
            (new Thread(new LoadFileListTask(activity))).start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 用单引号包裹参数，防止文件名中的特殊字符被shell解释
    private static String shellQuote(String arg) {
        // A single quote becomes '\'' inside the quotes, so "it's" gives 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
