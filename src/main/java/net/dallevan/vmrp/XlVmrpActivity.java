/*
 * Runs mrp apps inside a WebView page that a LocalServer serves, and bridges Android input to that
 * page by turning hardware keys and on-screen keypad presses into javascript keyboard calls.
 * onCreate finds the mrp path in the "MRP" extra, the VIEW intent's file or its URI text, copies
 * any local file into the mythroad folder and starts the server on a background thread. It also
 * builds a floating button whose popup menu switches keypads, imports files, takes screenshots and
 * picks resolutions. prefs, webView, keyPadLayout and exitGuard are assigned at the start of
 * onCreate, and the key handlers and finish rely on them. Closing from the options dialog is done
 * through a local broadcast that LocalActionReceiver turns into finish.
 */
package net.dallevan.vmrp;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.smtt.sdk.WebView;
import com.xl.view.KeyPadLayout;
import com.xl.view.xml_WebView2;

import app.http2.DoubleBackExitHandler;
import app.http2.PrefIntArrays;
import app.http2.SignatureCheckActivity;
import config.FloatConfig;
import display.WindowHelper;
import app.emulator.EmulatorLauncher;
import floating.FloatWindow;
import floatview.FloatingRemoveListener;
import floatview.FloatingView;
import frame.ActivityFrame;
import com.alibaba.fastjson.JSON;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import keypad.KeyPadListener;
import app.main.MrpUtils;
import mrp.MrpFileUtils;
import mrp.MrpReader;
import pattern.SidePattern;
import app.server.LocalServer;
import app.files.FileUtils;
import tools.FloatingCallbacks;
import tools.SideAnimator;
import tools.ViewInitializer;
import app.webview.LogViewInitializer;
import app.webview.ResolutionChoiceListener;
import app.webview.ScreenshotSaveListener;
import app.webview.ScreenshotUploadListener;
import app.webview.ServerStartTask;
import app.webview.StatusBarColorPoller;
import app.webview.UrlInterceptClient;
import app.webview.ViewLocationReporter;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import kotlin.Pair;

import net.dallevan.MrpEdit.MrpUnpackFragment;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;

public class XlVmrpActivity extends SignatureCheckActivity {

    /**
     * Resolved once, when the class loads, through the application context. Both import paths put
     * their copies under its fs/mythroad subfolder.
     */
    public static final File vmrpLocalDir = MyApplication.context.getExternalFilesDir("xlVmrpLocal");
    /**
     * Screen sizes that get the phone-style layout when FileUtils.getScreenSize returns one of
     * them. Back then acts as the right soft key, the window goes fullscreen, the on-screen keypad
     * is set to type 0, and the menu gains the show/hide and close items.
     */
    public String[] screenSizes = new String[]{"320x480","240x320"};
    public DoubleBackExitHandler exitGuard;
    public KeyPadLayout keyPadLayout;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Time of the last release of one of the special keys 12 to 15 on keypad type 1. It starts at
     * 0, so the first press of such a key always vibrates.
     */
    public long lastKeyTime = 0;
    /**
     * Toggled by popup item 4 and sent to the page as the text "true" or "false".
     */
    public boolean keymapShown = true;
    public xml_WebView2 webView;
    public LocalServer localServer;

    public LocalActionReceiver localActionReceiver;

    public String mainPageUrl;
    public String mrpPath = null;//其他应用传入的mrp路径
    /**
     * Set from the "SCR" extra, or from the "scr" query parameter when that contains an "x", for
     * example 240x320.
     */
    public String scrParam = null;

    public TextView logTextView = null;
    public ScrollView scrollView = null;


    /**
     * Sound is stopped through the page before the activity finishes. This needs webView, which
     * onCreate assigns.
     */
    @Override
    public final void finish() {
        webView.loadUrl("javascript:js_stopSoundAll()");//关闭音乐
        super.finish();
    }

    /**
     * When the preference is unset, the default comes from a resource boolean. This value decides
     * whether the screenshot item or the resolution item appears in the menu, and whether the
     * status bar colour is polled.
     */
    public final boolean isOnly240x320() {
        return prefs.getBoolean("xl_vmrp_only_240320", getResources().getBoolean(R.bool.default_vmrp_only_240320));
    }

    // 按键按下事件
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Soft-key mapping is used for every key except back on a screen that is not listed. On a
        // listed screen back is mapped too. Only back on an unlisted screen reaches the exit
        // branch. The page receives 17 for the left soft key and 18 for the right one.
        if(Arrays.asList(screenSizes).contains(FileUtils.getScreenSize(this)) || keyCode != KeyEvent.KEYCODE_BACK) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CALL:
                    showOptionsDialog(this);
                    return true;
                case KeyEvent.KEYCODE_SOFT_LEFT:
                case KeyEvent.KEYCODE_MENU:
                    //mini键盘-左软
                    webView.loadUrl("javascript:js_keyboard_down(17)");
                    return true;
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                case KeyEvent.KEYCODE_BACK:
                    //mini键盘-右软
                    webView.loadUrl("javascript:js_keyboard_down(18)");
                    return true;
            }
        } else {
            // With double-back exit turned off, one back press closes the emulator at once.
            if (!prefs.getBoolean("xl_vmrp_double_back_exit", getResources().getBoolean(R.bool.default_double_back_exit_mrp))) {
                finish();
                return true;
            }
            // The event is consumed when the guard returns true. Otherwise it is passed to the
            // superclass handler.
            if (exitGuard.handleBackPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 按键释放事件
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back on an unlisted screen sent no key-down to the page, so its key-up is swallowed too.
        // That keeps the page from seeing a lone release.
        if(!Arrays.asList(screenSizes).contains(FileUtils.getScreenSize(this)) && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU:
                webView.loadUrl("javascript:js_keyboard_up(17)");
                return true;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_BACK:
                webView.loadUrl("javascript:js_keyboard_up(18)");
                return true;
            // Consumed to match the key-down that opened the options dialog.
            case KeyEvent.KEYCODE_CALL:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Gives a 20 ms pulse. It is on unless the "xl_vmrp_shake_set" preference is false.
     */
    public final void vibrateOnTap() {
        if (prefs.getBoolean("xl_vmrp_shake_set", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(20);
        }
    }

    /**
     * Only the light-navigation-bar bit of the decor view's UI visibility is set or cleared, and
     * the other bits are kept. onCreate calls this only on API 26 and later.
     */
    public static void setLightNavigationBar(Activity activity, boolean lightNavigationBar) {
        int flag = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (lightNavigationBar) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flag &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * Options are handled by index 0 to 3, in the order of the options array. The caller can be
     * any activity: closing sends the "LocalActionVmrp" broadcast instead of finishing the caller,
     * so whichever XlVmrpActivity has registered its receiver closes.
     */
    public static void showOptionsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String[] options = {"导入文件", "添加到桌面", "声音设置", "关闭模拟器"};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // 导入文件
                        openMrpPicker(activity);
                        break;
                    case 1:
                        // 添加到桌面
                        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.vmrp_icon);
                        // The shortcut always targets XlVmrpActivity, whatever activity opened the
                        // dialog.
                        LauncherShortCutsActivity.createShortcutForClass(activity, "vmrp安卓版", icon, XlVmrpActivity.class);
                        break;
                    case 2:
                        // 声音设置
                        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                        activity.startActivity(Intent.createChooser(intent, "音量设置"));
                        break;
                    case 3:
                        // 关闭模拟器
                        LocalBroadcastManager.getInstance(activity).sendBroadcast((new Intent("LocalActionVmrp")));
                        break;
                }
            }
        };
        builder.setItems(options, listener);
        builder.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmrp_xl);
        // Emulator settings live in the "data" preferences file. The saved floating window
        // positions are checked for in the default shared preferences.
        prefs = MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE);
        webView = findViewById(R.id.xl_webview);
        keyPadLayout = findViewById(R.id.xl_keypad);
        // 初始化双击退出处理器
        exitGuard = new DoubleBackExitHandler(this);
        // The extras win. The intent's file and its URI text are tried below only while mrpPath is
        // still null.
        this.mrpPath = getIntent().getStringExtra("MRP");
        this.scrParam = getIntent().getStringExtra("SCR");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowHelper.enableEdgeToEdge(getWindow());
            // The default 0x181818 has no alpha byte, so the colour is rebuilt with alpha 255 to
            // make the bar opaque. 0x181818 becomes 0xFF181818, which isDarkColor rates at about
            // 0.094. The light-bar flag is then cleared, giving light icons on the dark bar.
            int bgColor = prefs.getInt("xl_vmrp_bg_color", 0x181818);
            int adjustedNavColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
            getWindow().setNavigationBarColor(adjustedNavColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setLightNavigationBar(this, !isDarkColor(adjustedNavColor));
            }
        }
        // 初始按键
        keyPadLayout.setKeyPad(prefs.getInt("xl_keyPadView_Type", 1));
        // This returns a path only for a VIEW intent whose URI resolves to a readable .mrp file.
        // Any exception is printed and mrpPath stays null, so the URI text parsing below still
        // runs.
        if (this.mrpPath == null) {
            try {
                mrpPath = getMrpPathFromIntent(XlVmrpActivity.this, getIntent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the log window is on, the branch below sets a different WebViewClient, and that
        // replaces this one.
        webView.setWebViewClient(new UrlInterceptClient(this));
        // 日志记录窗口
        if (prefs.getBoolean("WebViewLog", false)) {
            // A static weak reference, so the floating window can reach the activity without
            // keeping it alive. It is set again before the floating button is built.
            FloatWindow.activityRef = new WeakReference<>(this);
            FloatWindow.Builder logBuilder = new FloatWindow.Builder(this);
            // 添加自定义布局
            logBuilder.config.layoutId = R.layout.layout_float_log;
            logBuilder.config.invokeView = new LogViewInitializer(this);
            // 添加用户设置的位置
            if (PreferenceManager.getDefaultSharedPreferences(this).contains("WebViewLog_Location")) {
                // Falls back to {0, 0} if the stored array cannot be read.
                int[] pairs = PrefIntArrays.loadIntArray(this, "WebViewLog_Location", new int[]{0, 0});
                logBuilder.config.locationPair = new Pair<>(pairs[0], pairs[1]);
            }
            // 显示窗口
            logBuilder.config.callbacks = new ViewLocationReporter(this);
            logBuilder.show();
            // 将WebView的日志输出到悬浮窗
            ListenerHolder holder = new ListenerHolder(new ActivityConsoleListener(this));
            webView.setWebChromeClient(new ConsoleLogChromeClient(holder));
            webView.setWebViewClient(new ErrorLogWebViewClient(holder));
            // Remote debugging of page content is enabled only while the log window is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        // mrp文件路径
        if (mrpPath == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                // Everything up to and including the first "://" is dropped. A URI ending in
                // mrp/run?file=/sdcard/a.mrp&scr=240x320 leaves "mrp/run?file=..." here. That
                // gives mrpPath /sdcard/a.mrp and scrParam 240x320.
                String fullData = data.toString();
                MrpUtils.logDebug("XlVmrpActivity","fullData:"+fullData);
                String withoutScheme = fullData.substring(fullData.indexOf("://") + 3);
                if (withoutScheme.startsWith("mrp/run")) {
                    String filePath = data.getQueryParameter("file");
                    if (filePath != null && !filePath.isEmpty() &&
                            filePath.toLowerCase().endsWith(".mrp")) {
                        mrpPath = filePath;
                    } else showToast("参数无效");
                    // This local shadows the field, so the field is written through this.scrParam.
                    String scrParam = data.getQueryParameter("scr");
                    if (scrParam != null && scrParam.contains("x")) {
                        this.scrParam = scrParam;
                    }
                } else if (withoutScheme.startsWith("http")) {
                    // 纠正被破坏的http协议
                    if (withoutScheme.startsWith("http//")) {
                        withoutScheme = withoutScheme.replace("http//", "http://");
                    } else if (withoutScheme.startsWith("https//")) {
                        withoutScheme = withoutScheme.replace("https//", "https://");
                    }
                    // 验证扩展名是否为.mrp
                    if (FileUtils.getExtension(withoutScheme).toLowerCase().equals(".mrp")) {
                        mrpPath = withoutScheme;
                    } else {
                        showToast("参数无效");
                    }
                }else if (withoutScheme.startsWith("file")) {
                    // 纠正被破坏的file协议
                    if (withoutScheme.startsWith("file//")) {
                        withoutScheme = withoutScheme.replace("file//", "file://");
                    }
                    // 提取文件路径
                    String filePath = withoutScheme.substring(withoutScheme.indexOf("://") + 3);
                    // 验证扩展名是否为.mrp
                    if (FileUtils.getExtension(filePath).toLowerCase().equals(".mrp")) {
                        File file = new File(filePath);
                        if (file.exists() && file.isFile() && file.canRead()) {
                            mrpPath = filePath;
                        } else {
                            showToast("文件不存在或不可读");
                        }
                    } else {
                        showToast("参数无效");
                    }
                } else {
                    showToast("参数无效");
                }
            }
        }
        // The server is kept in a field so onActivityResult can replace it and onDestroy can stop
        // it. ServerStartTask gets both this activity and the server, and runs on its own thread.
        localServer = new LocalServer();
        new Thread(new ServerStartTask(this, localServer)).start();
        // 设置按键监听
        keyPadLayout.setOnPadListener(new KeyPadListener() {
            @Override
            public void onPadDown(int keyType) {
                // The keypad's key type goes to the page unchanged as the key code.
                webView.loadUrl("javascript:js_keyboard_down(" + keyType + ")");
                // 判断在键盘类型1下是否按下了 12~15 号键
                boolean isSpecialKey = keyPadLayout.getKeyPad() == 1 && (keyType == 12 || keyType == 13 || keyType == 14 ||  keyType == 15);
                // 如果不是特殊键，或者距上次松开超过200毫秒，则震动
                if (!isSpecialKey || Math.abs(System.currentTimeMillis() - lastKeyTime) > 200) {
                    vibrateOnTap();
                }
            }

            @Override
            public void onPadUp(int keyType) {
                webView.loadUrl("javascript:js_keyboard_up(" + keyType + ")");
                // 更新松开时间
                boolean isSpecialKey = keyPadLayout.getKeyPad() == 1 && (keyType == 12 || keyType == 13 || keyType == 14 ||  keyType == 15);
                // Only releases of the special keys update the timer used by onPadDown.
                if(isSpecialKey)lastKeyTime = System.currentTimeMillis();
            }
        });
        // 复制MRP文件到本地目录
        if(mrpPath!=null && !mrpPath.isEmpty() && !mrpPath.startsWith("http")){
            File desDir = new File(
                    vmrpLocalDir,
                    "fs" + File.separator + "mythroad"
            );

            FileUtils.copyFile(
                    mrpPath,
                    desDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mrp"
            );
        }
        // Listed screens get a fullscreen window. Otherwise, if the status bar preference is on
        // and only 240x320 is allowed, a poller colours the status bar view after one second.
        if(Arrays.asList(screenSizes).contains(FileUtils.getScreenSize(this))){
            //隐藏状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else {
            if(prefs.getBoolean("xl_vmrp_status_bar", true) && isOnly240x320()) {
                TextView statusBar = findViewById(R.id.xl_status_bar_color);
                // 1秒后更新状态栏颜色
                statusBar.postDelayed(new StatusBarColorPoller(this, statusBar), 1000);
            }
        }
        // This only warns, and the emulator still starts.
        if(!EmulatorLauncher.isWebViewModern(this)){
            showToast("当前设备不支持WebAssembly，请更新系统WebView");
        }
        //悬浮窗
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 显示悬浮按钮
            FloatWindow.activityRef = new WeakReference<>(this);
            FloatWindow.Builder floatBuilder = new FloatWindow.Builder(this);
            // Runs when the floating layout is inflated. It wires a click that opens the popup
            // menu and a long click that hides the button.
            ViewInitializer floatInitializer = new ViewInitializer() {
                @Override
                public void onViewCreated(View view) {
                    View floatbutton = view.findViewById(R.id.switch_keyboard_button);
                    // 设置点击事件监听器
                    floatbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // 创建 PopupMenu 并将悬浮按钮作为锚点
                            PopupMenu popupMenu = new PopupMenu(XlVmrpActivity.this, view);
                            // 添加菜单项
                            popupMenu.getMenu().add(0, 1, 0, "切换键盘");
                            // The menu is rebuilt on every click, so its items follow the current
                            // preferences and keymapShown. Items 1 to 3 are always shown. Item 6
                            // needs API 21 and 240x320-only mode, item 7 needs that mode off, and
                            // items 4 and 5 appear only on listed screens.
                            popupMenu.getMenu().add(0, 2, 0, "导入文件");
                            popupMenu.getMenu().add(0, 3, 0, "添加到桌面");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (isOnly240x320()) {
                                    popupMenu.getMenu().add(0, 6, 0, "截屏");
                                }
                            }
                            if (!isOnly240x320()) {
                                popupMenu.getMenu().add(0, 7, 0, "设置分辨率");
                            }
                            if (Arrays.asList(screenSizes).contains(FileUtils.getScreenSize(XlVmrpActivity.this))) {
                                popupMenu.getMenu().add(0, 4, 0, keymapShown?"隐藏菜单":"显示菜单");
                                popupMenu.getMenu().add(0, 5, 0, "关闭");
                            }

                            // 设置点击事件监听器
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 1:
                                            // 切换键盘逻辑
                                            ViewGroup container = keyPadLayout;
                                            int childCount = container.getChildCount();
                                            int currentIndex = 0;
                                            for (int i = 0; i < childCount; i++) {
                                                if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                                                    currentIndex = i;
                                                    container.getChildAt(i).setVisibility(View.GONE);
                                                    break;
                                                }
                                            }
                                            int nextIndex = (currentIndex + 1) % childCount;
                                            container.getChildAt(nextIndex).setVisibility(View.VISIBLE);
                                            // Saves what getKeyPad reports after the switch, so
                                            // onCreate restores that keypad next time.
                                            prefsEditor = prefs.edit();
                                            prefsEditor.putInt("xl_keyPadView_Type", keyPadLayout.getKeyPad());
                                            prefsEditor.apply();
                                            break;
                                        case 2:
                                            // 导入文件逻辑
                                            openMrpPicker(XlVmrpActivity.this);
                                            break;
                                        case 3:
                                            // 添加到桌面
                                            Bitmap icon = BitmapFactory.decodeResource(XlVmrpActivity.this.getResources(), R.drawable.vmrp_icon);
                                            LauncherShortCutsActivity.createShortcutForClass(XlVmrpActivity.this, "vmrp安卓版", icon, XlVmrpActivity.class);
                                            break;
                                        case 4:
                                            // Flips the flag, and the page receives it as a quoted
                                            // string.
                                            if(keymapShown)keymapShown=false;
                                            else keymapShown=true;
                                            webView.loadUrl("javascript:js_isShowKeymapMini(\""+keymapShown+"\")");
                                            break;
                                        case 5:
                                            finish();
                                            break;
                                        case 6:
                                            // 截屏逻辑
                                            // 按 3:4 的比例截取 WebView
                                            int width = webView.getWidth();
                                            // The target is 3:4 portrait based on the view width.
                                            // A width of 720 gives a height of 960.
                                            int height = (int) ((double) width * 4 / 3);
                                            MrpUtils.logDebug("WebViewScreenshotUtil", "captureWebViewWith3To4Ratio: width=" + width + ", height=" + height);

                                            // 检查 WebView 内容高度是否足够，确保提取区域的准确性
                                            int contentHeight = webView.getContentHeight();
                                            int webViewHeight = webView.getHeight();
                                            Bitmap bitmap;

                                            // A single draw happens when the view is already tall
                                            // enough or the content is shorter than the target.
                                            // The bitmap height is the smaller of the view height
                                            // and the target, so at 720 wide a 1200-high view
                                            // gives 720x960. The else branch scrolls and stitches.
                                            if (height <= webViewHeight || contentHeight < height) {
                                                // 如果 WebView 高度足够或者内容高度不足，则直接绘制可见区域
                                                bitmap = Bitmap.createBitmap(width, webViewHeight < height ? webViewHeight : height, Bitmap.Config.ARGB_8888);
                                                webView.draw(new Canvas(bitmap));
                                            } else {
                                                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(bitmap);
                                                int originalScrollY = webView.getScrollY();
                                                try {
                                                    int visibleHeight = webView.getHeight();
                                                    int contentTotalHeight = webView.getContentHeight();
                                                    // Worked case with a target of 960, content of 960
                                                    // or more and a view of 800. totalHeight is 960 and
                                                    // scrollTimes is ceil(960/800) = 2. The first pass
                                                    // draws at 0. The second would start at 800, but is
                                                    // pulled back to 960-800 = 160 so it does not run
                                                    // past the end, and it draws over the overlap from
                                                    // 160 down.
                                                    int totalHeight = height > contentTotalHeight ? contentTotalHeight : height;
                                                    int scrollTimes = (int) Math.ceil((double) totalHeight / visibleHeight);

                                                    for (int i = 0; i < scrollTimes; i++) {
                                                        int scrollY = i * visibleHeight;
                                                        if (scrollY + visibleHeight > totalHeight) {
                                                            scrollY = totalHeight - visibleHeight;
                                                        }
                                                        webView.scrollTo(0, scrollY);
                                                        // Waits 200 ms after each scroll before drawing.
                                                        Thread.sleep(200);

                                                        Bitmap part = Bitmap.createBitmap(width, visibleHeight, Bitmap.Config.ARGB_8888);
                                                        Canvas partCanvas = new Canvas(part);
                                                        webView.draw(partCanvas);

                                                        // Only the last slice is cropped, and only when less
                                                        // than a full view height is left below scrollY.
                                                        if (i == scrollTimes - 1 && totalHeight - scrollY < visibleHeight) {
                                                            Bitmap lastPart = Bitmap.createBitmap(part, 0, 0, width, totalHeight - scrollY);
                                                            canvas.drawBitmap(lastPart, 0, scrollY, null);
                                                            lastPart.recycle();
                                                        } else {
                                                            canvas.drawBitmap(part, 0, scrollY, null);
                                                        }
                                                        part.recycle();

                                                        // Stops once the slice just drawn reaches
                                                        // totalHeight.
                                                        if (scrollY + visibleHeight >= totalHeight) {
                                                            break;
                                                        }
                                                    }
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // 恢复原始的滚动位置
                                                    webView.scrollTo(0, originalScrollY);
                                                }
                                            }

                                            // 获取mrp文件名用于截图前缀
                                            String mrpPrefix = "";
                                            int appId = -1;
                                            if (mrpPath != null && !mrpPath.startsWith("http")) {
                                                try {
                                                    MrpFileUtils.MrpConfig mrpConfig = new MrpReader(mrpPath).load();
                                                    mrpPrefix = mrpConfig.displayName + "_";
                                                    appId  = mrpConfig.appId;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // 自定义布局
                                            AlertDialog.Builder builder = new AlertDialog.Builder(XlVmrpActivity.this);
                                            ImageView imageView = new ImageView(XlVmrpActivity.this);
                                            imageView.setImageBitmap(bitmap);
                                            builder.setTitle("截图");
                                            builder.setView(imageView);
                                            builder.setPositiveButton("保存", new ScreenshotSaveListener(XlVmrpActivity.this, mrpPrefix, bitmap));
                                            builder.setNegativeButton("取消", null);
                                            // 仅当截图为 3:4 比例时允许上传
                                            if (appId != -1 && (bitmap != null && Math.abs(bitmap.getWidth() * 4 - bitmap.getHeight() * 3) <= 2)) {
                                                builder.setNeutralButton("上传", new ScreenshotUploadListener(XlVmrpActivity.this, bitmap, appId));
                                            }
                                            builder.show();
                                            break;
                                        case 7:
                                            String[] screenResolutionOptions;
                                            // These two built-in choices are replaced when the
                                            // update JSON has a "vmrpScr" string.
                                            // "240x320,320x480,480x640" becomes three choices. The
                                            // same array goes to the listener so a tapped index
                                            // maps back to its text.
                                            screenResolutionOptions = new String[]{"240x320", "320x480"};
                                            String json = EmulatorLauncher.readUpdateJson(XlVmrpActivity.this);
                                            if(json!=null && FileUtils.isValidJson(json)){
                                                String vmrpScr = JSON.parseObject(json).getString("vmrpScr");
                                                if(vmrpScr!=null)
                                                    screenResolutionOptions =  vmrpScr.split(",");
                                            }
                                            AlertDialog.Builder rebuilder = new AlertDialog.Builder(XlVmrpActivity.this);
                                            rebuilder.setTitle("选择屏幕分辨率");
                                            rebuilder.setItems(screenResolutionOptions, new ResolutionChoiceListener(XlVmrpActivity.this, screenResolutionOptions));
                                            rebuilder.show();
                                            break;
                                        default:
                                            break;
                                    }
                                    return true;
                                }
                            });
                            // 显示菜单
                            popupMenu.show();
                        }
                    });
                    floatbutton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // 移除当前页面上的悬浮窗
                            Activity activity = XlVmrpActivity.this;
                            Animator animator = null;
                            if (activity == null) {
                                Reference<?> activityRef = FloatWindow.activityRef;
                                if (activityRef != null) {
                                    activity = (Activity) activityRef.get();
                                } else {
                                    activity = null;
                                }
                            }
                            ActivityFrame activityFrame;
                            if (activity != null) {
                                activityFrame = new ActivityFrame(activity);
                            } else {
                                activityFrame = null;
                            }
                            if (activityFrame != null) {
                                View parentFrame = activityFrame.parentFrame;
                                ComponentName componentName = activityFrame.activity.getComponentName();
                                // The floating view is tagged with the activity's class name, so
                                // this finds the button that belongs to this activity.
                                FloatingView floatingView = (FloatingView) parentFrame.findViewWithTag(componentName.getClassName());
                                if (floatingView != null) {
                                    FloatConfig config = floatingView.config;
                                    // Nothing is done while an animation is running or when the
                                    // view has no parent.
                                    if (!config.isAnimating) {
                                        ViewGroup parentView = floatingView.parentView;
                                        if (parentView != null) {
                                            SideAnimator floatAnimator = config.floatAnimator;
                                            SidePattern sidePattern = config.sidePattern;
                                            if (floatAnimator != null) {
                                                animator = floatAnimator.createExitAnimator(floatingView, parentView, sidePattern);
                                            }
                                            // Without an exit animator the view is removed at
                                            // once. With one, FloatingRemoveListener is attached
                                            // to the animation and receives the view.
                                            if (animator == null) {
                                                ViewGroup parent = floatingView.parentView;
                                                if (parent != null) {
                                                    parent.removeView(floatingView);
                                                }
                                            } else {
                                                animator.addListener(new FloatingRemoveListener(floatingView));
                                                animator.start();
                                            }
                                        }
                                    }
                                }
                            }
                            // The toast shows even when no floating view was found.
                            Toast.makeText(XlVmrpActivity.this, "已隐藏", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                }
            };
            // 添加自定义布局
            floatBuilder.config.layoutId = R.layout.layout_float_window;
            floatBuilder.config.invokeView = floatInitializer;
            // A saved position is used when there is one. Otherwise the button sits centred
            // vertically at the right edge with no offset.
            if (PreferenceManager.getDefaultSharedPreferences(this).contains("xl_keyPadViewSwitch_Location")) {
                int[] pairs = PrefIntArrays.loadIntArray(this, "xl_keyPadViewSwitch_Location", new int[]{0, 0});
                floatBuilder.config.locationPair = new Pair<>(pairs[0], pairs[1]);
            } else {
                floatBuilder.config.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                floatBuilder.config.offsetPair = new Pair<>(0,0);
            }

            floatBuilder.config.callbacks = new FloatingCallbacks() {
                @Override
                public void reportLocation(final View view) {
                    // 记录悬浮按钮的位置
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int[] xyPair = new int[]{location[0], location[1]};
                    // 减去可见区域的顶部偏移
                    Rect frame = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    // The screen y is made relative to the visible frame top. A view at y=500
                    // under a frame whose top is 72 is stored as 428.
                    xyPair[1] -= frame.top;
                    // 存储至 SharedPreferences
                    PrefIntArrays.saveIntArray(XlVmrpActivity.this, "xl_keyPadViewSwitch_Location", xyPair);
                }

                // The other callbacks are required by the interface and are left empty.
                @Override
                public void onShow() {
                }

                @Override
                public void onHide() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void dismiss() {
                }

                @Override
                public void onDestroy() {
                }
            };
            floatBuilder.show();
        }
        // 按键
        if(!prefs.getBoolean("xl_vmrp_show_keyboard", true))keyPadLayout.setKeyPad(0);
        String screenSize = FileUtils.getScreenSize(this);
        if(Arrays.asList(screenSizes).contains(screenSize))keyPadLayout.setKeyPad(0);
        // 注册本地广播
        localActionReceiver = new LocalActionReceiver();
        IntentFilter receiverIntentFilter = new IntentFilter();
        receiverIntentFilter.addAction("LocalActionVmrp");
        LocalBroadcastManager.getInstance(this).registerReceiver(localActionReceiver, receiverIntentFilter);
        // 添加窗口变换监听
        KeyboardVisibilityEventListener listener = new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
            }
        };
        // 窗口不会随软键盘调整大小时抛出异常; 监听根布局的布局变化, 页面销毁时移除
        KeyboardVisibilityEvent.setEventListener(this, listener);

    }

    // 选择文件
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one openMrpPicker uses.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // 获取uri的真实路径
            File f = FileUtils.getFileFromUri(this, uri);
            // A null file is let in here only so the inner branch can show the failure message. A
            // non-mrp name gets a different message.
            if (f == null || f.getName().toLowerCase().endsWith(".mrp")) {
                if (f != null) {
                    File desDir = new File(
                            vmrpLocalDir,
                            "fs" + File.separator + "mythroad"
                    );

                    // 创建路径并复制文件
                    FileUtils.copyFile(
                            f.getAbsolutePath(),
                            desDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mrp"
                        );
                    // After the copy, the running server is stopped and a fresh one is started on
                    // a new thread.
                    localServer.stop();
                    localServer = new LocalServer();
                    new Thread(new ServerStartTask(this, localServer)).start();
                } else showToast("文件获取失败");
            } else showToast("请选择mrp文件");
        }
    }

    public static void openMrpPicker(Activity activity) {
        // Permission is checked only on API 23 exactly. Every other level launches the picker
        // directly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !MainActivity.hasStoragePermission(activity)) {
            Toast.makeText(activity, "请授予文件权限", Toast.LENGTH_LONG).show();
        } else {
            // The result goes to the onActivityResult of the activity passed in, which may not be
            // this class.
            activity.startActivityForResult(MrpUnpackFragment.createFilePickerIntent(), 100);
        }
    }

    // 本地广播接收处理
    public final class LocalActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            // The receiver is registered for "LocalActionVmrp" only, so the action it receives
            // matches the first case.
            String receivedAction = receivedIntent.getAction();
            switch (receivedAction) {
                case "LocalActionVmrp":
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Releases the WebView, stops the server and unregisters the receiver. Each step is
        // guarded by the null checks shown.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        if (localServer != null) {
            localServer.stop();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localActionReceiver);
    }

    /**
     * The "MRP" and "SCR" extras are what onCreate reads first, ahead of any URI parsing.
     */
    public static void startWithMrp(Context context, File file, String scrParam) {
        Intent intent = new Intent(context, XlVmrpActivity.class);
        intent.putExtra("MRP", file.getPath());
        intent.putExtra("SCR", scrParam);
        context.startActivity(intent);
    }

    /**
     * Returns the absolute path only for a VIEW intent whose URI resolves to an existing, readable
     * regular file named with ".mrp". This suffix check is case-sensitive, unlike the URI parsing
     * in onCreate. Every other case returns null.
     */
    public static String getMrpPathFromIntent(Context context, Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        File file = FileUtils.getFileFromUri(context, uri);
        if (file != null && file.exists() && file.isFile() && file.canRead() && file.getName().endsWith(".mrp")) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Alpha is ignored and the red, green and blue bytes are weighted 0.299, 0.587 and 0.114, then
     * scaled to 0 to 1. 0x181818 gives about 0.094, which counts as dark, and white gives 1.0,
     * which does not. Below 0.5 counts as dark.
     */
    public static boolean isDarkColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float luminance = 0.299f * r + 0.587f * g + 0.114f * b;
        luminance /= 255;
        return luminance < 0.5f;
    }

}
