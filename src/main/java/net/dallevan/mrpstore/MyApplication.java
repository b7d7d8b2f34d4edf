package net.dallevan.mrpstore;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

/**
 * The application: holds the app context that screens and helpers read statically. The code reads
 * it under four names; all four hold the same context, set before any screen class loads.
 */
public class MyApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("StaticFieldLeak")
    public static Context instance;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    @SuppressLint("StaticFieldLeak")
    public static Context INSTANCE;

    @Override
    public void onCreate() {
        super.onCreate();
        context = instance = appContext = INSTANCE = getApplicationContext();
    }
}
