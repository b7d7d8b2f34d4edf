/*
 * Receives X5 web core events. Finishing the install sends a "TbsLocalAction" local broadcast;
 * download finish and progress are only logged. Status codes are not inspected.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.smtt.sdk.TbsListener;

import net.dallevan.mrpstore.MyApplication;

public final class TbsInstallListener implements TbsListener {

    //x5内核安装完成，发送本地广播通知
    @Override
    public final void onInstallFinish(int status) {
        Log.d("app", "X5安装完成");
        // Uses the application's static context, because this listener holds none.
        Context context = MyApplication.context;
        Intent intent = new Intent("TbsLocalAction");
        intent.putExtra("TbsLocalAction", "text");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //x5内核下载完成
    @Override
    public final void onDownloadFinish(int status) {
        Log.d("app", "X5下载完成");
    }

    //x5内核下载进度
    @Override
    public final void onDownloadProgress(int progress) {
        Log.d("app", "X5下载进度" + progress);
    }
}
