/*
 * Settings screen that hosts a preference fragment bound to the "data" shared-preferences file.
 * When the fragment is created it shows the used size of three cache folders and attaches click
 * and change handlers to the entries found in the inflated XML. Two switches mirror the enabled
 * state of two manifest components, and the XL switch flips its component through
 * toggleComponentEnabled. A flag in a separate "debug" file shows or hides the debug entries, and
 * some entries appear only on certain API levels or WebView providers. Every findPreference result
 * is null-checked, so entries missing from the XML are skipped.
 */
package net.dallevan.mrpstore.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;

import app.http2.SignatureCheckActivity;
import app.main.MrpUtils;
import listeners.ActionClickListener;
import listeners.ClearApkCacheListener;
import listeners.ClearCacheListener;
import listeners.LaunchVmrpListener;
import app.files.FileUtils;

import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;
import net.dallevan.vmrp.XlVmrpActivity;
import net.dallevan.vmrp.ext.XlVmrp;
import net.dallevan.vmrp.ext.vmrp;

public class MoreSettingsActivity extends SignatureCheckActivity{
	public int clickCount = 0;
	public long lastClickTime = 0L;
	public Toolbar toolbar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		// On recreation the fragment manager restores the existing fragment by itself, so adding
		// another here would stack a second copy over it.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.settings, new MoreSettingsFragment())
					.commit();
		}
		toolbar = findViewById(R.id.toolbar_more_settings);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The listener is set on the whole toolbar view, so a tap anywhere on the bar reaches it.
		toolbar.setOnClickListener(new ActionClickListener(this, 1));
	}

	
	/**
	 * All values it shows are read once in onCreatePreferences. Sizes and switch states do not
	 * refresh while the screen stays open unless a listener changes them.
	 */
	public static class MoreSettingsFragment extends PreferenceFragmentCompat {
		public long lastUpdateTime = 0L;
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// This must come before inflation so that every preference in root_preferences reads
			// and writes the "data" file instead of the default one.
			getPreferenceManager().setSharedPreferencesName("data");
			setPreferencesFromResource(R.xml.root_preferences, rootKey);
			//xl_vmrp
			Preference xlVmrpCacheMode = findPreference("xl_vmrp_cache_mode");
			if(xlVmrpCacheMode != null){
				// This fallback is shown when locating or measuring the folder throws; the
				// exception is only printed.
				String size = "0MB";
				try{
					File folder = XlVmrpActivity.vmrpLocalDir;
					size = FileUtils.formatSize(FileUtils.getSize(folder));
				}catch(Exception e){
					e.printStackTrace();
				}
				xlVmrpCacheMode.setSummary("已使用: " + size);
				xlVmrpCacheMode.setOnPreferenceClickListener(new ClearCacheListener(this, 0));
			}
			//apk
			Preference apk1CacheMode = findPreference("apk1_cache_mode");
			// The "other" cache entry below is set up only inside this block, so it gets no
			// summary or handler when the apk entry is missing from the XML.
			if(apk1CacheMode != null){
				String size = "0MB";
				try{
					File folder = MyApplication.context.getExternalFilesDir("temp_apk");
					size = FileUtils.formatSize(FileUtils.getSize(folder));
				}catch(Exception e){
					e.printStackTrace();
				}
				apk1CacheMode.setSummary("已使用: " + size);
				apk1CacheMode.setOnPreferenceClickListener(new ClearApkCacheListener(this));
				//other
				Preference otherCacheMode = findPreference("other_cache_mode");
				if(otherCacheMode != null){
					String otherSize = "0MB";
					try{
						File folder = MrpUtils.getTmpDir(MyApplication.context);
						otherSize = FileUtils.formatSize(FileUtils.getSize(folder));
					}catch(Exception e){
						e.printStackTrace();
					}
					otherCacheMode.setSummary("已使用: " + otherSize);
					otherCacheMode.setOnPreferenceClickListener(new ClearCacheListener(this, 1));
				}
			}
			SwitchPreferenceCompat xlModeSwitch = findPreference(
					"ext_vmrp_xl_mode");
			if(xlModeSwitch != null){
				Context appContext = MyApplication.context;
				String xlVmrpClassName = XlVmrp.class.getName();
				PackageManager pm = appContext.getPackageManager();
				ComponentName componentName = new ComponentName(appContext, xlVmrpClassName);
				int res = pm.getComponentEnabledSetting(componentName);
				// The switch state comes from the package manager, not from the stored preference.
				// Only an explicit ENABLED counts, so a component still in its manifest DEFAULT
				// state shows as unchecked.
				boolean enable = res == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
				xlModeSwitch.setChecked(enable);
				// newValue is ignored: the handler flips whatever the component's current state
				// is. Returning true lets the switch change and persist its value in "data".
				xlModeSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
					toggleComponentEnabled(MyApplication.context, XlVmrp.class.getName());
					return true;
				});
			}
			SwitchPreferenceCompat classicModeSwitch = findPreference(
					"ext_vmrp_classic_mode");
			if(classicModeSwitch != null){
				Context appContext = MyApplication.context;
				String vmrpClassName = vmrp.class.getName();
				PackageManager pm = appContext.getPackageManager();
				ComponentName componentName = new ComponentName(appContext, vmrpClassName);
				int res = pm.getComponentEnabledSetting(componentName);
				boolean enable = res == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
				classicModeSwitch.setChecked(enable);
				// The state is read the same way as for the XL switch, but changes go to
				// LaunchVmrpListener rather than toggleComponentEnabled.
				classicModeSwitch.setOnPreferenceChangeListener(new LaunchVmrpListener());
			}
			Preference mCustomBgColor = findPreference("xl_vmrp_bg_color");
			if(mCustomBgColor != null){
				mCustomBgColor.setOnPreferenceClickListener(new ColorPickerPreferenceListener(this, mCustomBgColor));
			}
			// Visibility of the debug category comes from the separate "debug" file (private),
			// not from the "data" file used above.
			SharedPreferences settings = requireContext().getSharedPreferences("debug", Context.MODE_PRIVATE);
			boolean showDebugEntry = settings.getBoolean("USER_DEBUG", false);
			PreferenceCategory debugCategory = findPreference("USER_DEBUG");
			// Visibility is written only when it differs from the flag, and a missing flag hides
			// the category.
			if(debugCategory != null && debugCategory.isVisible() != showDebugEntry){
				debugCategory.setVisible(showDebugEntry);
			}

			Preference appDebugMode = findPreference("x5_tbs_debug");
			if (appDebugMode != null) {
				appDebugMode.setOnPreferenceClickListener(new DebugTbsPreferenceListener(this));
			}

			Preference appTestMode = findPreference("x5_tbs_test");
			if (appTestMode != null) {
				appTestMode.setOnPreferenceClickListener(new FeedbackPreferenceListener(this));
			}
			Preference appLocalMode = findPreference("x5_tbs_local");
			if (appLocalMode != null){
				appLocalMode.setOnPreferenceClickListener(new LocalTbsCorePreferenceListener(this));
			}
			Preference appViewInfo = findPreference("x5_tbs_ua");
			if (appViewInfo != null){
				appViewInfo.setOnPreferenceClickListener(new WebViewInfoListener(this));
			}
			SwitchPreferenceCompat appDebugState = findPreference("x5_tbs_mode_isUseX5");
			if (appDebugState != null) {
				appDebugState.setOnPreferenceChangeListener(new RestartPromptListener(this));
			}
			Preference mDeviceInfo = findPreference("device_info");
			if(mDeviceInfo != null){
				mDeviceInfo.setOnPreferenceClickListener(new SummaryUpdateListener(this, mDeviceInfo));
			}
			Preference mHyBlog = findPreference("hy_blog");
			if(mHyBlog != null){
				mHyBlog.setOnPreferenceClickListener(new OpenWebsiteListener(this));
			}
			// getCurrentWebViewPackage needs API 26 and can return null when no provider is
			// available. The resulting NullPointerException is caught below and leaves the update
			// entry untouched.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
				try{
					String currentWebViewPackage = WebView.getCurrentWebViewPackage().packageName;
					String currentWebViewVersion = WebView.getCurrentWebViewPackage().versionName;
					// The update entry is revealed only when the active provider is the Google
					// WebView package; for any other provider it keeps its XML visibility.
					if(currentWebViewPackage.equals("com.google.android.webview")){
						Preference mSysWebViewUpdate = findPreference("sys_web_view_update");
						if(mSysWebViewUpdate != null){
							if(!mSysWebViewUpdate.isVisible()){
								mSysWebViewUpdate.setVisible(true);
							}
							mSysWebViewUpdate.setOnPreferenceClickListener(new OpenWebViewUpdateListener(this));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			Preference mKeyboardLib = findPreference("key_board_test");
			if(mKeyboardLib != null){
				mKeyboardLib.setOnPreferenceClickListener(new KeyboardTestPreferenceListener(this));
			}
			Preference hideApp = findPreference("clear_hide_app");
			if(hideApp != null){
				hideApp.setOnPreferenceClickListener(new ClearHiddenAppsPreferenceListener(this));
			}
			// Wireless ADB debugging exists from Android 11 (API 30), so the entry is revealed and
			// wired only there.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				Preference mAdbDebugMode = findPreference("adb_wireless_debug");
				if (mAdbDebugMode != null) {
					if (!mAdbDebugMode.isVisible()) {
						mAdbDebugMode.setVisible(true);
					}
					mAdbDebugMode.setOnPreferenceClickListener(new AdbWirelessPreferenceListener(this));
				}
			}
		}

	}
	
	// Switches the component between enabled and disabled without killing the app
	public static void toggleComponentEnabled(Context context, String componentClassName){
		// DEFAULT and DISABLED both count as not enabled, so the first toggle of an untouched
		// component enables it.
		ComponentName componentName = new ComponentName(context, componentClassName);
		boolean enabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED == context.getPackageManager().getComponentEnabledSetting(componentName);
		// Example: ENABLED becomes DISABLED, and DEFAULT becomes ENABLED. DONT_KILL_APP keeps the
		// running process alive, and the package manager stores the new state until it is changed
		// again.
		context.getPackageManager().setComponentEnabledSetting(
				componentName, enabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow only finishes this activity, which returns to whatever is below it on the
		// back stack.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
