/*
 * Opens an MRP file passed in by URI and shows its header in a dialog, from which the user can
 * launch it in an emulator, share it, or switch a detailed info block on and off. onCreate
 * resolves the URI to a File and then takes one of two paths. If the file is readable, it hands
 * the file to showMrpDialog, which from then on finishes this activity when the dialog is
 * dismissed. Otherwise it shows a toast and finishes at once. showMrpDialog is static so other
 * activities can call it, and its getClass checks keep it from finishing those callers. After
 * showing the dialog it asks a remote API for screenshot names and posts one ScreenshotRunnable
 * per name to the UI thread.
 */
package net.dallevan.mrpView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.http2.DeviceUtils;
import app.http2.HttpRequestSender;
import app.http2.ShareHelper;
import app.http2.SignatureCheckActivity;

import app.emulator.EmulatorLauncher;

import app.files.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.main.MrpUtils;

import net.dallevan.mrpstore.MainActivity;
import net.dallevan.mrpstore.R;

import app.server.LocalServer;

import mrp.MrpReader;

public class MrpViewActivity extends SignatureCheckActivity {

	/**
	 * Static, so one LocalServer instance is shared by every instance of this activity and by any
	 * code that reaches it through this field; onResume stops it when it reports being started.
	 */
	@SuppressLint("StaticFieldLeak")
	public static LocalServer localServer = new LocalServer();
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent status bar flag is only applied from KitKat upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data == null)
			showToast("请选择文件打开");
        else {
            // A null result means the URI could not be mapped to a file. An existing but
            // unreadable file gets a message that depends on whether storage permission is held.
            File mrp = FileUtils.getFileFromUri(this, data);
            if (mrp != null) {
                if (!mrp.exists() || !mrp.canRead())
                    showToast(MainActivity.hasStoragePermission(this) ? "文件读取失败" : "文件读取失败，请授予文件权限");
                else {
                    showMrpDialog(this, mrp);
                    // Returns without finishing, because the dialog's dismiss listener finishes
                    // the activity later.
                    return;
                }
            } else
                showToast("文件获取失败");
        }
		// Reached by every failure branch above.
		finish();
    }

	/**
	 * Builds the multi-line detail text: resolution as width x height (240 and 320 give
	 * "240x320"), version with formatted file size, a fixed platform line, launch mode, serial and
	 * build version. Launch mode 0 shows as start and any other value as shell; that value is read
	 * from a new MrpReader over mrp.
	 */
	public static String buildInfoText(File mrp, MrpReader reader) {
		return new StringBuilder().append("分辨率: ").append(reader.header.screenWidth).append("x").append(reader.header.screenHeight).append("\n")
				.append("版本：").append(reader.header.version).append(" (").append(FileUtils.formatSize(mrp.length())).append(")\n")
        		.append("平台: ").append("MTK/MSTAR").append("\n")
				.append("启动方式: ").append(new MrpReader(mrp).header.launchMode == 0 ? "start" : "shell").append("\n")
				.append("序列号: ").append(reader.header.serial).append("\n")
				.append("BuildVersion: ").append(reader.header.buildVersion).toString();
	}

	@SuppressLint("SetTextI18n")
	public static void showMrpDialog(final Activity activity, final File mrp) {
		// Files that fail the DeviceUtils check stop here. Only a MrpViewActivity caller is
		// finished, so other callers stay open.
		if (!DeviceUtils.isMrpgFile(mrp)) {
			Toast.makeText(activity, "Mrp读取失败", Toast.LENGTH_LONG).show();
			if (activity.getClass() == MrpViewActivity.class)
				activity.finish();
			return;
		}
		final MrpReader reader = new MrpReader(mrp);
		View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog, null);

		MrpUtils.loadIcon(activity, dialogView.findViewById(R.id.dialog_icon), reader.header.appId);

		final CheckBox box = dialogView.findViewById(R.id.dialog_show_all);
		box.setVisibility(View.VISIBLE);
		// The checkbox state is kept in the "data" preferences under the same key the click
		// listener below writes, so the choice carries over to later dialogs.
		box.setChecked(activity.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("显示详细信息", false));

		((TextView) dialogView.findViewById(R.id.dialog_id)).append(String.valueOf(reader.header.appId));
		((TextView) dialogView.findViewById(R.id.dialog_vendor)).append(reader.header.appAuthor);
		((TextView) dialogView.findViewById(R.id.dialog_detail)).append(reader.header.description);
		((TextView) dialogView.findViewById(R.id.dialog_name)).append(reader.header.fileName);

		// This view holds either the short version line or the full buildInfoText, both here and
		// in the checkbox listener.
		final TextView versionView = dialogView.findViewById(R.id.dialog_scr);
		versionView.setText("版本：" + reader.header.version + " (" + FileUtils.formatSize(mrp.length()) + ")");
		if (box.isChecked())
			versionView.setText(buildInfoText(mrp, reader));
		Button launch = dialogView.findViewById(R.id.dialog_button);
		launch.setText("运行");
		// A tap and a long press both open the emulator dialog with the same title and size
		// string; they differ only in the boolean, true for a tap and false for a long press.
		launch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EmulatorLauncher.showEmulatorDialog(activity, mrp, reader.header.displayName, true, "240x320");
			}
		});
		launch.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				EmulatorLauncher.showEmulatorDialog(activity, mrp, reader.header.displayName, false, "240x320");
				return true;
			}
		});

		((TextView) dialogView.findViewById(R.id.dialog_title)).setText(reader.header.displayName);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		// The dialog is created before the close listener is set up, because that listener needs a
		// reference to dismiss it.
		final AlertDialog dialog = builder.create();

		Button close = dialogView.findViewById(R.id.dialog_button_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		final Button share = dialogView.findViewById(R.id.dialog_button_share);
		share.setVisibility(View.VISIBLE);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareHelper.showShareDialog(activity, mrp.getAbsolutePath());
			}
		});
		// Ties finishing to dismissal only for MrpViewActivity, matching the early return in
		// onCreate; any dismissal, including the close button, then ends the activity.
		if (activity.getClass() == MrpViewActivity.class)
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.finish();
				}
			});
		dialog.show();
		// Toggling saves the new state with apply and swaps the text right away, using the same
		// two formats as the initial setup.
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences.Editor editor = activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
				editor.putBoolean("显示详细信息", box.isChecked());
				editor.apply();
				versionView.setText(box.isChecked() ? buildInfoText(mrp, reader) : "版本：" + reader.header.version + " (" + FileUtils.formatSize(mrp.length()) + ")");
			}
		});

		final HorizontalScrollView scrollView = dialogView.findViewById(R.id.dialog_scroll_view);
		final LinearLayout layout = dialogView.findViewById(R.id.dialog_linear);
		final int appId = reader.header.appId;
		// The request is asynchronous, and the callback runs off the UI thread, so view changes
		// are posted with runOnUiThread. The host comes from the sai_api_host config value with a
		// default, and the app id is sent as a query parameter.
		HttpRequestSender.sendRequest(MrpUtils.getConfigValue("sai_api_host", "http://localhost") + "/mrp/api.php?action=screenshot&appid=" + appId, new Callback() {
			@Override
			public final void onResponse(Call call, Response httpResponse) throws IOException {
				String result = httpResponse.body().string();
				// A substring test for a "shot" key comes before parsing; responses without it add
				// nothing. Each shot entry is appended to the url prefix, so prefix P and entry
				// a.png load from Pa.png.
				if (result.contains("\"shot\"")) {
					JSONObject root = JSON.parseObject(result);
					String url = root.getString("url");
					JSONArray data = root.getJSONArray("shot");
					for (int i = 0; i < data.size(); i++)
						activity.runOnUiThread(new ScreenshotRunnable(activity, scrollView, layout, url + data.get(i)));
				}
			}

			// On failure no image is added and the strip keeps whatever visibility the layout
			// gives it.
			@Override
			public final void onFailure(Call call, IOException e) {
			}
		});
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Shuts down the shared server each time this activity returns to the foreground and the
		// server reports being started.
		if (localServer.started)
			localServer.shutdown();
	}
}
