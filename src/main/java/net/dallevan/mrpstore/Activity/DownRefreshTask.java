/*
 * Rebuilds the download-history list by scanning the history directory for JSON records and
 * dropping records whose downloaded file is gone. It builds a new adapter whose tap opens the
 * emulator dialog and whose long press shows app details. Only the swap of fileList and the
 * adapter onto the RecyclerView is posted to the UI thread, and the scroll position is kept when
 * the layout manager can save it.
 */
package net.dallevan.mrpstore.Activity;

import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import app.emulator.EmulatorLauncher;
import app.emulator.OnPopupMenuListener;
import app.http2.PositionListener;
import app.main.AppDetailDialog;
import app.main.MrpUtils;

import java.io.File;

import net.dallevan.mrpstore.JsonData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public final class DownRefreshTask implements Runnable{

    public final DownActivity activity;

    public DownRefreshTask(DownActivity downActivity) {
        this.activity = downActivity;
    }

    @Override
    public void run() {
        //加载数据
        // A new list each run: the bound adapter keeps showing the old one until the swap below.
        java.util.ArrayList fileList = new java.util.ArrayList<>();
        // list() returns null when the directory cannot be read; the adapter is then built from an
        // empty list.
        String[] fileNames = MrpUtils.getDownloadHistoryDir(activity).list();
        if (fileNames != null) {
            //冒泡排序
            for (int i = 0; i < fileNames.length - 1; i++) {
                for (int j = 0; j < fileNames.length - i - 1; j++) {
                    if (fileNames[j].compareToIgnoreCase(fileNames[j + 1]) < 0) {
                        String temp;
                        temp = fileNames[j];
                        fileNames[j] = fileNames[j + 1];
                        fileNames[j + 1] = temp;
                    }
                }
            }
            for (String path : fileNames) {
                File recordFile = new File(MrpUtils.getDownloadHistoryDir(activity), path);
                // Only plain files whose name contains ".json" anywhere count as records.
                // readRecord is given the bare name, not the full path.
                if (recordFile.isFile() && path.contains(".json")) {
                    JSONObject record = JSON.parseObject(DownActivity.readRecord(path));
                    String filePath = record.getString("file");
                    // A record whose "file" path no longer exists is deleted from disk, so the
                    // record is dropped permanently rather than only hidden.
                    if (new File(filePath).exists())
                        fileList.add(path);
                    else recordFile.delete();
                }
            }
        }

        // The adapter and its listeners are built on the calling thread. The listeners read
        // activity.adapter when an event happens, not when they are created.
        activity.adapter = new DownActivity.DownListAdapter(fileList);
        //设置item在触摸时执行相关的操作
        activity.adapter.clickListener = new PositionListener() {
            @Override
            public void onPosition(int pos) {
                // Items hold record file names, so each tap re-reads and parses the record. Its
                // "data" object is mapped onto JsonData to supply the label and the screen value.
                JSONObject obj = JSON.parseObject(DownActivity.readRecord(activity.adapter.items.get(pos)));
                String file = obj.getString("file");
                JsonData data = TypeUtils.castToJavaBean(obj.getJSONObject("data"), JsonData.class, ParserConfig.global);
                //执行文件
                File mrpFile = new File(file);
                if (mrpFile.exists()) {
                    EmulatorLauncher.showEmulatorDialog(activity, mrpFile, data.getLabel(), true, data.getScr());
                } else
                    Toast.makeText(activity, "文件已被删除", Toast.LENGTH_LONG).show();
            }
        };
        activity.adapter.longClickListener = new OnPopupMenuListener() {
            @Override
            public void onPopupMenu(View view, int position) {
                // 长按时显示应用详情
                JSONObject obj = JSON.parseObject(DownActivity.readRecord(activity.adapter.items.get(position)));
                JsonData data = TypeUtils.castToJavaBean(obj.getJSONObject("data"), JsonData.class, ParserConfig.global);
                AppDetailDialog.showAppDialog(activity, data, position);
            }
        };
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saving state throws if the RecyclerView has no layout manager yet. The exception
                // is swallowed, and the list then starts at the top.
                Parcelable state = null;
                try {
                    state = activity.recyclerView.getLayoutManager().onSaveInstanceState();
                } catch (Exception ignored) {
                }
                activity.fileList = fileList;
                //设置适配器
                activity.recyclerView.setAdapter(activity.adapter);
                if (state != null)
                    activity.recyclerView.getLayoutManager().onRestoreInstanceState(state);
            }
        });
    }

}
