/*
 * Pins home-screen shortcuts and then acts as the target those shortcuts open. createShortcut and
 * createShortcutForClass both call checkShortcutPermission first and build a shortcut id from the
 * current time. On Android O and later they request a pinned ShortcutInfo through ShortcutApi; on
 * older versions they broadcast the launcher install intent instead. createShortcut points its
 * shortcut back at this activity with the package, activity, MRP path and screen size as extras.
 * onCreate reads those extras back, launches the file through ExternalAppLauncher if it still
 * exists, and finishes in every case.
 */
package net.dallevan.mrpstore;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.http2.DeviceUtils;
import app.http2.ExternalAppLauncher;
import app.http2.SignatureCheckActivity;

import compat.ShortcutApi;

import java.io.File;
import java.lang.reflect.Method;

import app.utils.ActivityUtils;

public class LauncherShortCutsActivity extends SignatureCheckActivity {

	/**
	 * Below Android N this only warns and then carries on. On MIUI it calls the hidden
	 * checkOpNoThrow by reflection, passing op code 10017, the calling uid and the package name.
	 * Any reflection failure leaves allowed false, so the settings dialog is shown. Off MIUI
	 * nothing further happens.
	 */
	public static void checkShortcutPermission(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			Toast.makeText(context, "当前版本系统可能不支持此功能", Toast.LENGTH_LONG).show();
		if (ActivityUtils.isMiui()) {
			boolean allowed = false;
			AppOpsManager ops = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			try {
				Class<?> opsClass = ops.getClass();
				Method method = opsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
				Object value = method.invoke(ops, 10017, Binder.getCallingUid(),
						context.getPackageName());
				// The reflected result is unboxed to int and compared with MODE_ALLOWED; anything
				// else counts as denied.
				allowed = (int) value == AppOpsManager.MODE_ALLOWED;
			} catch (Exception ignored) {
			}
			// The check runs before the shortcut request, so this toast reports only that
			// permission looked granted, not that a shortcut was placed.
			if (!allowed) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("缺少必要权限（MIUI）");
				builder.setMessage("程序当前缺少添加桌面快捷方式权限，请前往权限管理授予权限");
				builder.setPositiveButton("应用管理", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeviceUtils.openAppSettings(context, context.getPackageName());
					}
				});
				builder.show();
			} else
				Toast.makeText(context, "已尝试添加，请前往桌面查看", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the current time in milliseconds as the shortcut id, both as the ShortcutInfo id and as
	 * the sellerId extra, so each call produces a distinct pinned entry.
	 */
	public static void createShortcut(final Activity activity, String shortName, Bitmap icon, String packageName, String activityName, String filePath, String screenSize) {
		checkShortcutPermission(activity);
		String shortcutId = String.valueOf(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 获取ShortcutManager对象
			ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);
			// With no manager, or when pinning is unsupported, nothing is requested and no further
			// message is shown.
			if (shortcutManager != null && ShortcutApi.isPinSupported(shortcutManager)) {
				Intent intent = new Intent();
				intent.setClass(activity, LauncherShortCutsActivity.class);
				intent.putExtra("PKG", packageName);
				intent.putExtra("PKGActivity", activityName);
				intent.putExtra("MRP", filePath);
				intent.putExtra("screenSize", screenSize);
				// An action is set here because ShortcutInfo.Builder rejects an intent without
				// one.
				intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
				intent.putExtra("sellerId", shortcutId);
				intent.putExtra("duplicate", false);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// 创建快捷方式对象
				ShortcutInfo info = new ShortcutInfo.Builder(activity, shortcutId)
						// 快捷方式的短标签
						.setShortLabel(shortName)
						// 快捷方式显示的图标
						.setIcon(Icon.createWithBitmap(icon))
						// 快捷方式添加Intent
						.setIntent(intent)
						.build();
				// 将应用快捷方式添加到系统中
				ShortcutApi.requestPin(shortcutManager, info);
			}
		} else {
			// 将快捷键信息发送给系统
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 设置快捷方式是否可以重复创建
			intent.putExtra("duplicate", false);
			// 设置快捷方式的标题
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortName);
			// 设置快捷方式的图标
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
			// On the legacy path, the launch intent is not started directly; it travels nested as
			// EXTRA_SHORTCUT_INTENT inside the install broadcast.
			Intent sendIntent = new Intent();
			sendIntent.setClass(activity, LauncherShortCutsActivity.class);
			sendIntent.putExtra("PKG", packageName);
			sendIntent.putExtra("PKGActivity", activityName);
			sendIntent.putExtra("MRP", filePath);
			sendIntent.putExtra("screenSize", screenSize);
			sendIntent.putExtra("sellerId", shortcutId);

			sendIntent.setAction("android.intent.action.CREATE_SHORTCUT");
			sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// 快捷方式的动作
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sendIntent);
			// 发送广播
			activity.sendBroadcast(intent);
		}
	}

	/**
	 * Follows the same two paths as createShortcut, but targets activityClass and attaches only
	 * the sellerId extra, so the opened activity receives no file or package data.
	 */
	public static void createShortcutForClass(final Context context, String shortName, Bitmap icon, Class<?> activityClass) {
		checkShortcutPermission(context);
		String shortcutId = String.valueOf(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 获取ShortcutManager对象
			ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
			if (shortcutManager != null && ShortcutApi.isPinSupported(shortcutManager)) {
				Intent intent = new Intent();
				intent.setClass(context, activityClass);
				intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
				intent.putExtra("sellerId", shortcutId);
				intent.putExtra("duplicate", false);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// 创建快捷方式对象
				ShortcutInfo info = new ShortcutInfo.Builder(context, shortcutId)
						// 快捷方式的短标签
						.setShortLabel(shortName)
						// 快捷方式显示的图标
						.setIcon(Icon.createWithBitmap(icon))
						// 快捷方式添加Intent
						.setIntent(intent)
						.build();
				// 将应用快捷方式添加到系统中
				ShortcutApi.requestPin(shortcutManager, info);
			}
		} else {
			// 将快捷键信息发送给系统
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 设置快捷方式是否可以重复创建
			intent.putExtra("duplicate", false);
			// 设置快捷方式的标题
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortName);
			// 设置快捷方式的图标
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
			Intent sendIntent = new Intent();
			sendIntent.setClass(context, activityClass);
			sendIntent.putExtra("sellerId", shortcutId);
			sendIntent.setAction("android.intent.action.CREATE_SHORTCUT");
			sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// 快捷方式的动作
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sendIntent);
			// 发送广播
			context.sendBroadcast(intent);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		Intent intent = getIntent();
		String packageName = intent.getStringExtra("PKG");
		String activityName = intent.getStringExtra("PKGActivity");
		String mrpPath = intent.getStringExtra("MRP");
		String screenSize = intent.getStringExtra("screenSize");
		// A missing MRP extra becomes null and takes the same toast path as a deleted file.
		File mrp = mrpPath == null ? null : new File(mrpPath);
		if (mrp != null && mrp.exists())
			ExternalAppLauncher.launchExternal(this, sp, mrp, packageName, activityName, screenSize);
		else
			Toast.makeText(this, "Mrp文件缺失\n请重新下载或移除快捷方式", Toast.LENGTH_LONG).show();
		// Finishes in every case, since this activity sets no content of its own and only forwards
		// the launch.
		finish();
	}
}
