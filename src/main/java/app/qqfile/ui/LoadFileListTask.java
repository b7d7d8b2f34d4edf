/*
 * Rebuilds the activity's file list from the plain files in qqFileDir, sorted with
 * FileListComparator, then on the UI thread installs a one-column layout and a new FileListAdapter
 * over that list, hides the loading view and shows the list.
 */
package app.qqfile.ui;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import java.io.File;
import java.util.Collections;

import net.dallevan.QQfile.QQfileActivity;

public final class LoadFileListTask implements Runnable {
    public final QQfileActivity activity;

    public LoadFileListTask(QQfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fileList.clear();
        // listFiles returns null when the directory is missing or cannot be read, leaving the list
        // empty.
        File[] files = activity.qqFileDir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile())
                    activity.fileList.add(f);
        Collections.sort(activity.fileList, new FileListComparator());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 用列表布局（单列）
                GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
                activity.recyclerView.setLayoutManager(layoutManager);
                // 输入数据，为视图提供适配器
                activity.adapter = new FileListAdapter(activity.fileList);
                // 列表布局的各个item的点击事件
                activity.adapter.listener = new ItemClickListener();

                activity.recyclerView.setAdapter(activity.adapter);
                activity.loadingView.setVisibility(View.GONE);
                activity.recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    // 列表项被点击时由此取回所在的Activity
    final class ItemClickListener implements FileClickOwner {
        /**
         * An inner class, so it returns the activity of the task that created it.
         */
        QQfileActivity getActivity() {
            return activity;
        }
    }
}
