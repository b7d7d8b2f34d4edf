/*
 * Converts between an MRP AppId and its icon file name, shows the matching icon from the network
 * or the local cache, and saves a cached icon to a document the user picks. tv_appid is the shared
 * state: the two conversion buttons fill or clear it, and the network, local and save actions read
 * it back. Saving takes two steps: onClick launches a create-document request with code 1, and
 * onActivityResult looks up the cache file again and copies it to the returned Uri.
 */
package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import app.http2.SignatureCheckActivity;
import app.main.MrpUtils;
import app.utils.ActivityUtils;
import common.Utils;

import net.dallevan.mrpstore.R;

public class MrpIconActivity extends SignatureCheckActivity implements View.OnClickListener {
    /**
     * Holds the resolved AppId as decimal text, or empty after a failed or empty conversion; the
     * other actions parse it.
     */
    public TextView tv_appid;
    public TextView tv_name;
    public TextInputEditText inputEditText;
    public ImageView imageView;

    @SuppressLint({"NonConstantResourceId", "SetTextI18n"})
    @Override
    public void onClick(View v) {
        ActivityUtils.hideKeyboard(this);
        final String text;
        final int appId;
        // Every button is routed here by view id; the conversion cases read the input field, the
        // icon and save cases read tv_appid.
        switch (v.getId()) {
            case R.id.btn_mrp_icon_by_app_id:
                text = inputEditText.getText().toString();
                if (text.length() > 0) {
                    try {
                        // parseInt throws on non-decimal text or values outside int range; the
                        // catch clears both fields, so later actions see no AppId.
                        appId = Integer.parseInt(text);
                        String iconName = Utils.appIdToName(String.valueOf(appId));
                        iconName = iconName.toUpperCase();
                        tv_appid.setText(String.valueOf(appId));
                        tv_name.setText(iconName + ".png");
                    } catch (Exception e) {
                        tv_appid.setText("");
                        tv_name.setText("");
                    }
                } else {
                    tv_appid.setText("");
                    tv_name.setText("");
                }
                break;
            case R.id.btn_mrp_icon_by_name:
                text = inputEditText.getText().toString();
                if (text.length() > 0) {
                    try {
                        String path = text;
                        // Strips a ".png" suffix in any case and any leading path, e.g.
                        // "dir/abc.PNG" becomes "abc", then "ABC".
                        if (path.toLowerCase().endsWith(".png"))
                            path = path.substring(0, path.length() - 4);
                        if (path.contains("/"))
                            path = path.substring(path.lastIndexOf("/") + 1);
                        path = path.toUpperCase();
                        // the icon name is the AppId written in base 32
                        BigInteger bigInteger = new BigInteger(path, 32);
                        // intValueExact throws instead of wrapping when the base-32 value exceeds
                        // int range, e.g. "10" gives 32 but a long name fails and clears both
                        // fields.
                        String id = String.valueOf(bigInteger.intValueExact());
                        tv_appid.setText(id);
                        tv_name.setText(path + ".png");
                    } catch (Exception e) {
                        tv_appid.setText("");
                        tv_name.setText("");
                    }
                } else {
                    tv_appid.setText("");
                    tv_name.setText("");
                }
                break;
            case R.id.btn_mrp_icon_get_network:
                text = tv_appid.getText().toString();
                if (text.length() > 0) {
                    // tv_appid is set only from String.valueOf of an int or to empty by the
                    // conversion cases, so this parse is not guarded.
                    appId = Integer.parseInt(text);
                    MrpUtils.loadIcon(this, imageView, appId);
                    // The break sits inside the if, so only an empty AppId falls through to the
                    // notice.
                    break;
                }
                showNotice("请输入AppId");
                break;
            case R.id.btn_mrp_icon_get_local:
                text = tv_appid.getText().toString();
                if (text.length() > 0) {
                    appId = Integer.parseInt(text);
                    // A null result is treated as no cached icon.
                    File iconFile = MrpUtils.getIconCacheFile(this, appId);
                    if (iconFile != null) {
                        // BitmapFactory.decodeFile returns null for an unreadable image, which
                        // leaves the view empty.
                        Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                        imageView.setImageBitmap(bitmap);
                    } else {
                        showNotice("未找到图标文件");
                    }
                    break;
                }
                showNotice("请输入AppId");
                break;
            case R.id.mrp_icon_save:
                text = tv_appid.getText().toString();
                if (text.length() > 0) {
                    appId = Integer.parseInt(text);
                    File iconFile = MrpUtils.getIconCacheFile(this, appId);
                    if (iconFile == null) {
                        showNotice("未找到图标文件");
                    } else {
                        // The create-document action needs Android 4.4 (KitKat); older systems
                        // only get a notice.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Intent newFileIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                            newFileIntent.addCategory("android.intent.category.OPENABLE");
                            newFileIntent.setType("image/png");
                            // Suggests the upper-cased icon name as the new file's title.
                            newFileIntent.putExtra("android.intent.extra.TITLE",
                                    Utils.appIdToName(String.valueOf(appId)).toUpperCase() + ".png");
                            // Request code 1 is the one onActivityResult answers.
                            startActivityForResult(newFileIntent, 1);
                        } else {
                            showNotice("请使用Android 4.4以上系统");
                        }
                    }
                } else {
                    showNotice("请输入AppId");
                }
                break;
            case R.id.btn_mrp_icon_get_clip:
                text = Utils.getClipboardText(this);
                if (text != null && text.length() > 0)
                    inputEditText.setText(text);
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (requestCode == 1) {
                // Same message pattern as onCreate elsewhere: each passing check replaces msg, so
                // the first failing check decides the notice.
                String msg = "请输入AppId";
                String text = tv_appid.getText().toString();
                if (text.length() > 0) {
                    msg = "未找到图标文件";
                    int appId = Integer.parseInt(text);
                    // The cache file is looked up again from tv_appid rather than carried over
                    // from onClick.
                    File iconFile = MrpUtils.getIconCacheFile(this, appId);
                    if (iconFile != null) {
                        msg = "创建失败";
                        if (uri != null) {
                            msg = "已保存";
                            // Both streams are closed by try-with-resources; any exception while
                            // opening or copying switches the message to the failure text.
                            try (FileInputStream from = new FileInputStream(iconFile);
                                 OutputStream to = getContentResolver().openOutputStream(uri)) {
                                // Copies in 1024-byte chunks, writing only the n bytes each read
                                // returned, until read reports -1 at end of file.
                                byte[] buffer = new byte[1024];
                                int n = 0;
                                while ((n = from.read(buffer)) != -1) {
                                    to.write(buffer, 0, n);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                msg = "保存失败";
                            }
                        }
                    }
                }

                showNotice(msg);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrp_icon_view);
        setSupportActionBar(findViewById(R.id.mrp_icon_view_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow whose clicks arrive as android.R.id.home in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tv_appid = findViewById(R.id.mrp_icon_view_appid);
        tv_name = findViewById(R.id.mrp_icon_view_name);
        inputEditText = findViewById(R.id.edit_mrp_icon_input);
        imageView = findViewById(R.id.mrp_icon_imageview);
        Button btnByAppId = findViewById(R.id.btn_mrp_icon_by_app_id);
        // All six buttons share this activity as listener and are told apart by id in onClick.
        btnByAppId.setOnClickListener(this);
        Button btnByName = findViewById(R.id.btn_mrp_icon_by_name);
        btnByName.setOnClickListener(this);
        Button btnGetIconNetwork = findViewById(R.id.btn_mrp_icon_get_network);
        btnGetIconNetwork.setOnClickListener(this);
        Button btnGetIconLocal = findViewById(R.id.btn_mrp_icon_get_local);
        btnGetIconLocal.setOnClickListener(this);
        Button btnSave = findViewById(R.id.mrp_icon_save);
        btnSave.setOnClickListener(this);
        Button btnGetClip = findViewById(R.id.btn_mrp_icon_get_clip);
        btnGetClip.setOnClickListener(this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showNotice(String msg) {
        showMessage(msg);
    }
}
