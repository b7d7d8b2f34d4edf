/*
 * Shows a dialog about the WebView engine when its preference is clicked. A temporary X5 WebView
 * supplies the major Chrome version from its user agent and whether the X5 extension is loaded. On
 * Android O and later the system WebView package is added. A version of -1 marks any failure and
 * replaces the whole message with an install hint, and versions below 89 get an upgrade hint.
 */
package net.dallevan.mrpstore.Activity;

import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.tencent.smtt.sdk.WebView;

// 显示WebView版本信息的Preference点击事件监听器
public final class WebViewInfoListener implements Preference.OnPreferenceClickListener {
    public final MoreSettingsActivity.MoreSettingsFragment host;

    public WebViewInfoListener(MoreSettingsActivity.MoreSettingsFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        int version = -1;
        boolean isX5 = false;
        try {
            // 创建WebView实例用于检测版本
            WebView webView = new WebView(host.getActivity());

            // 获取WebView版本
            String ua = webView.getSettings().getUserAgentString().toLowerCase();
            ua = ua.substring(ua.indexOf("chrome/")+7);
            // E.g. a user agent with chrome/96.0.4664.45 leaves text starting 96.0 after the 7
            // characters of chrome/, and the part before the first dot parses as 96. A parse
            // failure resets version to -1.
            version = Integer.parseInt(ua.substring(0,ua.indexOf(".")));

            // 检测是否为X5内核
            if (webView.getX5WebViewExtension()!=null)
                isX5 = true;
            webView.destroy();

        } catch (Exception ignored) {
            version = -1;
        }

// 构建版本信息
        StringBuilder info = new StringBuilder()
                .append("WebView版本: ").append(version)
                .append("\nX5内核：").append(isX5 ? "已启用" : "未启用")
                .append("\nWebAssembly状态：").append(version>=57 ? "支持" : "不支持")
                .append("\nVmrp状态：").append(version>=57 ? "支持" : "不支持");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            try {
                // 获取系统WebView版本
                String packageName = android.webkit.WebView.getCurrentWebViewPackage().packageName;
                String versionName = android.webkit.WebView.getCurrentWebViewPackage().versionName;

                info.append("\n\n系统WebView：").append(packageName).append(" ").append(versionName);

                // 检查系统WebView版本
                if (packageName.equals("com.google.android.webview")) {
                    // Only Google's package is compared. A versionName of 120.0.6099.43 gives 120,
                    // and if that is above the detected version a switch hint is added.
                    if (versionName.contains(".") && Integer.parseInt(versionName.substring(0, versionName.indexOf("."))) > version)
                        info.append("\n\n系统WebView版本高于当前WebView版本，请切换到系统WebView");
                }
            }catch (Exception ignored){
                info.append("\n\n系统WebView：未知");
            }
        }

        if(version==-1) {
            // On -1 all earlier text, including the system WebView line, is dropped.
            info = new StringBuilder("WebView版本: 未知\n请安装X5内核或安装系统WebView组件");
        }else if(version<89){
            info.append("\n\n请升级系统WebView或安装X5内核提升WebView内核性能");
        }

        new AlertDialog.Builder(this.host.getActivity())
                .setTitle("WebView内核信息")
                .setMessage(info.toString())
                .setPositiveButton("确定",null)
                .show();

        return false;
    }
}
