/*
 * Repeatedly samples a canvas color from the page and applies it to the status bar. On API 19 and
 * later, each run calls the page's getCanvasColorAt(40,2) through evaluateJavascript and shows the
 * raw reply in statusView. It then parses the first three numbers as RGB and sets the status bar
 * color on API 21 and later. On API 23 and later, it also toggles the light status bar flag. run
 * then re-posts itself on statusView every 1000 ms.
 */
package app.webview;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.tencent.smtt.sdk.ValueCallback;

import net.dallevan.vmrp.XlVmrpActivity;

public final class StatusBarColorPoller implements Runnable {
    public final XlVmrpActivity activity;
    public final TextView statusView;

    public StatusBarColorPoller(XlVmrpActivity xlVmrpActivity, TextView textView) {
        this.activity = xlVmrpActivity;
        this.statusView = textView;
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The callback arrives later, and the re-post at the end of run does not wait for it.
            this.activity.webView.evaluateJavascript("javascript:getCanvasColorAt(40,2)", new ValueCallback<String>() {
                @Override
                public final void onReceiveValue(String value) {
                    StatusBarColorPoller.this.statusView.setText(value);
                    try {
                        // Everything except digits and commas is removed, so "rgb(12, 34, 56)"
                        // becomes "12,34,56". "rgba(1,2,3,0.5)" becomes "1,2,3,05", and only the
                        // first three parts are used.
                        String[] parts = value.replaceAll("[^0-9,]", "").split(",");
                        int red = Integer.parseInt(parts[0].trim());
                        int green = Integer.parseInt(parts[1].trim());
                        int blue = Integer.parseInt(parts[2].trim());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Color.rgb makes the color fully opaque.
                            int rgb = Color.rgb(red, green, blue);
                            StatusBarColorPoller.this.activity.getWindow().setStatusBarColor(rgb);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // dark bar color: clear the light status bar flag so the icons turn light
                                if (XlVmrpActivity.isDarkColor(rgb)) {
                                    // Only the light status bar flag is cleared; the other
                                    // visibility flags are kept.
                                    StatusBarColorPoller.this.activity.getWindow().getDecorView().setSystemUiVisibility(StatusBarColorPoller.this.activity.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                                } else {
                                    // light bar color: add the light status bar flag, keeping the other flags
                                    StatusBarColorPoller.this.activity.getWindow().getDecorView().setSystemUiVisibility(StatusBarColorPoller.this.activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A reply with fewer than three numbers or an empty part is only logged,
                        // and the bar keeps its previous color.
                        System.err.println("无效的RGB格式: " + value);
                    }
                }
            });
        }
        // The re-post happens on every run, whatever the API level or parse result.
        statusView.postDelayed(this, 1000);
    }
}
