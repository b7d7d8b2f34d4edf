/*
 * Lists the app's local download records in a grid and lets the user delete them. Each item is a
 * file name in the download history folder; readRecord loads that file's JSON text, whose "data"
 * object is mapped to JsonData for the card's label, detail, vendor, icon and screen-size badge.
 * Loading runs through DownRefreshTask on a new thread. DownActionReceiver handles two local
 * broadcasts: "local" with a position opens a delete confirmation, and "local_ref" reloads the
 * list. Returning to the screen stops the shared LocalServer if it is running.
 */
package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.http2.DeviceUtils;
import app.emulator.OnPopupMenuListener;
import app.http2.PositionListener;
import app.http2.SignatureCheckActivity;
import app.http2.TextDrawables;
import app.main.MrpUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import listeners.DeleteFileListener;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;
import app.server.LocalServer;

public class DownActivity extends SignatureCheckActivity {
    public RecyclerView recyclerView;
    public ArrayList fileList = new ArrayList<>();
    public DownListAdapter adapter;
    public DownActionReceiver receiver;

    @SuppressLint("StaticFieldLeak")
    public static LocalServer localServer = new LocalServer();

    // 读取下载记录目录中对应文件的内容
    public static String readRecord(String fileName) {
        // Uses the application context rather than an activity, which lets the static adapter and
        // the receiver call it; the result is the raw file text handed to JSON.parseObject.
        return DeviceUtils.readTextFile(new File(MrpUtils.getDownloadHistoryDir(MyApplication.context), fileName).getAbsolutePath());
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (localServer.started) {
            localServer.shutdown();
        }
    }


    public static void refresh(DownActivity activity) {
        activity.loadList();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down);

        recyclerView = findViewById(R.id.recycler_view_down);

        // 使用自定义的Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 启用返回按钮
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 根据屏幕大小和方向确定网格布局列数
        int spanCount = MainActivity.isLargeScreen(this)
                ? getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3
                : 1;

        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);

        recyclerView.setLayoutManager(layoutManager);

        // A later "local_ref" broadcast reloads the list the same way through refresh.
        loadList();

        receiver = new DownActionReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("local");
        intentFilter.addAction("local_ref");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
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
    @Override
    public final void onPause() {
        super.onPause();
    }


    /**
     * Each call runs DownRefreshTask on its own new thread, keeping the load off the UI thread.
     */
    private void loadList() {
        Thread thread = new Thread(new DownRefreshTask(this));
        thread.start();
    }

    public static final class DownListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context context;
        public PositionListener clickListener;
        public OnPopupMenuListener longClickListener;
        public List<String> items;

        public DownListAdapter(ArrayList fileList) {
            items = fileList;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The context is taken from the first parent seen and reused for inflation and for
            // image loading in onBindViewHolder, which RecyclerView calls only after creating a
            // holder.
            if (context == null) {
                context = parent.getContext();
            }
            View view = LayoutInflater.from(context).inflate(R.layout.item, parent, false);
            ItemHolder itemHolder = new ItemHolder(view);
            // Listeners are set once per holder and are given the holder itself rather than a
            // fixed position.
            itemHolder.card.setOnClickListener(new DownItemClickListener(this, itemHolder));
            itemHolder.card.setOnLongClickListener(new DownItemLongClickListener(this, itemHolder));
            return itemHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            String filePath = items.get(position);
            // The record file is read and parsed on every bind; it must hold a "data" object that
            // maps onto JsonData.
            JSONObject jsonObject = JSON.parseObject(readRecord(filePath));
            JsonData jsonData = TypeUtils.castToJavaBean(jsonObject.getJSONObject("data"), JsonData.class, ParserConfig.global);
            itemHolder.nameView.setText(jsonData.getLabel());
            itemHolder.detailView.setText(jsonData.getDetail());
            itemHolder.vendorView.setText(jsonData.getVendor());
            MrpUtils.loadImageWithPlaceholder(context, itemHolder.icon, jsonData.getIcon());
            String screenSize = jsonData.getScr();
            // The screen-size badge is a text drawable 6 px smaller than the vendor text, placed
            // to the left of sizeView's text.
            BitmapDrawable screenSizeDrawable = TextDrawables.createTextDrawable(itemHolder.vendorView.getTextSize() - 6.0f, Color.argb(255, 32, 149, 242), screenSize);
            itemHolder.sizeView.setCompoundDrawablesWithIntrinsicBounds(screenSizeDrawable, null, null, null);
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        public final class ItemHolder extends RecyclerView.ViewHolder {
            public CardView card;
            public ImageView icon;
            public TextView nameView;
            public TextView detailView;
            public TextView vendorView;
            public TextView sizeView;

            public ItemHolder(View view) {
                super(view);
                card = (CardView) view;
                icon = view.findViewById(R.id.item_icon);
                nameView = view.findViewById(R.id.item_name);
                detailView = view.findViewById(R.id.item_detail);
                vendorView = view.findViewById(R.id.item_vendor);
                sizeView = view.findViewById(R.id.item_screen_size);
            }
        }
    }

    public final class DownActionReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "local":
                    // A missing position extra defaults to 0, the first item.
                    int position = intent.getIntExtra("local", 0);
                    String filePath = adapter.items.get(position);
                    JSONObject jsonObject = JSON.parseObject(readRecord(filePath));
                    // The record's "file" field goes to DeleteFileListener together with the
                    // record name and the dialog's checkbox.
                    String fileType = jsonObject.getString("file");
                    JsonData jsonData = TypeUtils.castToJavaBean(jsonObject.getJSONObject("data"), JsonData.class, ParserConfig.global);
                    View dialogView = LayoutInflater.from(DownActivity.this).inflate(R.layout.dialog_delete, null);
                    TextView titleView = dialogView.findViewById(R.id.dialog_delete_title);
                    titleView.setText(jsonData.getLabel());

                    MrpUtils.loadImage(DownActivity.this, dialogView.findViewById(R.id.dialog_delete_icon), jsonData.getIcon());

                    CheckBox checkBox = dialogView.findViewById(R.id.dialog_delete_check_box);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownActivity.this);
                    builder.setView(dialogView);
                    // Only the positive button gets a listener; the negative button has none and
                    // just closes the dialog.
                    builder.setPositiveButton("删除", new DeleteFileListener(DownActivity.this, filePath, checkBox, fileType));
                    builder.setNegativeButton("取消", null);
                    builder.show();
                    return;
                case "local_ref":
                    refresh(DownActivity.this);
                    return;
            }
        }
    }
}
