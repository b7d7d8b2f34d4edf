/*
 * Restarts the app through LocalTbsCoreActivity.restartApp with the application context whenever
 * the view it is attached to is clicked.
 */
package net.dallevan.mrpstore.Activity;

import android.view.View;

import net.dallevan.mrpstore.MyApplication;

// 重启应用的点击事件监听器
public final class RestartAppClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // 执行重启应用操作
        LocalTbsCoreActivity.restartApp(MyApplication.context);
    }
}
