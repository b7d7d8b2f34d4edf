/*
 * Presents a grid of tools and routes taps on them to other screens, dialogs or links. onCreate
 * builds toolItems in a fixed order. Some entries are added only when the WebView is modern
 * enough, when the stored update JSON lists online tools, or when the shell mode preference is
 * set. The list then goes to a ToolItemAdapter, with this activity registered as its
 * PositionListener. onPosition finds the action by an item's display name, and request codes 257,
 * 2024 and 2025 carry the file picker and storage permission paths on into onActivityResult and
 * onRequestPermissionsResult.
 */
package net.dallevan.mrpstore.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.http2.MtPlusLauncher;
import app.http2.PositionListener;
import app.http2.SignatureCheckActivity;
import app.emulator.EmulatorLauncher;
import app.main.MrpUtils;

import java.util.ArrayList;

import toolitem.ToolItem;
import toolitem.ToolItemAdapter;

import net.dallevan.EBook.EBookActivity;
import net.dallevan.MrpEdit.MrpEditActivity;
import net.dallevan.MrpEdit.MrpUnpackFragment;
import net.dallevan.mrpView.MrpViewActivity;
import net.dallevan.mrpstore.Activity.BaseResourceActivity;
import net.dallevan.mrpstore.Activity.GiftActivity;
import net.dallevan.mrpstore.Activity.LocalMrpActivity;
import net.dallevan.mrpstore.Activity.MoreSettingsActivity;
import net.dallevan.mrpstore.Activity.SimulatorDownloadActivity;
import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;
import net.dallevan.mrpstore.toolbox.tools.share.ShareFileActivity;
import net.dallevan.mrpstore.toolbox.tools.shizuku.ShizukuTerminalActivity;
import net.dallevan.mrpstore.toolbox.tools.vxp.VxpSignActivity;
import net.dallevan.vmrp.XlVmrpActivity;
import net.dallevan.web.WebBrowserActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

// ToolBoxActivity - 工具箱Activity
public class ToolBoxActivity extends SignatureCheckActivity implements PositionListener {
    // 实例变量


    public SharedPreferences prefs;

    /**
     * The position given to onPosition is used as an index into this list, so its order is the
     * order of the grid.
     */
    public ArrayList<ToolItem> toolItems = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置内容视图

        setContentView(R.layout.activity_tool_box);
        // 设置支持ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar_toolbox);
        // Makes the layout toolbar the action bar, so the up arrow enabled below arrives as
        // android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);

        // 显示返回按钮
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Opens the private "data" preference file through the application context. Only
        // tools_shell_mode is read from it here.
        prefs = MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE);

        // 添加工具项目
        toolItems.add(new ToolItem("Mrp编辑", R.drawable.ic_toolkit));
        toolItems.add(new ToolItem("电子书制作", R.drawable.ic_book));

        // 支持时添加vmrp工具
        boolean isWebViewModern = EmulatorLauncher.isWebViewModern(this);
        // vmrp is offered only when EmulatorLauncher reports a modern WebView, so its case in
        // onPosition is reachable only then.
        if (isWebViewModern) {
            toolItems.add(new ToolItem("vmrp安卓版", R.drawable.vmrp_icon));
        }

        toolItems.add(new ToolItem("QQ保存的文件", R.drawable.ic_folder_download_shortcut));
        toolItems.add(new ToolItem("Mrp基础资源", R.drawable.ic_box));
        toolItems.add(new ToolItem("模拟器下载", R.drawable.ic_download_one));
        toolItems.add(new ToolItem("本地软件", R.drawable.ic_mrpoid));
        toolItems.add(new ToolItem("共享大师", R.drawable.ic_share_file));
        toolItems.add(new ToolItem("MRE签名", R.drawable.ic_mre));

        // 添加在线工具
        String updateJson = EmulatorLauncher.readUpdateJson(this);
        // The update JSON may be absent, and then no online tools are added. Each entry of its
        // online_tool array becomes an item with name, icon and link, and the default branch of
        // onPosition opens that link. An online tool named like a built-in entry would run the
        // built-in case instead.
        if (updateJson != null) {
            JSONObject update = JSON.parseObject(updateJson);
            JSONArray array = update.getJSONArray("online_tool");
            // A missing online_tool key gives null and skips the loop.
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject tool = array.getJSONObject(i);
                    String name = tool.getString("name");
                    String icon = tool.getString("icon");
                    String link = tool.getString("link");
                    toolItems.add(new ToolItem(name, icon, link));
                }
            }
        }

        toolItems.add(new ToolItem("打开Mrp", R.drawable.ic_handheld));
        toolItems.add(new ToolItem("打开Mythroad", R.drawable.ic_folder));
        toolItems.add(new ToolItem("拨号键盘指令", R.drawable.ic_phone_telephone));
        toolItems.add(new ToolItem("复制到SD卡", R.drawable.ic_sd_micro_sd));
        toolItems.add(new ToolItem("APK.1安装", R.drawable.ic_android));

        // The shell terminal entry appears only when tools_shell_mode is true, and the flag
        // defaults to false.
        if (prefs.getBoolean("tools_shell_mode",false))
            toolItems.add(new ToolItem("shell终端", R.drawable.ic_terminal));
        toolItems.add(new ToolItem("打赏支持", R.drawable.ic_gift));

        // 获取RecyclerView并设置布局
        RecyclerView recyclerView = findViewById(R.id.recycler_view_toolbox);
        // Phones get 3 columns in portrait and 4 in any other orientation. Large screens get one
        // column per 360 pixels of width.
        int spanCount = 3;
        // 大屏随设备而变化，手机为3列
        // 横屏为4列
        if (!MainActivity.isLargeScreen(ToolBoxActivity.this)) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                spanCount = 4;
        } else {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // E.g. a width of 1600 pixels gives 1600 / 360 = 4.44, floored to 4 columns.
            spanCount = (int) Math.floor((double) metrics.widthPixels / (double) 360);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        ToolItemAdapter adapter = new ToolItemAdapter(toolItems);
        recyclerView.setAdapter(adapter);

        // 设置PositionListener
        adapter.positionListener = this;
    }

    // 工具图标的点击回调
    @Override
    public final void onPosition(int position) {
        // Dispatch is by display name, so renaming an entry in onCreate needs the matching case
        // label renamed too. Names with no case fall to the default link handling.
        switch (toolItems.get(position).name) {
            case "打开Mrp":
                // Only Android 6.0 (API 23) asks for storage permission first, using code 2025;
                // granting it reopens the picker from onRequestPermissionsResult. Other versions
                // go straight to the picker with code 257, whose result is handled in
                // onActivityResult.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !MainActivity.hasStoragePermission(ToolBoxActivity.this)) {
                    MainActivity.requestStoragePermission(ToolBoxActivity.this, 2025);
                } else {
                    startActivityForResult(MrpUnpackFragment.createFilePickerIntent(), 257);
                }
                break;
            case "电子书制作":
            {
                Intent intent = new Intent(ToolBoxActivity.this, EBookActivity.class);
                // 在新任务中启动
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case "复制到SD卡":
            {
                Intent intent = new Intent(ToolBoxActivity.this, net.dallevan.mrpstore.Activity.CopyToSDCardActivity.class);
                startActivity(intent);
                break;
            }
            case "拨号键盘指令":
            {
                Intent intent = new Intent(ToolBoxActivity.this, net.dallevan.mrpstore.Activity.ReceiverPermissionActivity.class);
                startActivity(intent);
                break;
            }
            // Tries three ways to show the Mythroad folder in order: MtPlusLauncher, then a
            // folder-view intent to an external file manager package, then a file explorer
            // activity named by explicit class. Each break leaves on success, and the Toast shows
            // only when all three throw.
            case "打开Mythroad":
            {
                try {
                    // 先取一次路径，失败时转入下一种打开方式
                    MrpUtils.getMythroadDir().getAbsolutePath();

                    MtPlusLauncher.launchMtPlus(ToolBoxActivity.this);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    MrpUtils.getMythroadDir().getAbsolutePath();

                    // startActivity throws ActivityNotFoundException when the target package is
                    // missing, which moves on to the next attempt.
                    Intent intent = new Intent("com.estrongs.android.pop.action.ACTION_VIEW_FOLDER");
                    intent.setPackage("com.estrongs.android.pop");
                    Uri uri = Uri.parse(MrpUtils.getMythroadDir().getAbsolutePath());
                    intent.setDataAndType(uri, "resource/folder");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String path = MrpUtils.getMythroadDir().getAbsolutePath();

                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setClassName("com.android.fileexplorer", "com.android.fileexplorer.activity.FileActivity");
                    Uri uri = Uri.parse(path);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(this, "未找到支持文件管理器", Toast.LENGTH_LONG).show();
                break;
            }
            case "QQ保存的文件":
            {
                Intent intent = new Intent(ToolBoxActivity.this, net.dallevan.QQfile.QQfileActivity.class);
                startActivity(intent);
                break;
            }
            case "Mrp基础资源":
            {
                Intent intent = new Intent(ToolBoxActivity.this, BaseResourceActivity.class);
                startActivity(intent);
                break;
            }
            case "MRE签名":
            {
                Intent intent = new Intent(ToolBoxActivity.this, VxpSignActivity.class);
                startActivity(intent);
                break;
            }
            case "vmrp安卓版":
            {
                // Launched in a new task, like the e-book and Mrp editor screens.
                Intent intent = new Intent(ToolBoxActivity.this, XlVmrpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case "模拟器下载":
            {
                Intent intent = new Intent(ToolBoxActivity.this, SimulatorDownloadActivity.class);
                startActivity(intent);
                break;
            }
            case "本地软件":
            {
                Intent intent = new Intent(ToolBoxActivity.this, LocalMrpActivity.class);
                startActivity(intent);
                break;
            }
            case "Mrp编辑":
            {
                // Without storage permission the request uses code 2024.
                // onRequestPermissionsResult and onActivityResult both open the editor once the
                // permission is present.
                if (MainActivity.hasStoragePermission(ToolBoxActivity.this)) {
                    Intent intent = new Intent(ToolBoxActivity.this, MrpEditActivity.class);
                    // 在新任务中启动
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    MainActivity.requestStoragePermission(ToolBoxActivity.this, 2024);
                }
                break;
            }
            case "APK.1安装":
            {
                TextView textView = new TextView(this);
                textView.setText(Html.fromHtml("QQ微信会将接收的安装包重命名为.apk.1，此工具可以兼容QQ微信接收的apk文件安装<br/><br/>此功能默认启用<br/><br/>来自 <a href=\"https://github.com/twiceyuan/WXAPK\">twiceyuan/WXAPK</a> (MIT协议)"));
                // LinkMovementMethod makes the anchor in the HTML text tappable inside the dialog.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                // These padding values are raw pixels, not dp.
                textView.setPadding(40, 20, 40, 20);
                new AlertDialog.Builder(ToolBoxActivity.this)
                        .setTitle("APK.1安装")
                        .setView(textView)
                        .setPositiveButton("确定", null)
                        .show();
                break;
            }
            case "共享大师":
            {
                Intent intent = new Intent(ToolBoxActivity.this, ShareFileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case "打赏支持":
            {
                Intent intent = new Intent(ToolBoxActivity.this, GiftActivity.class);
                startActivity(intent);
                break;
            }
            case "shell终端":
            {
                Intent intent = new Intent(ToolBoxActivity.this, ShizukuTerminalActivity.class);
                startActivity(intent);
                break;
            }
            default:
                // Reached by online tools from the update JSON and by any name without a case. A
                // null link does nothing. handleLink gets the first chance, and openUrl runs only
                // when it returns false.
                ToolItem toolItem = toolItems.get(position);
                String link = toolItem.link;
                if (link!=null&&!WebBrowserActivity.handleLink(this,link))
                    WebBrowserActivity.openUrl(this, link);
                break;
        }

    }

    // 处理选择文件及授权页面返回的结果
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success paths return before the end, and only failure paths set toast and reach
        // showToast. Unknown request codes return quietly.
        super.onActivityResult(requestCode, resultCode, data);
        //处理得到的文件参数
        String toast = "";
        switch (requestCode) {
            case 257:
                // A cancelled pick returns with no message.
                if (resultCode != RESULT_OK) {
                    return;
                }
                Uri uri = data.getData();
                String filepath = uri.toString();
                // The extension is checked from the last four characters of the URI string,
                // ignoring case. E.g. a URI ending in Game.MRP gives ".mrp" and opens
                // MrpViewActivity; anything else shows the choose-mrp prompt.
                filepath = filepath.substring(filepath.length() - 4);
                filepath = filepath.toLowerCase();

                if (!filepath.equals(".mrp")) {
                    toast = ("请选择mrp文件");
                    break;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, MrpViewActivity.class);
                intent.setData(uri);
                startActivity(intent);
                return;
            // Code 2024 is handled here as well as in onRequestPermissionsResult, and both ignore
            // the result code and recheck hasStoragePermission.
            case 2024:
                if (MainActivity.hasStoragePermission(ToolBoxActivity.this)) {
                    // Reuses the intent variable declared in case 257. All cases of a switch share
                    // one scope, and the variable is assigned here before use.
                    intent = new Intent(ToolBoxActivity.this, MrpEditActivity.class);
                    // 在新任务中启动
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                } else {
                    toast = ("请授予储存空间权限");
                }
                break;

            default:
                return;
        }
        // Shows the message set by whichever failure case broke out of the switch.
        showToast(toast);
    }

    // 处理权限请求结果
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are judged by hasStoragePermission, not by grantResults. Success
        // opens the target at once, and refusal falls through to one Toast.
        String toast = null;
        switch (requestCode) {
            case 2024:
                if (MainActivity.hasStoragePermission(ToolBoxActivity.this)) {
                    Intent intent = new Intent(ToolBoxActivity.this, MrpEditActivity.class);
                    // 在新任务中启动
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                } else {
                    toast = ("缺少必要权限");
                }
                break;
            // 打开文件
            case 2025:
                // Continues the Android 6.0 path of the "打开Mrp" tool, opening the file picker with
                // code 257 once storage access is present.
                if (MainActivity.hasStoragePermission(ToolBoxActivity.this)) {
                    startActivityForResult(MrpUnpackFragment.createFilePickerIntent(), 257);
                    return;
                } else {
                    toast = ("缺少必要权限");
                }
                break;
            default:
                return;
        }
        showToast(toast);
    }

    // Activity菜单

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // 添加菜单项
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            menu.add(0, 0, 0, "添加到桌面");
        // Item ids 0 and 1 are matched in onOptionsItemSelected. The shortcut item 0 is added only
        // on Android 7.0 (API 24) and later.
        menu.add(0, 1, 0, "设置");
        return true;
    }

    // 菜单项选择监听
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate just closes this screen.
                finish();
                return true;

            case 0: {
                // 添加到桌面功能
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Converts the toolkit drawable to a bitmap for the shortcut icon and decodes
                    // a bundled image instead when that returns null. The shortcut opens
                    // ToolBoxActivity under the title_activity_tools string.
                    Bitmap bitmap = EBookActivity.drawableToBitmap(this, R.drawable.ic_toolkit);
                    if (bitmap == null)
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mrp_universal_icon);
                    LauncherShortCutsActivity.createShortcutForClass(this, this.getResources().getString(R.string.title_activity_tools), bitmap, ToolBoxActivity.class);
                } else {
                    showToast("Android 7.0及以上系统才支持设置桌面快捷方式");
                }
                return true;
            }
            case 1: {
                Intent intent = new Intent(ToolBoxActivity.this, MoreSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        }
        // Unmatched ids are reported as handled too.
        return true;
    }
}
