/*
 * Shows the saved download entries in a grid and lets the user delete one after confirming in a
 * dialog. onCreate sets up the RecyclerView, starts a background load through LoadDownloadsTask,
 * and hands a LocalReceiver to a filter for the actions "local" and "local_ref". The receiver
 * either reloads the list or builds a delete dialog for the entry at a given index. The static
 * Downloader is shared by every instance of this activity, and onResume resumes it when its
 * resumePending flag is set.
 */
package net.dallevan.mrpstore.download;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import downloader.Downloader;

import downloads.DeleteClickListener;
import downloads.DownAdapter;
import downloads.LoadDownloadsTask;

import java.util.ArrayList;

import n1.l_2;

import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

import util.IconLoader;

public class DownActivity extends BaseActivity {
    /**
     * downloader is static, so one Downloader outlives each activity instance; receiver is kept in
     * a field so onDestroy can pass back the same object given in onCreate.
     */
    public RecyclerView recyclerView;@SuppressLint("StaticFieldLeak") public static Downloader downloader = new Downloader(); public DownActivity.LocalReceiver receiver;
    /**
     * Static entry point the receiver uses for "local_ref" to reload a given activity's list.
     */
    public static void refresh(DownActivity activity) {
        activity.loadDownloads();
    }public ArrayList downloadList = new ArrayList();
    /**
     * The receiver looks up an entry's JSON in this adapter's items by position.
     */
    public DownAdapter adapter;

    private void loadDownloads() {
        // Each call starts its own thread, so loading stays off the UI thread and every refresh
        // starts a new one.
        new Thread(new LoadDownloadsTask(this)).start();
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down);
        this.recyclerView = this.findViewById(R.id.recycler_view_down);
        this.t((Toolbar) this.findViewById(R.id.toolbar));
        d.a_2 actionBar = this.s();
        if (actionBar != null) {
            actionBar.m(true);
        }

        // Large screens get 2 columns in portrait and 3 in landscape, others a single column.
        int columns = MainActivity.isTablet(this) ? (this.getResources().getConfiguration().orientation == 1 ? 2 : 3) : 1;
        // Example: on a tablet in portrait the orientation is 1, so columns is 2; in any other
        // orientation it is 3; on a phone it is 1.
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        this.recyclerView.setLayoutManager(layoutManager);
        this.loadDownloads();
        this.receiver = new DownActivity.LocalReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("local");
        filter.addAction("local_ref");
        // Both actions go to the one receiver, which tells them apart by action string.
        x0.a_2.a(this).b(this.receiver, filter);
    }

    public final void onDestroy() {
        super.onDestroy();
        // Passes the same receiver object that onCreate handed over, pairing the two calls.
        x0.a_2.a(this).d(this.receiver);
    }

    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes this screen rather than navigating elsewhere.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public final void onPause() {
        super.onPause();
    }

    public final void onResume() {
        super.onResume();
        // Resumes only when the shared downloader has flagged pending work.
        if (downloader.resumePending) {
            downloader.resume();
        }

    }

    // "local_ref" reloads the list; "local" asks to delete the entry at the given index.
    public final class LocalReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action other than the two handled falls out of the switch and is ignored.
            switch (action) {
                case "local_ref":
                    DownActivity.refresh(DownActivity.this);
                    return;
                case "local":
                    DownActivity activity = DownActivity.this;
                    // If the intent has no "local" extra, the index defaults to 0, the first
                    // entry.
                    int index = intent.getIntExtra("local", 0);
                    String json = activity.adapter.items.get(index);
                    // The entry's JSON passes through MainActivity.readText before parsing; "file"
                    // gives the path to delete and "data" supplies the label and icon.
                    l1.e_2 parsed = l1.a_2.e(MainActivity.readText(json));
                    String filePath = parsed.m("file");
                    JsonData appData = (JsonData) q1.d_2.d(parsed.l("data"), JsonData.class, l_2.d);
                    View dialogView = LayoutInflater.from(DownActivity.this).inflate(R.layout.dialog_delete, null);
                    TextView titleView = (TextView)dialogView.findViewById(R.id.dialog_delete_title);
                    titleView.setText(appData.getLabel());
                    ImageView iconView = (ImageView)dialogView.findViewById(R.id.dialog_delete_icon);
                    IconLoader.load(DownActivity.this, iconView, appData.getIcon());
                    CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.dialog_delete_check_box);
                    androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(DownActivity.this);
                    builder.a.s = dialogView;
                    // The checkbox is passed as a view, not a boolean, so its state when the
                    // button is clicked is available to the listener.
                    builder.c("\u5220\u9664", new DeleteClickListener(DownActivity.this, json, checkBox, filePath));
                    builder.b("\u53d6\u6d88", null);
                    builder.d();
                    return;
            }
        }
    }
}
