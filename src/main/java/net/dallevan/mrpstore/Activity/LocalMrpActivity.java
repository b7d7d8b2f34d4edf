/*
 * Lists the MRP files found under the mythroad directory in a grid once storage access is granted,
 * and offers menu entries for a launcher shortcut, the toolbox, emulator downloads and settings.
 * onCreate calls loadData directly when permission is already held. Otherwise the answer comes
 * back through onRequestPermissionsResult or onActivityResult, and each of them calls loadData on
 * success. loadData scans the directory on a worker thread and posts a fresh LocalFileAdapter to
 * the UI thread, showing the loading view in between. The adapter reads each file's MRP config
 * only when its row is bound.
 */
package net.dallevan.mrpstore.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.emulator.OnPopupMenuListener;
import app.files.FileUtils;
import app.http2.PositionListener;
import app.http2.SignatureCheckActivity;
import app.http2.TextDrawables;
import app.main.MrpUtils;
import app.utils.ActivityUtils;
import mrp.MrpFileUtils;
import mrp.MrpReader;

import java.io.File;
import java.util.List;

import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.toolbox.ToolBoxActivity;

public class LocalMrpActivity extends SignatureCheckActivity {
    public static final int REQUEST_NONE = 0;

    /**
     * Passed to requestStoragePermission and checked by both result handlers, since the answer may
     * arrive through either callback.
     */
    private static final int REQUEST_STORAGE = 1;
    public RecyclerView recyclerView;
    public LinearLayout loadView;
    public LocalFileAdapter adapter;

    // 处理 Android 11+ 权限授权结果
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Access is judged by isExternalStorageManager, not resultCode; without it the list stays
        // unloaded and a missing-permission toast appears.
        if (requestCode == REQUEST_STORAGE) {
            // 检查权限是否真正授予
            if (Environment.isExternalStorageManager()) {
                // 使用新线程加载数据避免阻塞 UI
                new Thread(() -> {
                    runOnUiThread(this::loadData);
                }).start();
            } else {
                Toast.makeText(this, "缺少必要权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_mrp);

        Toolbar toolbar = findViewById(R.id.local_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);  // 显示返回按钮
        }

        // 初始化视图
        loadView = findViewById(R.id.local_load_view);
        recyclerView = findViewById(R.id.local_recycler_view);

        // 设置RecyclerView布局
        int cols = MainActivity.isLargeScreen(this) ? 
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3) : 1;
        // On a large screen this gives 2 columns in portrait and 3 in landscape; other screens get
        // a single column.
        GridLayoutManager gridLayout = new GridLayoutManager(this, cols);
        recyclerView.setLayoutManager(gridLayout);

        // 检查并请求存储权限
        if (MainActivity.hasStoragePermission(this)) {
            new Thread(() -> {
                runOnUiThread(this::loadData);
            }).start();
        } else {
            MainActivity.requestStoragePermission(this, REQUEST_STORAGE);
        }
    }

    // 处理权限请求结果
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_STORAGE) {
            // An empty grantResults array, as delivered when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Thread(() -> {
                    runOnUiThread(LocalMrpActivity.this::loadData);
                }).start();
            } else {
                Toast.makeText(this, "缺少必要权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each call rescans and replaces the adapter, so a repeated call refreshes the list rather
     * than adding to it. The loading-view post is queued before the worker starts, so it always
     * runs ahead of the worker's own post and cannot hide a finished list.
     */
    private void loadData() {
        loadView.post(() -> {
            loadView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        });

        new Thread(() -> {
            File dir = MrpUtils.getMythroadDir();
            // The directory walk runs on this worker thread so a large mythroad tree does not
            // block the UI.
            List<File> files = MrpFileUtils.findAllMrpFiles(dir);
            adapter = new LocalFileAdapter(files);
            // Both listeners are set before the adapter is posted, so no row is bound or shown
            // without them.
            adapter.clickListener = new LocalMrpOpenListener(this);
            adapter.longClickListener = new LocalMrpMenuListener(this);
            
            // 更新UI
            recyclerView.post(() -> {
                recyclerView.setAdapter(adapter);
                loadView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The shortcut item is added only on Android 7.0 (API 24) and later, matching the version
        // check in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            menu.add(0, 0, 0, "添加到桌面");
        }
        // The third argument is the display order, so items appear as shortcut, toolbox, emulator
        // download, settings while keeping the ids 0 to 3 that onOptionsItemSelected switches on.
        menu.add(0, 2, 1, "工具箱");
        menu.add(0, 3, 2, "模拟器下载");
        menu.add(0, 1, 3, "设置");
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches on the ids from onCreateOptionsMenu plus the toolbar up arrow; the method
        // returns true even for ids it does not match.
        switch (item.getItemId()) {
            case 0: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The ic_mrpoid drawable becomes the shortcut picture, and the shortcut
                    // targets this activity class directly.
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mrpoid);
                    LauncherShortCutsActivity.createShortcutForClass(this,
                            getResources().getString(R.string.title_activity_local_mrp),
                            bm, LocalMrpActivity.class);
                } else {
                    showToast("Android 7.0及以上系统才支持设置桌面快捷方式");
                }
                return true;
            }
            case 1: {
                startActivity(new Intent(this, MoreSettingsActivity.class));
                return true;
            }
            case 2: {
                startActivity(new Intent(this, ToolBoxActivity.class));
                return true;
            }
            case 3: {
                startActivity(new Intent(this, SimulatorDownloadActivity.class));
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return true;
    }


    public final class LocalFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<File> files;
        public Context context;
        public PositionListener clickListener;
        public OnPopupMenuListener longClickListener;

        public LocalFileAdapter(List<File> files) {
            this.files = files;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The context is taken from the first parent seen and then reused for inflation and
            // icon loading in all later rows.
            if (context == null) {
                context = parent.getContext();
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_list_local, parent, false);
            FileViewHolder fileViewHolder = new FileViewHolder(view);

            // Listeners are created once per inflated view here rather than on each bind; each
            // receives this adapter and the holder it belongs to.
            view.setOnClickListener(new LocalMrpClickListener(this, fileViewHolder));
            view.setOnLongClickListener(new LocalMrpLongClickListener(this, fileViewHolder));

            return fileViewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FileViewHolder viewHolder = (FileViewHolder) holder;
            File file = files.get(position);
            
            // Any exception while reading the MRP config sends the row to the fallback below,
            // which shows the generic icon and the bare file name.
            try {
                MrpFileUtils.MrpConfig config = new MrpReader(file.getPath()).load();
                MrpUtils.loadIconWithPlaceholder(context, viewHolder.iconView, config.appId);
                viewHolder.labelView.setText(config.displayName);
            } catch (Exception e) {
                // 文件加载失败时使用默认图标和文件名
                viewHolder.iconView.setImageResource(R.drawable.ic_mrp_universal_icon);
                viewHolder.labelView.setText(file.getName());
            }
            
            // 显示相对路径
            String path = file.getAbsolutePath()
                    .substring(MrpUtils.getMythroadDir().getAbsolutePath().length() + 1);
            // The substring removes the mythroad path and the following separator. With a
            // directory of /sdcard/mythroad, the file /sdcard/mythroad/game/a.mrp shows as
            // game/a.mrp. This relies on the listed file lying under that directory.
            viewHolder.fileNameView.setText(path);
            
            viewHolder.sizeView.setText(FileUtils.formatSize(file.length()));

            // getScr yields a screen-size label or null; a label is drawn as a coloured text badge
            // at the same text size as the size field.
            String screenSizeText = ActivityUtils.getScr(file.getAbsolutePath());
            if (screenSizeText != null) {
                BitmapDrawable drawable = TextDrawables.createTextDrawable(viewHolder.sizeView.getTextSize(), 0xFF2095F2, screenSizeText);
                viewHolder.screenSizeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                // The badge is cleared explicitly because a recycled row would otherwise keep the
                // badge of the file it showed before.
                viewHolder.screenSizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        @Override
        public final int getItemCount() {
            return files.size();
        }

        /**
         * Holds the five row views looked up once when an item_list_local layout is inflated, so
         * binding does no further lookups.
         */
        public final class FileViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView labelView;
            public TextView fileNameView;
            public TextView sizeView;
            public TextView screenSizeView;

            public FileViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.local_list_icon);
                labelView = view.findViewById(R.id.local_list_label);
                fileNameView = view.findViewById(R.id.local_list_fileName);
                sizeView = view.findViewById(R.id.local_list_size);
                screenSizeView = view.findViewById(R.id.local_list_screen_size);
            }
        }
    }
}
