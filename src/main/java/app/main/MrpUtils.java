package app.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

import app.emulator.EmulatorLauncher;
import app.http2.DataCacheKey;
import app.http2.SignatureCheckActivity;
import app.paths.PathUtil;
import app.text.EditTextUtil;
import net.dallevan.mrpstore.Activity.LocalMrpActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;

public final class MrpUtils {
    public static String storageDir = PathUtil.join(androidx.activity.result.a_2.b("mythroad"), File.separator, "MrpStore");

    public static String downloadDir = Environment.DIRECTORY_DOWNLOADS;

    public static int downloadMode = 1;

    public final static void ensureDownloadDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public final static boolean isDebugBuild() {
        return MyApplication.instance.getPackageName().endsWith(".debug");
    }

    public final static void logDebug(String tag, String message) {
        if (isDebugBuild()) {
            Log.e(tag, message);
        }
    }

    public final static File getMythroadDir() {
        return new File(Environment.getExternalStorageDirectory(), "mythroad");
    }

    public final static File getTmpDir(Context context) {
        File tmpDir = new File(context.getExternalFilesDir(null), "tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

    public final static File getDownloadHistoryDir(Context context) {
        File historyDir = new File(context.getFilesDir(), "download_history");
        if (!historyDir.exists()) {
            historyDir.mkdirs();
        }
        return historyDir;
    }

    public final static void installApk(SignatureCheckActivity activity, File apkFile) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.b(activity, apkFile, activity.getPackageName() + ".FileProvider");
        } else {
            uri = Uri.fromFile(apkFile);
        }
        installApkFromUri(activity, uri);
    }

    public final static void installApkFromUri(SignatureCheckActivity activity, Uri uri) {
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(3);
        }
        intent.addFlags(268435456);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "无应用安装权限", 1).show();
        }
    }

    public final static String buildResUrl(String path) {
        String baseUrl;
        SharedPreferences preferences = MyApplication.instance.getSharedPreferences("data", 0);
        int netType = preferences.getInt("NetType", 0);
        if (netType != 1) {
            if (netType == 2) {
                baseUrl = "https://res.files-host.example" + path + "?c=example-repo";
            } else if (netType == 3) {
                baseUrl = "https://store.files-host.example" + path;
            } else if (netType != 4) {
                baseUrl = "http://mrp.files-host.example" + path;
            } else {
                baseUrl = "https://gh.files-host.example/https://github.com/example-user/example-repo/blob/master/" + path;
            }
        } else {
            String withDomain = MyApplication.instance.getSharedPreferences("data", 0).getString("CDN_HOST", "https://fastly.jsdelivr.net/gh/example-user/example-repo");
            baseUrl = withDomain + path;
        }
        return baseUrl;
    }

    public final static String getConfigValue(String key, String defaultValue) {
        String jsonStr = EmulatorLauncher.readUpdateJson(MyApplication.instance);
        if (jsonStr != null && q4.a_2.O(jsonStr)) {
            String value = p1.a_2.g(jsonStr).n(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return defaultValue;
    }

    public final static void loadIcon(Context context, ImageView imageView, int index) {
        StringBuilder builder = androidx.activity.result.a_2.b("/mrp-icon/");
        String path = EditTextUtil.concat("", index);
        path = new BigInteger(path, 10).toString(32);
        path = path.toUpperCase();
        loadImage(context, imageView, builder.append(path).append(".png").toString());
    }

    public final static void loadIconWithPlaceholder(Context context, ImageView imageView, int index) {
        StringBuilder builder = androidx.activity.result.a_2.b("/mrp-icon/");
        String path = EditTextUtil.concat("", index);
        path = new BigInteger(path, 10).toString(32);
        path = path.toUpperCase();
        loadImageWithPlaceholder(context, imageView, builder.append(path).append(".png").toString());
    }

    public final static void loadImage(Context context, ImageView imageView, String path) {
        com.bumptech.glide.l_2 requestManager = com.bumptech.glide.b_2.c(context).c(context);
        String url = buildResUrl(path);
        com.bumptech.glide.k_2 request = (com.bumptech.glide.k_2) ((com.bumptech.glide.k_2) new com.bumptech.glide.k_2<>(requestManager.a, requestManager, Bitmap.class, requestManager.b).v(com.bumptech.glide.l_2.k).A(url).k()).f();
        h2.h_2 options = new h2.h_2();
        com.bumptech.glide.k_2 request2 = (com.bumptech.glide.k_2) request.q(h2.k_2.c, options);
        request2.z(new r2.g_2<Bitmap>() {

            @Override
            public final void h(Object obj) {
                Bitmap resource = (Bitmap) obj;
                Matrix matrix = new Matrix();
                matrix.setScale(4.0f, 4.0f);
                Bitmap bitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, false);
                imageView.setImageBitmap(bitmap);
            }
        }, request2);
    }

    public final static void loadImageWithPlaceholder(Context context, ImageView imageView, String path) {
        com.bumptech.glide.l_2 requestManager = com.bumptech.glide.b_2.c(context).c(context);
        requestManager.k(new com.bumptech.glide.l_2.b_2(imageView));
        imageView.setImageResource(R.drawable.ic_mrp_universal_icon);
        String url = buildResUrl(path);
        imageView.setTag(url);
        requestManager = com.bumptech.glide.b_2.c(context).c(context);
        com.bumptech.glide.k_2 request = (com.bumptech.glide.k_2) ((com.bumptech.glide.k_2) new com.bumptech.glide.k_2<>(requestManager.a, requestManager, Bitmap.class, requestManager.b).v(com.bumptech.glide.l_2.k).A(url).k()).f();
        h2.h_2 options = new h2.h_2();
        com.bumptech.glide.k_2 request2 = (com.bumptech.glide.k_2) request.q(h2.k_2.c, options);
        request2.z(new r2.g_2<Bitmap>() {

            @Override
            public final void h(Object obj) {
                Bitmap resource = (Bitmap) obj;
                Matrix matrix = new Matrix();
                matrix.setScale(4.0f, 4.0f);
                Bitmap bitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, false);
                // Only apply if the view has not been rebound to another URL meanwhile
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, request2);
    }

    public final static File getIconCacheFile(LocalMrpActivity activity, int id) {
        StringBuilder builder = androidx.activity.result.a_2.b("/mrp-icon/");
        String rawStr = "";
        rawStr = EditTextUtil.concat(rawStr, id);
        String path = builder.append(new BigInteger(rawStr, 10).toString(32).toUpperCase()).append(".png").toString();
        String url = MrpUtils.buildResUrl(path);
        e2.f_2 glideUrl = new e2.f_2(url);
        DataCacheKey key = new DataCacheKey(glideUrl);
        String cacheKey = (new c2.j_2()).a(key);
        File diskCacheDir = new File(activity.getCacheDir(), "image_manager_disk_cache");
        int maxSize = 100000000;
        try {
            w1.a_2 cache = w1.a_2.y(diskCacheDir, maxSize);
            w1.a_2.e_2 snapshot = cache.w(cacheKey);
            if (snapshot != null) {
                return snapshot.a[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
