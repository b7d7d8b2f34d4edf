/*
 * Static helpers shared across the store: storage and cache directories, resource URL building
 * from the "NetType" preference, APK installation, config lookup from the update JSON, icon
 * loading through Glide, and finding an icon's file in Glide's disk cache. Icon paths write the
 * numeric index in uppercase base 32 and pass through buildResUrl. Because of that, the URL, and
 * with it the Glide cache key, depends on the net type selected when the icon was loaded. Several
 * methods read MyApplication.context, so it must be set before they are called.
 */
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

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

import app.emulator.EmulatorLauncher;
import app.http2.DataCacheKey;
import app.files.FileUtils;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.mrpstore.R;

public final class MrpUtils {
    /**
     * Relative to the external storage root; getWorkDir resolves it there.
     */
    public static String storageDir = "mythroad" + File.separator + "MrpStore";

    public static String downloadDir = Environment.DIRECTORY_DOWNLOADS;

    /**
     * The default for the "DownloadManager" preference read by DownloadClickListener; 0 selects
     * the system downloader and any other value selects DownloadManager2.
     */
    public static int downloadMode = 1;

    public final static void ensureDownloadDir() {
        // The directory is created on demand; the result of mkdirs is not checked.
        File dir = new File(Environment.getExternalStorageDirectory(), downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public final static boolean isDebugBuild() {
        // A build counts as debug only when the package name ends with ".debug", so logDebug
        // prints nothing in any other build.
        return MyApplication.context.getPackageName().endsWith(".debug");
    }

    public final static void logDebug(String tag, String message) {
        if (isDebugBuild()) {
            Log.e(tag, message);
        }
    }

    public final static File getMythroadDir() {
        return new File(Environment.getExternalStorageDirectory(), "mythroad");
    }

    // The MRP editor's folder: <storage>/mythroad/MrpStore (its parent, mythroad, holds the MRPs).
    public final static File getWorkDir() {
        return new File(Environment.getExternalStorageDirectory(), storageDir);
    }

    public final static File getTmpDir(Context context) {
        // getExternalFilesDir can return null when external storage is unavailable; File then
        // treats the path as relative "tmp".
        File tmpDir = new File(context.getExternalFilesDir(null), "tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

    public final static File getDownloadHistoryDir(Context context) {
        // Kept in internal storage and created on first request.
        File historyDir = new File(context.getFilesDir(), "download_history");
        if (!historyDir.exists()) {
            historyDir.mkdirs();
        }
        return historyDir;
    }

    public final static void installApk(SignatureCheckActivity activity, File apkFile) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        installApkFromUri(activity, uri);
    }

    public final static void installApkFromUri(SignatureCheckActivity activity, Uri uri) {
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so it has to come before addFlags(NEW_TASK); in the
            // reverse order NEW_TASK would be lost.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // From Android O on, installing needs the user to allow installs from this app; without
        // that, only a toast is shown and no settings screen is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "无应用安装权限", Toast.LENGTH_LONG).show();
        }
    }

    public final static String buildResUrl(String path) {
        String baseUrl;
        SharedPreferences preferences = MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // NetType 1 uses the CDN_HOST preference or its default CDN base; 2, 3 and 4 each use a
        // fixed host, with 2 adding a query string after the path and 4 going through a proxy
        // prefix; 0 and any other value use the plain http host. path is appended directly, so it
        // must start with '/'.
        int netType = preferences.getInt("NetType", 0);
        if (netType != 1) {
            if (netType == 2) {
                baseUrl = "https://res.files-host.example" + path + "?c=example-repo";
            } else if (netType == 3) {
                baseUrl = "https://store.files-host.example" + path;
            } else if (netType != 4) {
                baseUrl = "http://mrp.files-host.example" + path;
            } else {
                baseUrl = "https://gh.files-host.example/https://github.com/example-user/example-repo/blob/master" + path;
            }
        } else {
            // CDN_HOST, when stored, replaces the default base entirely.
            String cdnHost = MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("CDN_HOST", "https://fastly.jsdelivr.net/gh/example-user/example-repo");
            baseUrl = cdnHost + path;
        }
        return baseUrl;
    }

    public final static String getConfigValue(String key, String defaultValue) {
        String jsonStr = EmulatorLauncher.readUpdateJson(MyApplication.context);
        // A missing or empty update JSON, or a missing or empty value for the key, yields
        // defaultValue; malformed JSON makes parseObject throw to the caller.
        if (jsonStr != null && FileUtils.isNotEmpty(jsonStr)) {
            String value = JSON.parseObject(jsonStr).getString(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return defaultValue;
    }

    public final static void loadIcon(Context context, ImageView imageView, int index) {
        StringBuilder builder = new StringBuilder("/mrp-icon/");
        String path = String.valueOf(index);
        // Index 1234 is 1·1024 + 6·32 + 18, giving base-32 "16i", uppercased to "16I" and then
        // "/mrp-icon/16I.png"; a negative index keeps its minus sign.
        path = new BigInteger(path, 10).toString(32);
        path = path.toUpperCase();
        loadImage(context, imageView, builder.append(path).append(".png").toString());
    }

    public final static void loadIconWithPlaceholder(Context context, ImageView imageView, int index) {
        StringBuilder builder = new StringBuilder("/mrp-icon/");
        String path = String.valueOf(index);
        // Same path scheme as loadIcon, but the load goes through the placeholder variant.
        path = new BigInteger(path, 10).toString(32);
        path = path.toUpperCase();
        loadImageWithPlaceholder(context, imageView, builder.append(path).append(".png").toString());
    }

    public final static void loadImage(Context context, ImageView imageView, String path) {
        RequestManager requestManager = Glide.with(context);
        String url = buildResUrl(path);
        requestManager.asBitmap().load(url).centerInside().into(new CustomTarget<Bitmap>() {

            @Override
            public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Matrix matrix = new Matrix();
                matrix.setScale(4.0f, 4.0f);
                // The bitmap is enlarged four times, so a 16×16 icon becomes 64×64; filtering is
                // off, which keeps hard pixel edges instead of blurring them.
                Bitmap bitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, false);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public final void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
            }
        });
    }

    public final static void loadImageWithPlaceholder(Context context, ImageView imageView, String path) {
        RequestManager requestManager = Glide.with(context);
        requestManager.clear(imageView);
        // The generic icon is shown at once, so a recycled view never keeps the previous entry's
        // icon while the new one loads.
        imageView.setImageResource(R.drawable.ic_mrp_universal_icon);
        String url = buildResUrl(path);
        // The tag records which URL this view currently expects; onResourceReady compares against
        // it.
        imageView.setTag(url);
        requestManager = Glide.with(context);
        requestManager.asBitmap().load(url).centerInside().into(new CustomTarget<Bitmap>() {

            @Override
            public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Matrix matrix = new Matrix();
                matrix.setScale(4.0f, 4.0f);
                Bitmap bitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, false);
                // Only apply if the view has not been rebound to another URL meanwhile
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public final void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
            }
        });
    }

    /**
     * Finds the original downloaded data for an icon in Glide's disk cache, or returns null. The
     * key is rebuilt from the URL the current NetType produces, so an icon loaded under another
     * net type is not found.
     */
    public final static File getIconCacheFile(Context context, int id) {
        StringBuilder builder = new StringBuilder("/mrp-icon/");
        String path = builder.append(new BigInteger(String.valueOf(id), 10).toString(32).toUpperCase()).append(".png").toString();
        String url = MrpUtils.buildResUrl(path);
        GlideUrl glideUrl = new GlideUrl(url);
        DataCacheKey key = new DataCacheKey(glideUrl);
        String cacheKey = (new SafeKeyGenerator()).getSafeKey(key);
        // This is Glide's default disk cache directory name.
        File diskCacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
        int maxSize = 100000000;
        try {
            // App version 1 and one value per entry match Glide's own cache settings; a different
            // header would make DiskLruCache treat the journal as unusable.
            DiskLruCache cache = DiskLruCache.open(diskCacheDir, 1, 1, maxSize);
            DiskLruCache.Value snapshot = cache.get(cacheKey);
            // The cache is closed before the file is returned; the File is only a path and may
            // later be evicted by Glide.
            cache.close();
            if (snapshot != null) {
                return snapshot.getFile(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when there is no entry for the key or opening the cache failed.
        return null;
    }
}
