/*
 * Shows files copied from another app's receive folder into a temporary QQfile folder, using
 * whichever access is available. refresh prefers a persisted storage-access tree grant; without
 * one it binds a Shizuku user service once Shizuku is running and permitted. In either case a
 * background task does the copy while a loading view shows. The Shizuku listeners are added in
 * onCreate and removed in onDestroy, and finish deletes the temporary copies. The options menu
 * toggles zip display, edits the stored save path and can add a launcher shortcut. runCommand
 * sends shell commands through the bound service.
 */
package net.dallevan.QQfile;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.qqfile.ui.ChooseDirectoryClickListener;
import app.qqfile.ui.CopyQqFilesTask;
import app.qqfile.ui.CopySafFilesTask;
import app.qqfile.ui.FileListAdapter;
import app.qqfile.ui.ShizukuBinderDeadListener;
import app.qqfile.ui.ShizukuBinderReceivedListener;
import app.qqfile.ui.ShizukuOpenClickListener;
import app.qqfile.ui.ShizukuPermissionClickListener;

import rikka.shizuku.Shizuku;

import app.http2.SignatureCheckActivity;

import app.main.MrpUtils;
import app.main.ShellService;
import app.main.ShellServiceImpl;

import app.server.LocalServer;

import storage.StorageAccess;

import app.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dallevan.EBook.EBookActivity;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;

public class QQfileActivity extends SignatureCheckActivity {

    /**
     * Shared by all instances; onResume shuts it down whenever it is running, so it does not keep
     * running while this screen is in front.
     */
    @SuppressLint("StaticFieldLeak")
    static public LocalServer localServer = new LocalServer();
    public LinearLayoutCompat storageLayout;
    public LinearLayoutCompat loadingView;
    public RecyclerView recyclerView;
    public FileListAdapter adapter;
    /**
     * Raw list; nothing in this class adds to it.
     */
    public ArrayList fileList = new ArrayList<>();
    public File qqFileDir;
    public String qqRecvPath =  Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/";
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;



    /**
     * Starts false; refresh and onDestroy use Shizuku only when it is true.
     */
    public boolean shizukuRunning = false;


    public final ShizukuBinderReceivedListener binderReceivedListener = new ShizukuBinderReceivedListener(this);

   public final ShizukuBinderDeadListener binderDeadListener = new ShizukuBinderDeadListener(this);

    /**
     * On a grant it calls refresh, which then takes the Shizuku path and binds the service.
     */
    public final ShizukuPermissionCallback shizukuPermissionCallback = new ShizukuPermissionCallback() ;

    /**
     * Built once in the constructor, so bind in refresh and unbind in onDestroy use the same
     * request object.
     */
    public final Shizuku.UserServiceArgs shizukuRequest;

    /**
     * Set on connect and cleared on disconnect; runCommand dereferences it without a check, so it
     * must be bound first.
     */
    public ShellService userService;
    final class ShizukuPermissionCallback implements Shizuku.OnRequestPermissionResultListener {
        @Override
        public final void onRequestPermissionResult(int requestCode, int grantResult) {
            boolean granted = grantResult == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                showToast("Shizuku授权成功");
                refresh();
            } else {
                showToast("Shizuku授权失败");
            }
        }

    }
    public final UserServiceConnection shizukuServiceConnection = new UserServiceConnection();

    final class UserServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // A dead or missing binder leaves userService unchanged. queryLocalInterface returns
            // the service object directly when it lives in this process; otherwise a proxy wraps
            // the binder.
            if (binder != null && binder.pingBinder()) {
                IInterface localInterface = binder.queryLocalInterface("net.dallevan.mrpstore.IUserService");
                userService = localInterface != null && localInterface instanceof ShellService
                        ? (ShellService) localInterface
                        : new ShellService.ShellServiceStub.ShellServiceProxy(binder);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            userService = null;
        }
    }

    public QQfileActivity() {
        Shizuku.UserServiceArgs request = new Shizuku.UserServiceArgs(new ComponentName("net.dallevan.mrpstore", ShellServiceImpl.class.getName()));
        request.daemon(false);
        // The service runs in a separate process with this suffix and is not kept as a daemon.
        request.processNameSuffix("adb_service");
        request.debuggable(false);
        request.version(239);
        shizukuRequest = request;
    }

    @SuppressLint("NewApi")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //SAF授权返回
            case 10086:
                if (resultCode == RESULT_OK) {
                    String path = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom" +
                            ".tencent.mobileqq%2FTencent%2FQQfile_recv";
                    if (path.equals(data.getData().toString())) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            // Only the read and write grant bits from the result are persisted, so
                            // access survives app restarts.
                            int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                            getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        }
                        refresh();
                    } else {
                        showToast("失败，请不要更改其他目录");
                        StorageAccess.requestPermission(this,requestCode);
                        return;
                    }
                } else {
                    showToast("失败，请重试");
                }
                break;

            case 10101:
                // Once all-files access is granted, the download folder is created; otherwise a
                // toast reports the missing permission.
                if (Environment.isExternalStorageManager()) {
                    MrpUtils.ensureDownloadDir();
                } else {
                    showToast("缺少必要权限");
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qq_file);

        // Preferences are opened through the application context under the name data; the menu
        // handlers read and write the same store.
        preferences = MyApplication.context.getSharedPreferences("data", MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.qq_file_toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        storageLayout = findViewById(R.id.qq_file_saf_permission);
        loadingView = findViewById(R.id.qq_file_load_view);
        recyclerView = findViewById(R.id.qq_file_recycler_view);

        qqFileDir = new File(MrpUtils.getTmpDir(this), "QQfile");

        if (!qqFileDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            qqFileDir.mkdirs();
        }

        findViewById(R.id.qq_file_saf_button).setOnClickListener(new ChooseDirectoryClickListener(this));

        findViewById(R.id.qq_file_shizuku_button).setOnClickListener(new ShizukuPermissionClickListener(this));

        AppCompatButton openShizuku = findViewById(R.id.qq_file_download_shizuku_button);

        // The button is relabeled to open Shizuku when its launcher intent exists, i.e. when it is
        // installed.
        if(getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api") != null){
            openShizuku.setText("打开Shizuku");
        }

        openShizuku.setOnClickListener(new ShizukuOpenClickListener(this));

        // The three Shizuku listeners added here are removed in onDestroy. The binder-received one
        // is sticky: it also fires when Shizuku's binder arrived before this screen.
        Shizuku.addRequestPermissionResultListener(shizukuPermissionCallback);

        Shizuku.addBinderReceivedListenerSticky(binderReceivedListener);

        Shizuku.addBinderDeadListener(binderDeadListener);

        refresh();

        // Forces onPrepareOptionsMenu to run so the zip checkbox matches the stored value.
        invalidateOptionsMenu();

    }


    @Override
    public final void onDestroy() {

        super.onDestroy();

        // The listeners are always removed, so a destroyed screen gets no more callbacks. The
        // service is unbound only while Shizuku is up and its permission still holds.
        Shizuku.removeRequestPermissionResultListener(shizukuPermissionCallback);

        Shizuku.removeBinderReceivedListener(binderReceivedListener);

        Shizuku.removeBinderDeadListener(binderDeadListener);

        if(shizukuRunning) {
            int permission = Shizuku.checkSelfPermission();
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Shizuku.unbindUserService(shizukuRequest, shizukuServiceConnection, true);
            }
        }

    }

    @Override
    public final void finish() {
        // Deletes the copied files on every finish, including the home button, before the activity
        // closes.
        FileUtils.clean(qqFileDir.getPath());
        super.finish();

    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem showZipItem = menu.findItem(R.id.qq_file_activity_menu_show_zip);

        // Runs each time the menu is shown, so the checkbox always reflects the stored preference.
        showZipItem.setChecked(preferences.getBoolean("QQ_FILE_SHOW_ZIP", false));

        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.qq_file_activity_menu, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The shortcut item has id 0 and exists only from API 24 on; onOptionsItemSelected
            // handles it under case 0.
            menu.add(0, 0, 0, "添加到桌面");
        }

        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.qq_file_activity_menu_show_zip:
                // Flips the stored flag, saves it asynchronously and reloads the list so the
                // change takes effect.
                boolean showZip = !preferences.getBoolean("QQ_FILE_SHOW_ZIP", false);

                preferencesEditor = preferences.edit();

                preferencesEditor.putBoolean("QQ_FILE_SHOW_ZIP", showZip);

                preferencesEditor.apply();

                refresh();

                break;

            case R.id.qq_file_activity_menu_save_path:

                String savePath = preferences.getString("QQ_SAVE_PATH", "mythroad");


                AppCompatEditText editText = new AppCompatEditText(this, null);

                editText.setHint("默认保存目录mythroad");

                editText.setText(savePath);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("修改文件保存目录");

                builder.setView(editText);

                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String editSavePath = editText.getText().toString();

                        // An empty entry is saved as the same default used when nothing is stored.
                        if(editSavePath.isEmpty()){
                            editSavePath = "mythroad";
                        }

                        preferencesEditor = preferences.edit();

                        preferencesEditor.putString("QQ_SAVE_PATH", editSavePath);

                        preferencesEditor.apply();
                    }
                });

                builder.show();

                break;

            case 0:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Bitmap qqFileIcon = EBookActivity.drawableToBitmap(
                            QQfileActivity.this,
                            R.drawable.ic_folder_download_shortcut
                    );

                    // If the shortcut drawable cannot be turned into a bitmap, the universal MRP
                    // icon is decoded instead.
                    if (qqFileIcon == null) {
                        qqFileIcon = BitmapFactory.decodeResource(
                                QQfileActivity.this.getResources(),
                                R.drawable.ic_mrp_universal_icon
                        );
                    }

                    LauncherShortCutsActivity.createShortcutForClass(
                            QQfileActivity.this,
                            QQfileActivity.this.getResources().getString(R.string.app_qq_file),
                            qqFileIcon,
                            QQfileActivity.class
                    );
                } else {
                    showToast("Android 7.0及以上系统才支持设置桌面快捷方式");
                }

        }

        // Every item, handled or not, still ends in the superclass call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {

        super.onResume();

        if(localServer.started){
            localServer.shutdown();
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
    }


    public final void refresh() {
        // Below API 19 nothing is loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // Storage-access permission wins over Shizuku. Each path hides the permission panel and
        // the list, shows the loading view and copies on a new thread.
        if(StorageAccess.hasPermission(this)){
            storageLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
                new Thread(new CopySafFilesTask(this)).start();
        }else if (shizukuRunning) {
            // When Shizuku is running but permission is not granted, nothing changes; the
            // permission callback calls refresh again after a grant.
            int permission = Shizuku.checkSelfPermission();
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Shizuku.bindUserService(shizukuRequest, shizukuServiceConnection);
                storageLayout.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                new Thread(new CopyQqFilesTask(this)).start();
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles the runtime permission result for the same request code as the all-files access
        // check in onActivityResult, with the same outcome.
        if (requestCode == 10101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MrpUtils.ensureDownloadDir();
            } else {
                showToast("缺少必要权限");
            }
        }

    }

    public static String runCommand(QQfileActivity activity, String cmd) throws RemoteException {
        Pattern pattern = Pattern.compile("\"([^\"]*)\"");
        String result;
        Matcher matcher = pattern.matcher(cmd);
        // Without any quoted part, the command goes to execCommand as one string. With one, it is
        // split into quoted groups (quotes dropped) and whitespace-separated words. For example,
        // ls "/a b" -l becomes ls, /a b and -l, passed to execCommandArray.
        if (matcher.find()) {
            ArrayList<String> args = new ArrayList<>();
            Pattern arrayPattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
            Matcher arrayMatcher = arrayPattern.matcher(cmd);
            while (arrayMatcher.find()) {
                if (arrayMatcher.group(1) != null) {
                    // 包含双引号内的正则匹配内容
                    args.add(arrayMatcher.group(1));
                } else {
                    // 不包含双引号的正则匹配内容
                    args.add(arrayMatcher.group(2));
                }

            }
            result = activity.userService.execCommandArray(args.toArray(new String[0]));

        } else {
            result = activity.userService.execCommand(cmd);
        }
        return result;
    }


}
