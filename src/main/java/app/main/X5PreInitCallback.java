/*
 * Callback for the X5 web core's pre-initialisation; only the view-init result is logged, and
 * core-init completion is ignored.
 */
package app.main;

import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public final class X5PreInitCallback implements QbSdk.PreInitCallback {

    @Override
    public final void onCoreInitFinished() {
    }

    @Override
    public final void onViewInitFinished(boolean success) {
        //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败
        Log.d("app", " X5内核加载 " + (success ? "成功" : "失败"));
    }
}
