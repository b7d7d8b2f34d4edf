package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {

    // Human readable size, e.g. 1290000 -> "1.23MB".
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.00").format(value) + units[unit];
    }

    // Total bytes of a file or of everything below a folder.
    public static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }

    // Deletes the file or folder tree at path, the root included.
    public static void clean(String path) {
        deleteTree(new File(path));
    }

    private static void deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteTree(f);
            }
        }
        file.delete();
    }

    // Copies src to dst, making dst's folder first.
    public static void copyFile(String src, String dst) {
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Renames the file inside its own folder.
    public static void moveFile(File file, String newName) {
        File target = new File(file.getParentFile(), newName);
        if (target.exists()) {
            target.delete();
        }
        file.renameTo(target);
    }

    // Copies the document into a file in the cache folder; null when it cannot be read.
    public static File copyToTemp(Context context, DocumentFile document) {
        try {
            File temp = File.createTempFile("saf", ".tmp", context.getCacheDir());
            try (InputStream in = context.getContentResolver().openInputStream(document.getUri());
                 OutputStream out = new FileOutputStream(temp)) {
                if (in == null) {
                    temp.delete();
                    return null;
                }
                copy(in, out);
            }
            return temp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Extracts the zip into outDir; entries that would land outside outDir are skipped.
    public static void unzip(InputStream input, String outDir) throws IOException {
        File dir = new File(outDir);
        String dirPath = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(dirPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os);
                }
            }
        }
    }

    // file:// gives its path; content:// gives the file behind it when that can be found, else null.
    public static File getFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                && DocumentsContract.isDocumentUri(context, uri)) {
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                return new File(Environment.getExternalStorageDirectory(), parts[1]);
            }
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null) {
                    return new File(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Extension with its dot (".mrp"), "" when the name has none.
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    // Screen size as "WxH", e.g. "240x320".
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    // The file in mythroad that holds an MRP's resources is named by the MRP's internal file name.
    public static String getResName(String fileName) {
        return new File(fileName.trim()).getName();
    }

    // The store name as a URL query value.
    public static String cleanName(String name) {
        try {
            return URLEncoder.encode(name.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.trim().length() != 0;
    }

    public static boolean isValidJson(String s) {
        return JSON.isValid(s);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
