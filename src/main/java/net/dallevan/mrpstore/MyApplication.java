package net.dallevan.mrpstore;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

import app.main.CrashHandler;
import app.main.TbsInstallListener;
import app.main.X5PreInitCallback;

/**
 * The application: holds the app context that screens and helpers read statically, set before any
 * screen class loads.
 */
public class MyApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // An uncaught exception writes crash.log and opens CrashActivity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // X5 web core: install events reach TbsInstallListener, which tells LocalTbsCoreActivity.
        QbSdk.setTbsListener(new TbsInstallListener());
        // The settings switch "使用X5内核" (prefs "data"; its change asks for a restart).
        if (getSharedPreferences("data", MODE_PRIVATE).getBoolean("x5_tbs_mode_isUseX5", true)) {
            QbSdk.initX5Environment(this, new X5PreInitCallback());
        }
    }
}
