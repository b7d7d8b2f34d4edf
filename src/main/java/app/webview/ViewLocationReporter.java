/*
 * FloatingCallbacks whose only active member is reportLocation, which saves a view's position
 * under the preference key "WebViewLog_Location". The show, hide, cancel, dismiss and destroy
 * callbacks do nothing.
 */
package app.webview;

import android.graphics.Rect;
import android.view.View;

import tools.FloatingCallbacks;

import app.http2.PrefIntArrays;

import net.dallevan.vmrp.XlVmrpActivity;

public final class ViewLocationReporter implements FloatingCallbacks {
    public final XlVmrpActivity activity;

    public ViewLocationReporter(XlVmrpActivity xlVmrpActivity) {
        this.activity = xlVmrpActivity;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void dismiss() {
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void reportLocation(View view) {
        int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);
        XlVmrpActivity xlVmrpActivity = this.activity;
        int[] location = new int[]{screenLocation[0], screenLocation[1]};
        Rect rect = new Rect();
        // Only the y value is adjusted, by subtracting the top of the visible frame; x stays a
        // screen coordinate. For example, a view at screen y 300 with a visible top of 75 is saved
        // as y 225.
        xlVmrpActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // store the position relative to the visible window area
        location[1] = location[1] - rect.top;
        PrefIntArrays.saveIntArray(xlVmrpActivity, "WebViewLog_Location", location);
    }
}
