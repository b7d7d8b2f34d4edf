/*
 * Static helpers for device, package and file tasks, with no shared state between them. The
 * install check reads MyApplication.context, while the clipboard, sharing and settings helpers use
 * the Activity or Context the caller passes in. The file helpers print and swallow their I/O
 * exceptions, so callers get a default result instead of an exception: false from the MRPG check,
 * partial or empty text from the reader, and a silently incomplete write.
 */
package app.http2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

import net.dallevan.mrpstore.MyApplication;

import app.utils.ActivityUtils;

public final class DeviceUtils {
    /**
     * Prefers ActivityUtils' model name and adds Build.BRAND only when the model does not already
     * start with it, ignoring case. For example, brand "Foo" with model "foo 9" gives "foo 9",
     * while model "9" gives "Foo 9". The fallback path always joins BRAND and MODEL.
     */
    public static String getDeviceName() {
        String manufacturer;
        String model;
        if (ActivityUtils.isModelNameAvailable()) {
            model = ActivityUtils.getModelName();
            manufacturer = Build.BRAND;

            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        } else {
            model = Build.MODEL;
            manufacturer = Build.BRAND;
            return manufacturer + " " + model;
        }
    }

    /**
     * 判断应用是否已经安装
     * @param packageName 包名
     * @return 是否已安装
     */
    public static boolean isAppInstalled(String packageName){
        // A non-null launch intent settles the question quickly for packages that have a launcher
        // entry.
        boolean installed =MyApplication.context.getPackageManager().getLaunchIntentForPackage(packageName)!=null;
        if(installed){
            return true;
        }else{
            //无启动入口，再从已安装包列表中查找
            List<PackageInfo> packageInfos = MyApplication.context.getPackageManager().getInstalledPackages(0);
            // The scan compares exact package names, so case differences don't match.
            if(packageInfos != null){
                for(int i = 0; i < packageInfos.size(); i++){
                    String packName = packageInfos.get(i).packageName;
                    if(packName.equals(packageName)){
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static void copyToClipboard(Activity activity, String text) {
        // The clip gets a null label, and its text replaces whatever was on the primary clip.
        ClipboardManager clipboard = (ClipboardManager)(activity.getSystemService(Context.CLIPBOARD_SERVICE));
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static boolean isMrpgFile(File file) {
        // Stays false unless the first four bytes decode to MRPG; a failure to open or read also
        // leaves it false.
        boolean isMrpg = false;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            byte[] buffer = new byte[0x20];
            raf.seek(0);
            // A file shorter than four bytes reads fewer bytes, and the zero-filled remainder
            // keeps the signature from matching.
            raf.read(buffer, 0 , 4);
            buffer[4] = 0x00;
            String sign = new String(buffer, 0, 4);
            if(sign.contains("MRPG")) {
                isMrpg = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // When opening failed, raf is still null, and the exception from close is
                // swallowed by the empty catch.
                raf.close();
            } catch(Exception e) {
            }
        }
        return isMrpg;
    }

    /**
     * Returns null only when the file doesn't exist. Otherwise each line gets a trailing "\n",
     * even a last line that had none, so "a\nb" comes back as "a\nb\n". An empty file gives "",
     * and a read error returns the lines read so far.
     */
    public static String readTextFile(String fileName) {
        File file = new File(fileName);
        if(!file.exists()){
            return null;
        }
        String encoding = "UTF-8";
        String data = "";
        BufferedReader bufferedReader = null;
        try {
            InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file),  encoding);
            bufferedReader = new BufferedReader(streamReader);

            String lineTxt = null;
            while((lineTxt = bufferedReader.readLine()) != null){
                data += (lineTxt + "\n");
            }
            // The second close in finally has no effect, because closing an already closed
            // BufferedReader does nothing.
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                }catch(IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Creates any missing parent directories, then writes fileContent as UTF-8 with append set to
     * false, so an existing file is truncated and replaced.
     */
    public static void writeTextFile(String filePathName,String fileContent){
        File file = new File(filePathName);
        File dir = file.getParentFile();
        if (!dir.exists()){
            dir.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String encoding = "UTF-8";
        BufferedWriter bufferedWriter = null;
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file,false), encoding);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(fileContent);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * From API 24 on, a content Uri from FileProvider is used, with the authority built as the
     * package name plus ".FileProvider". Older versions pass a plain file Uri.
     */
    public static void shareFileViaBluetooth(Activity activity, File file) {
        Uri uri = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("*/*");
        // These grants let the receiving app open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Restricting the package means the chooser only offers activities from the system
        // Bluetooth package.
        intent.setPackage("com.android.bluetooth");
        activity.startActivity(Intent.createChooser(intent, "选择蓝牙应用"));
    }

    public static void openAppSettings(Context context,String applicationPackageName) {
        Intent intent = new Intent();
        // NEW_TASK is needed because the caller may pass a non-Activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details screen expects a package: Uri with the package name as its scheme-specific
        // part.
        Uri uri = Uri.fromParts("package",applicationPackageName, null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
