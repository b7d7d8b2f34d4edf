/*
 * Refreshes the local copy of QQ-received files through the Shizuku user service: it empties and
 * recreates qqFileDir, makes sure the service is bound, lists qqRecvPath with ls and copies each
 * .mrp file, plus .zip files when QQ_FILE_SHOW_ZIP is on, with cp. Whatever happens, it then
 * starts LoadFileListTask on a new thread to rebuild the list from qqFileDir.
 */
package app.qqfile.ui;

import app.files.FileUtils;
import rikka.shizuku.Shizuku;
import net.dallevan.QQfile.QQfileActivity;

public final class CopyQqFilesTask implements Runnable {
    public final QQfileActivity activity;

    public CopyQqFilesTask(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The old copies are removed first so files gone from the QQ folder vanish from the list.
        FileUtils.clean(activity.qqFileDir.getPath());
        activity.qqFileDir.mkdirs();
        if (activity.userService == null)
            Shizuku.bindUserService(activity.shizukuRequest, activity.shizukuServiceConnection);
        try {
            int cnt = 0;
            // Waits at most 20 × 500 ms = 10 s for the service, requesting the bind each round. It
            // carries on even if userService is still null; the list is loaded after a failure too.
            while (cnt < 20 && activity.userService == null) {
                Thread.sleep(500);
                Shizuku.bindUserService(activity.shizukuRequest, activity.shizukuServiceConnection);
                cnt++;
            }
            String output = QQfileActivity.runCommand(activity, "ls " + activity.qqRecvPath);
            // ls prints one name per line; matching is case-insensitive, so "Game.MRP" is copied
            // too.
            for (String name : output.split("\n")) {
                final boolean showZip = activity.preferences.getBoolean("QQ_FILE_SHOW_ZIP", false);
                if ((name.toLowerCase().endsWith(".mrp") || (showZip && name.toLowerCase().endsWith(".zip")))) {
                    // name is appended straight to qqRecvPath, so that path must end with a
                    // separator.
                    String copyCommand = "cp " + shellQuote(activity.qqRecvPath + name) + " " + shellQuote(activity.qqFileDir.getAbsolutePath());
                    QQfileActivity.runCommand(activity, copyCommand);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(() -> activity.showToast("QQ文件读取失败"));
        }
        (new Thread(new LoadFileListTask(activity))).start();
    }

    // 用双引号包裹参数：runCommand把引号内的部分作为一个参数传给execCommandArray，
    // 文件名中的空格等字符不会被拆开（用户服务用Runtime.exec执行，不经过shell）
    private static String shellQuote(String arg) {
        return "\"" + arg + "\"";
    }
}
