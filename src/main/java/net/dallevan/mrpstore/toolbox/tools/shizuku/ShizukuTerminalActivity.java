/*
 * Runs shell commands typed by the user through a user service that Shizuku starts. The
 * constructor prepares the service arguments and a permission listener. onCreate wires four
 * buttons to two listener classes, each given this activity and an action code, and registers the
 * Shizuku listeners. When the connection callback fires, userService is set either to the local
 * ShellService or to a binder proxy, and executeCommand sends commands through it, so
 * executeCommand needs a live connection first. onDestroy removes the listeners and unbinds the
 * service when started is set.
 */
package net.dallevan.mrpstore.toolbox.tools.shizuku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.http2.SignatureCheckActivity;

import rikka.shizuku.Shizuku;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dallevan.EBook.EBookActivity;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.R;

import app.main.ShellService;
import app.main.ShellServiceImpl;

import terminal.BinderReceivedListener;
import terminal.JudgeConnectClickListener;
import terminal.RequestExecuteClickListener;
import terminal.BinderDeadListener;

/**
 * 使用shizuku执行shell命令
 */

public class ShizukuTerminalActivity extends SignatureCheckActivity {
    /**
     * Action code for the first button of each listener pair; the other two buttons pass the
     * literal 1.
     */
    public static final int FIRST_ACTION = 0;
    /* ----------------------view data---------------------- */
    public TextView resultView;
    public EditText commandInput;
    public Button judgePermissionButton;
    public Button requestPermissionButton;
    public Button executeCommandButton;
    public Button connectShizukuButton;
    /* ----------------------plugin data---------------------- */
    public boolean started = false;
    /**
     * Null until a connection arrives, set in onServiceConnected, and cleared again on disconnect.
     */
    public ShellService userService;
    /**
     * Built once in the constructor; this same instance is passed to unbindUserService in
     * onDestroy.
     */
    public final Shizuku.UserServiceArgs serviceArgs;
    public final BinderReceivedListener binderReceivedListener = new BinderReceivedListener(this);
    public final BinderDeadListener binderDeadListener = new BinderDeadListener(this);
    public final Shizuku.OnRequestPermissionResultListener permissionListener;
    public final ServiceConnection shizukuConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            showToast("Shizuku服务连接成功");
            // A null or dead binder leaves userService as it was, which is null if nothing has
            // connected before.
            if (binder != null && binder.pingBinder()) {
                // queryLocalInterface returns an object only when the service lives in this
                // process; otherwise a proxy wraps the remote binder.
                IInterface localService = binder.queryLocalInterface("net.dallevan.mrpstore.IUserService");
                userService = localService != null && localService instanceof ShellService
                        ? (ShellService) localService
                        : new ShellService.ShellServiceStub.ShellServiceProxy(binder);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            showToast("Shizuku服务连接断开");
            // With userService cleared, executeCommand has no service to call until the next
            // connection.
            userService = null;
        }
    };

    public ShizukuTerminalActivity() {
        Shizuku.UserServiceArgs request = new Shizuku.UserServiceArgs(
                new ComponentName("net.dallevan.mrpstore", ShellServiceImpl.class.getName()));
        request.daemon(false);
        request.processNameSuffix("adb_service");
        request.debuggable(false);
        request.version(239);
        serviceArgs = request;
        // Only reports the outcome with a toast and ignores the request code; no other step
        // follows a grant.
        this.permissionListener = new Shizuku.OnRequestPermissionResultListener() {
            @Override
            public final void onRequestPermissionResult(int requestCode, int result) {
                if (result == PackageManager.PERMISSION_GRANTED)
                    showToast("Shizuku授权成功");
                else {
                    showToast("Shizuku授权失败");
                }
            }
        };
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shizuku_terminal);
        Toolbar toolbar = findViewById(R.id.shizuku_terminal_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        judgePermissionButton = findViewById(R.id.judge_permission);
        requestPermissionButton = findViewById(R.id.request_permission);
        connectShizukuButton = findViewById(R.id.connect_shizuku);
        executeCommandButton = findViewById(R.id.execute_command);
        commandInput = findViewById(R.id.input_command);
        resultView = findViewById(R.id.execute_result);
        // The two listener classes serve four buttons and tell them apart by action code: 0 for
        // judge and request permission, 1 for connect and execute.
        judgePermissionButton.setOnClickListener(new JudgeConnectClickListener(this, FIRST_ACTION));
        requestPermissionButton.setOnClickListener(new RequestExecuteClickListener(this, FIRST_ACTION));
        connectShizukuButton.setOnClickListener(new JudgeConnectClickListener(this, 1));
        executeCommandButton.setOnClickListener(new RequestExecuteClickListener(this, 1));
        // The three listeners added here are the ones removed in onDestroy. The binder-received
        // one is sticky: it also fires when Shizuku's binder arrived before this screen.
        Shizuku.addRequestPermissionResultListener(permissionListener);
        Shizuku.addBinderReceivedListenerSticky(binderReceivedListener);
        Shizuku.addBinderDeadListener(binderDeadListener);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The listeners are always removed, so a destroyed screen gets no more callbacks. The
        // service is unbound only when started is set and the permission is granted.
        Shizuku.removeRequestPermissionResultListener(permissionListener);
        Shizuku.removeBinderReceivedListener(binderReceivedListener);
        Shizuku.removeBinderDeadListener(binderDeadListener);
        if (this.started) {
            int permission = Shizuku.checkSelfPermission();
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // Passing true as the last argument asks Shizuku to remove the service itself, not
                // only this connection.
                Shizuku.unbindUserService(serviceArgs, shizukuConnection, true);
            }
        }
    }
    /*-------------------------------------------option menu----------------------------------------------------*/
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Ids 0 and 1 match the items added in onCreateOptionsMenu; home is the up arrow enabled
        // in onCreate.
        switch (item.getItemId()) {
            case 0:
                // Checked again here because creating the shortcut needs Nougat, just as the menu
                // only adds this item there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Bitmap iconBitmap = EBookActivity.drawableToBitmap(this, R.drawable.ic_terminal);
                    // Falls back to the universal app icon when the terminal drawable cannot be
                    // turned into a bitmap.
                    if (iconBitmap == null)
                        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mrp_universal_icon);
                    LauncherShortCutsActivity.createShortcutForClass(this, "shell终端", iconBitmap, ShizukuTerminalActivity.class);
                } else {
                    showToast("Android 7.0及以上系统才支持设置桌面快捷方式");
                }
                break;
            case 1:
                TextView aboutText = new TextView(this);
                aboutText.setText(Html.fromHtml("使用Shizuku执行shell命令<br/><a href=\"https://github.com/example-dev/AdbShellUtils\">https://github.com/example-dev/AdbShellUtils</a>"));
                aboutText.setMovementMethod(LinkMovementMethod.getInstance());
                // setPadding takes raw pixels, not dp, so the spacing varies with screen density.
                aboutText.setPadding(40, 20, 40, 20);
                AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
                adBuilder.setTitle("关于");
                adBuilder.setView(aboutText);
                adBuilder.setPositiveButton("确定", null);
                adBuilder.show();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every id, including ones no case handles.
        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Item 0 is added only from Nougat on, which matches the check in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            menu.add(Menu.NONE, 0, Menu.NONE, "添加到桌面");
        }
        menu.add(Menu.NONE, 1, Menu.NONE, "关于");
        return true;
    }

    /**
     * Sends a command to the shell service, as one string when it has no double-quoted part and
     * otherwise as an argument array. The array pattern takes either a quoted run, stored without
     * its quotes, or a run of non-space characters. For example, echo "a b" c gives [echo, a b,
     * c], and echo x"y z" gives [echo, x"y, z"] because the quote is attached to a word. Binder
     * failures surface as RemoteException.
     */
    public final String executeCommand(String cmd) throws RemoteException {
        // Any quoted pair switches to the array path, even an empty one; "" becomes an empty
        // argument, and a single unpaired quote keeps the plain string path.
        boolean containsQuotedContent = Pattern.compile("\"([^\"]*)\"").matcher(cmd).find();
        if (containsQuotedContent) {
            ArrayList<String> matches = new ArrayList<>();
            Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
            Matcher matcher = pattern.matcher(cmd);
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    matches.add(matcher.group(1));
                } else {
                    matches.add(matcher.group(2));
                }
            }
            // Each element goes to the service as a separate argument, so spaces inside quotes are
            // not split.
            return this.userService.execCommandArray(matches.toArray(new String[0]));
        } else {
            // The raw text is passed unchanged, and splitting is left to the service.
            return this.userService.execCommand(cmd);
        }
    }
}
