/*
 * Uncaught-exception handler that turns a crash into a report made of a timestamp, a device
 * summary and the full stack trace, writes it to crash.log in the app's external files directory,
 * then opens CrashActivity in a fresh task and ends the process. buildDeviceInfo is static, so the
 * same device summary can be built without a handler instance.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.http2.CpuAbiDetector;
import app.http2.DeviceUtils;
import net.dallevan.mrpstore.Activity.CrashActivity;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context appContext;

    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public CrashHandler(Context context) {
        // The application context is kept because the handler has to write files and start an
        // activity after any activity may already be gone.
        this.appContext = context.getApplicationContext();
    }

    public static String buildDeviceInfo(Context context) {
        String appVersion = "Unknown";
        // If the package lookup throws, appVersion stays "Unknown" and the rest of the report is
        // still built.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception e) {
        }
        return "Brand: " + Build.BRAND + "\nModel: " + Build.MODEL + "\nDevice: " + DeviceUtils.getDeviceName() + "\nSDK: " + Build.VERSION.SDK_INT + "\nArch: " + CpuAbiDetector.getAbi() + "\nApp Version: " + appVersion;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();
        String timestamp = this.dateFormat.format(new Date());
        String deviceInfo = buildDeviceInfo(this.appContext);
        String log = "Time: " + timestamp + "\n\nDevice Info:\n" + deviceInfo + "\n\nStack Trace:\n" + stacktrace;
        try {
            // FileWriter is opened without append, so each crash overwrites the file and only the
            // latest report is kept.
            File logFile = new File(this.appContext.getExternalFilesDir(null), "crash.log");
            FileWriter writer = new FileWriter(logFile);
            writer.write(log);
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent(this.appContext, CrashActivity.class);
        // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TASK
        // drops the crashed task's activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.appContext.startActivity(intent);

        // The process is ended right after the crash screen is requested, so no code keeps running
        // in the crashed state.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
