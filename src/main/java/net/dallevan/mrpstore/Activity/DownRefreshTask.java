package net.dallevan.mrpstore.Activity;

import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import app.emulator.EmulatorLauncher;
import app.http2.ItemLongClickListener;
import app.http2.PositionListener;
import app.main.AppDetailDialog;
import app.main.MrpUtils;

import java.io.File;

import net.dallevan.mrpstore.JsonData;

import r1.l_2;

/**
 * Rebuilds the download history list from the JSON records in the history directory. The file work
 * runs on whatever thread runs this task; the adapter swap is posted to the UI thread.
 */
public final class DownRefreshTask implements Runnable{

    public final DownActivity activity;

    public DownRefreshTask(DownActivity downActivity) {
        this.activity = downActivity;
    }

    @Override
    public void run() {
        //加载数据
        activity.fileList.clear();
        String[] filesDir = MrpUtils.getDownloadHistoryDir(activity).list();
        // list() gives null when the directory can't be read. An empty adapter is still installed
        // in that case.
        if (filesDir != null) {
            //冒泡排序
            for (int i = 0; i < filesDir.length - 1; i++) {
                for (int j = 0; j < filesDir.length - i - 1; j++) {
                    if (filesDir[j].compareToIgnoreCase(filesDir[j + 1]) < 0) {
                        String temp;
                        temp = filesDir[j];
                        filesDir[j] = filesDir[j + 1];
                        filesDir[j + 1] = temp;
                    }
                }
            }
            for (String path : filesDir) {
                File a = new File(MrpUtils.getDownloadHistoryDir(activity), path);
                // Matches any regular file whose name contains ".json" anywhere in it. A record
                // whose target file no longer exists is deleted instead of listed.
                if (a.isFile() && path.contains(".json")) {
                    p1.e_2 aObj = p1.a_2.g(DownActivity.resolveFilePath(path));
                    String aFile = aObj.n("file");
                    if (new File(aFile).exists())
                        activity.fileList.add(path);
                    else a.delete();
                }
            }
        }

        // A new adapter is made on every run. The listeners look entries up through adapter.items
        // at click time.
        activity.adapter = new DownActivity.DownListAdapter(activity.fileList);
        //设置item在触摸时执行相关的操作
        activity.adapter.clickListener = new PositionListener() {
            @Override
            public void onPosition(int pos) {
                // Re-reads the record on each tap, so the tap reflects what is on disk now.
                p1.e_2 obj = p1.a_2.g(DownActivity.resolveFilePath(activity.adapter.items.get(pos)));
                String file = obj.n("file");
                JsonData data = (JsonData) u1.d.d(obj.m("data"), JsonData.class, l_2.d_3);
                //执行文件
                File mFile = new File(file);
                // The file may have been removed since the list was built, so the user gets a
                // toast instead of a launch.
                if (mFile.exists()) {
                    EmulatorLauncher.showEmulatorDialog(activity, mFile, data.getLabel(), true, data.getScr());
                } else
                    Toast.makeText(activity, "文件已被删除", Toast.LENGTH_LONG).show();
            }
        };
        activity.adapter.longClickListener = new ItemLongClickListener() {
            @Override
            public void onItemLongClick(View longClick, int longClickPostion) {
                // 长按时显示应用详情
                p1.e_2 obj = p1.a_2.g(DownActivity.resolveFilePath(activity.adapter.items.get(longClickPostion)));
                obj.n("file");
                JsonData data = (JsonData) u1.d.d(obj.m("data"), JsonData.class, l_2.d_3);
                AppDetailDialog.showAppDialog(activity, data, longClickPostion);
            }
        };
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout manager state is taken before setAdapter and handed back after it. If
                // taking it throws, nothing is restored.
                Parcelable state = null;
                try {
                    state = activity.recyclerView.getLayoutManager().g0();
                } catch (Exception ignored) {
                }
                //设置适配器
                activity.recyclerView.setAdapter(activity.adapter);
                if (state != null)
                    activity.recyclerView.getLayoutManager().f0(state);
            }
        });
    }

}
