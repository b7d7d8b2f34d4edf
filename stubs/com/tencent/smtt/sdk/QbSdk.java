/*
 * Stand-in for the Tencent X5 SDK's QbSdk. There is no X5 core here (the WebView stand-in always uses the system
 * WebView): initX5Environment reports at once that the views run without X5, and installLocalTbsCore installs
 * nothing; for a core file that exists it tells the TbsListener the install finished and returns true.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

import java.io.File;

public class QbSdk {
    private static TbsListener tbsListener;

    public static void setTbsListener(TbsListener listener) {
        tbsListener = listener;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public static boolean installLocalTbsCore(Context context, int coreVersion, String coreApkPath) {
        if (coreApkPath == null || !new File(coreApkPath).isFile()) {
            return false;
        }
        if (tbsListener != null) {
            tbsListener.onInstallFinish(200);
        }
        return true;
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean success);
    }
}
