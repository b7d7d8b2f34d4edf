/*
 * Saves a captured bitmap as a PNG in a Screenshots folder under the external storage's DCIM or
 * Pictures directory. This happens only when the activity has storage permission. After a
 * successful write, the media scanner is asked to index the new file. Missing permission, a failed
 * save and a successful save each end with their own toast.
 */
package app.webview;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

import app.utils.ActivityUtils;

import app.http2.TextDrawables;

import net.dallevan.mrpstore.MainActivity;
import net.dallevan.vmrp.XlVmrpActivity;

public final class ScreenshotSaveListener implements DialogInterface.OnClickListener {
    public final XlVmrpActivity activity;
    public final String tag;
    public final Bitmap bitmap;

    public ScreenshotSaveListener(XlVmrpActivity xlVmrpActivity, String tag, Bitmap bitmap) {
        this.activity = xlVmrpActivity;
        this.tag = tag;
        this.bitmap = bitmap;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (MainActivity.hasStoragePermission(this.activity)) {
            // The file name joins the prefix, the tag, the current milliseconds, "_", the package
            // name and ".png". There is no separator between the tag and the time, so tag "A" at
            // 1000 ms gives "Screenshot_VMRP_A1000_" followed by the package name and ".png".
            String fileName = new StringBuilder("Screenshot_VMRP_").append(this.tag).append(System.currentTimeMillis())
                    .append("_").append(this.activity.getPackageName()).append(".png").toString();
            StringBuilder builder = new StringBuilder()
                    .append(Environment.getExternalStorageDirectory().getAbsolutePath());
            String separator = File.separator;
            // ActivityUtils.prefersDcim() picks the folder, giving a path such as the external
            // root followed by /DCIM/Screenshots/ and the file name.
            String path = builder.append(separator)
                    .append(ActivityUtils.prefersDcim() ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES).append(separator)
                    .append("Screenshots").append(separator).append(fileName).toString();
            if (TextDrawables.saveBitmap(path, this.bitmap)) {
                // The scan runs only after saveBitmap reports success, so a failed write is never
                // indexed.
                MediaScannerConnection.scanFile(this.activity, new String[]{new File(path).getAbsolutePath()}, null, null);
                this.activity.showToast("保存成功");
                return;
            }
            this.activity.showToast("保存失败");
            return;
        }
        this.activity.showToast("请授予存储权限");
    }
}
