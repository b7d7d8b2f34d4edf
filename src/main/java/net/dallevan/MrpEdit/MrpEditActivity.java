/*
 * Hosts three editing pages in a tabbed pager and routes picker results to them. One unpack, one
 * pack and one info fragment are created with the activity; the pager adapter hands those same
 * instances out by position, and the tab mediator labels them from tabTitles in the same order.
 * onActivityResult matches each result on its request code and passes it to the fragment that owns
 * that code. The options menu toggles a launcher component, shows a help dialog, adds a
 * home-screen shortcut on Android 7.0 and later, and closes on the up button.
 */
package net.dallevan.MrpEdit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.http2.SignatureCheckActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;

import net.dallevan.mrpstore.LauncherShortCutsActivity;
import net.dallevan.mrpstore.R;

import app.files.FileUtils;

public class MrpEditActivity extends SignatureCheckActivity implements MrpUnpackFragment.OnFileSelectedListener, MrpPackFragment.OnFileSelectedListener, MrpInfoFragment.OnFileSelectedListener
{
    public final class EditPagerAdapter extends FragmentStateAdapter
    {
        public EditPagerAdapter(FragmentActivity activity)
        {
            super(activity);
        }

        @Override
        public final int getItemCount()
        {
            return tabTitles.length;
        }

        /**
         * Position 0 gives the unpack page, 1 the pack page, and any other position the info page;
         * with three titles, that other position is 2.
         */
        @Override
        public final Fragment createFragment(int position)
        {
            return position == 0 ? unpackFragment : position == 1 ? packFragment : infoFragment;
        }
    }

    /**
     * Tab labels in page order: index 0 labels the unpack page, 1 the pack page and 2 the info
     * page.
     */
    public static final String[] tabTitles =
    {
        "Mrp\u89e3\u5305",
        "Mrp\u6253\u5305",
        "Mrp\u4fe1\u606f\u7f16\u8f91"
    };

    /**
     * Created once per activity instance and returned by createFragment, so onActivityResult can
     * call straight into the page fragments.
     */
    public final MrpUnpackFragment unpackFragment = new MrpUnpackFragment();
    public final MrpPackFragment packFragment = new MrpPackFragment();
    public final MrpInfoFragment infoFragment = new MrpInfoFragment();

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrp_edit);
        
        Toolbar toolbar = this.findViewById(R.id.toolbar_mrp_edit);
        super.setSupportActionBar(toolbar);

        ActionBar actionBar = super.getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        TabLayout tabLayout = this.findViewById(R.id.edit_tabs);
        ViewPager2 viewPager = this.findViewById(R.id.edit_view_pager);
        viewPager.setAdapter(new EditPagerAdapter(this));

        // Attach the tabs to the pager
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(tabTitles[position])).attach();
        // Asks for the options menu to be prepared again, so the icon checkbox reflects the
        // current component state.
        super.invalidateOptionsMenu();
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        String msg = "文件获取失败";

        // A result that is not RESULT_OK, or whose request code matches no branch, is ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == 101010)
        {
            if(resultData == null)
                this.showToast(msg);
            else
            {
                Uri uri = resultData.getData();
                // If FileUtils cannot resolve the uri to a File it yields null, and the unpack
                // page shows an error instead of a path.
                File file = FileUtils.getFileFromUri(this, uri);
                if(file == null)
                    this.unpackFragment.showToast("文件获取失败");
                else
                    this.unpackFragment.mrpPathEdit.setText(file.getPath());
            }
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 10103810)
        {
            if(resultData == null)
                this.showToast(msg);
            else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || resultData.getClipData() == null)
            {
                // A Jelly Bean or later result with neither clip data nor a data uri is dropped
                // without a message.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && resultData.getData() == null)
                    return;
                Uri uri = resultData.getData();
                this.packFragment.handlePickResult(uri, requestCode);
            }
            else
            {
                // Each picked uri is passed on separately with the same request code, so picking
                // three files calls handlePickResult three times.
                int num = resultData.getClipData().getItemCount();
                for(int i = 0; i < num; ++i)
                {
                    Uri uri = resultData.getClipData().getItemAt(i).getUri();
                    this.packFragment.handlePickResult(uri, requestCode);
                }
            }
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 1010381450)
        {
            if(resultData == null)
                this.showToast("\u6587\u4ef6\u5939\u83b7\u53d6\u5931\u8d25");
            else
            {
                Uri treeUri = resultData.getData();
                DocumentFile root = DocumentFile.fromTreeUri(this, treeUri);
                if(root == null)
                    return;

                // Only direct children of the chosen folder are listed, and non-file entries such
                // as subfolders are skipped. A null tree or an empty folder returns with no
                // message.
                DocumentFile[] files = root.listFiles();
                if(files.length == 0)
                    return;

                for(DocumentFile document : files)
                    if(document.isFile())
                        this.packFragment.handlePickResult(document.getUri(), requestCode);
            }
        }
        else if(resultCode == Activity.RESULT_OK && (requestCode == 1010442 || requestCode == 1010443))
        {
            if(resultData == null)
                this.showToast(msg);
            else
                this.packFragment.handlePickResult(resultData.getData(), requestCode);
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 1010538102)
        {
            // These two request codes reach the info page the same way, and onFileResult receives
            // the code to tell them apart.
            if(resultData == null)
                this.showToast(msg);
            else
                this.infoFragment.onFileResult(resultData.getData(), requestCode);
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 1010538105)
        {
            if(resultData == null)
                this.showToast(msg);
            else
                this.infoFragment.onFileResult(resultData.getData(), requestCode);
        }
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.getMenuInflater().inflate(R.menu.menu_edit_mrp, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
        // Only an explicit ENABLED state checks the item; the DEFAULT state reported for a setting
        // never changed leaves it unchecked.
        menu.findItem(R.id.menu_set_edit_mrp_icon).setChecked(PackageManager.COMPONENT_ENABLED_STATE_ENABLED == super.getPackageManager().getComponentEnabledSetting(new ComponentName(this, "net.dallevan.MrpEdit.Launcher")));
        // The shortcut item is shown only on Android 7.0 (API 24) and later, matching the check in
        // onOptionsItemSelected.
        menu.findItem(R.id.menu_set_edit_mrp_shortcut).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Only branches that break out of the switch set this; every other branch returns, so the
        // toast after the switch always has a message.
        String msg;

        switch(item.getItemId())
        {
            case R.id.menu_set_edit_mrp_icon:
                ComponentName cName = new ComponentName(this, "net.dallevan.MrpEdit.Launcher");
                // Hides only when the state is explicitly ENABLED. From DISABLED or DEFAULT a tap
                // sets ENABLED, so the first tap on a component never set before enables it.
                boolean hide = PackageManager.COMPONENT_ENABLED_STATE_ENABLED == super.getPackageManager().getComponentEnabledSetting(cName);
                // DONT_KILL_APP keeps the app process running while the component state changes.
                super.getPackageManager().setComponentEnabledSetting(cName, hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                msg = hide ? "Mrp编辑器已隐藏桌面图标" : "Mrp编辑器已显示桌面图标";
                break;
            case R.id.menu_set_edit_mrp_about:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Mrp编辑器说明");

                String str = "Mrp编辑器是一款安卓上的Mrp打包、解包、信息编辑工具。\n\nMrp解包：选择mrp后解压到指定目录。\nMrp打包：支持选择单个文件或文件夹，支持多选，将指定文件或文件夹打包成mrp文件。\n解包时会生成mrp信息配置文件config.json，打包时可以直接读取快捷填充相关信息。\nMrp信息编辑：对已有的mrp文件进行信息编辑，如修改名称、版本号、描述等。自带曲奇、QQ的信息，可以一键修改，用于替换功能机对应原件。\nMrp编辑器支持设置桌面图标、支持设置桌面快捷方式。\n\n修复\"start.mr\"：用于解决打包后mrp运行时提示\"start.mr: cann't find sdk key!\"\n修复游戏校验：用于解决打包后mrp游戏运行时提示\"校验失败\"或\"游戏退出\"\n\n打包mpc：将冒泡开发实验系统（mpc）、手机CAPP的程序打包成mrp文件，并支持运行。需要在选择mpc文件时选择带init()入口函数的源文件，如\"main.c\"或\".c\"的C语言源文件，其他文件可以使用添加文件或添加文件夹加入。\n\n";
                // The shortcut paragraph is added only on the versions where the shortcut item is
                // visible.
                str += (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? "两种添加快捷方式实现逻辑不同，功能相同。可以按需选择。\n添加快捷方式部分国内UI需要单独授予\"桌面快捷方式\"权限\n" : "";
                str += "\n\n修改仅个人需要，请保障知识产权。";
                builder.setMessage(str);
                
                builder.setPositiveButton("确定", null);
                builder.show();
                return true;
            case R.id.menu_set_edit_mrp_shortcut:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    LauncherShortCutsActivity.createShortcutForClass(this, this.getResources().getString(R.string.title_activity_mrp_edit), BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mrp_universal_icon), MrpEditActivity.class);
                    return true;
                }
                // Below Android 7.0 the shortcut request falls through to this toast.
                msg = "Android 7.0及以上系统才支持设置桌面快捷方式";
                break;
            case android.R.id.home:
                super.finish();
                return true;
            default:
                return true;
        }

        this.showToast(msg);
        return true;
    }
}
