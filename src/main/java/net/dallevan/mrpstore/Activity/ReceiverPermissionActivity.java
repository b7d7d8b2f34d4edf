/*
 * Activity with no content of its own that shows a dialog of permission shortcuts and finishes
 * once the dialog closes. One button opens the manufacturer's auto-start page, falling back to the
 * app details page and then to general settings. Other buttons open the app settings through
 * DeviceUtils and, on Android 10 and later, the overlay permission page. A last button requests
 * PROCESS_OUTGOING_CALLS at runtime, and onRequestPermissionsResult reports the outcome in a
 * toast.
 */
package net.dallevan.mrpstore.Activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.http2.AutoBootHelper;
import app.http2.DeviceUtils;

import java.util.List;
import java.util.Map;

import net.dallevan.mrpstore.R;

public class ReceiverPermissionActivity extends AppCompatActivity {

	@Override
	@SuppressLint("SetTextI18n")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the status bar translucent while this dialog-only activity is shown; the flag
		// exists from KitKat onward.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_receiver_permission, null);
		Button dialogReceiverButtonBoot = view.findViewById(R.id.dialog_receiver_button_boot);
		dialogReceiverButtonBoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = ReceiverPermissionActivity.this;
				Log.e("Util", "******************当前手机型号为：" + Build.MANUFACTURER);
				boolean isSuccess = false;
				// Try the vendor-specific auto start settings pages for this manufacturer
				for (Map.Entry<String, List<String>> entry : AutoBootHelper.bootComponents.entrySet()) {
					String manufacturer = entry.getKey();
					List<String> targets = entry.getValue();
					if (Build.MANUFACTURER.equalsIgnoreCase(manufacturer)) {
						for (String target : targets) {
							try {
								Intent intent;
								// A target containing "/" is a flattened "package/class" component
								// name. Anything else is treated as a package name and started
								// through its launcher intent.
								if (target.contains("/")) {
									intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setComponent(ComponentName.unflattenFromString(target));
								} else {
									intent = context.getPackageManager().getLaunchIntentForPackage(target);
								}
								// Any exception thrown while starting, such as for a missing
								// package or activity, is caught below and the loop moves on to
								// the next target.
								context.startActivity(intent);
								isSuccess = true;
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Reached when the manufacturer has no entry or every one of its targets failed to
				// start.
				if(!isSuccess){
					Toast.makeText(ReceiverPermissionActivity.this, "兼容方案", Toast.LENGTH_SHORT).show();
					try {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						// Second fallback, used when the app details page cannot be opened; an
						// exception from this start is not caught.
						Intent intent = new Intent("android.settings.SETTINGS");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		});
		Button dialogReceiverButtonOpenDisplay = view.findViewById(R.id.dialog_receiver_button_open_display);
		dialogReceiverButtonOpenDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceUtils.openAppSettings(ReceiverPermissionActivity.this, getPackageName());
				Toast.makeText(ReceiverPermissionActivity.this, "请打开权限管理授予后台弹出界面权限", Toast.LENGTH_LONG).show();
			}
		});

		// The overlay permission label and button are made visible only on API 29 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			TextView dialogReceiverButtonSystemAlertWinText = view.findViewById(R.id.dialog_receiver_button_system_alert_window_text);
			dialogReceiverButtonSystemAlertWinText.setVisibility(View.VISIBLE);
			Button dialogReceiverButtonSystemAlertWin = view.findViewById(R.id.dialog_receiver_button_system_alert_window);
			dialogReceiverButtonSystemAlertWin.setVisibility(View.VISIBLE);
			dialogReceiverButtonSystemAlertWin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}
		Button dialogReceiverButtonCall = view.findViewById(R.id.dialog_receiver_button_call);
		dialogReceiverButtonCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 10000 is answered in onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(ReceiverPermissionActivity.this, "android.permission.PROCESS_OUTGOING_CALLS") == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(ReceiverPermissionActivity.this, "已获得权限", Toast.LENGTH_LONG).show();
				} else {
					ActivityCompat.requestPermissions(ReceiverPermissionActivity.this, new String[]{"android.permission.PROCESS_OUTGOING_CALLS"}, 10000);
				}
			}
		});
		final AlertDialog.Builder builder = new AlertDialog.Builder(ReceiverPermissionActivity.this);
		builder.setView(view);
		// Fires however the dialog closes, including the negative button and the back key, so the
		// activity never stays open without its dialog.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				finish();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code is not checked and only the first result counts. An empty result array,
		// from an interrupted request, is reported as not granted.
		Toast.makeText(this, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "已授予权限" : "未授予权限", Toast.LENGTH_LONG).show();
	}

}
