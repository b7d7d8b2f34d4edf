/*
 * On a click, picks the app file, takes the bitmap the dialog shows, and passes both to
 * EmulatorLauncher's shortcut dialog with the data's label and screen size. The target file is
 * used once it exists; the staging file stands in until then. Without a usable bitmap the bundled
 * universal MRP icon is used.
 */
package app.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import app.emulator.EmulatorLauncher;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.R;

/** Adds a launcher shortcut for the downloaded app, with the icon the dialog shows. */
public final class ShortcutClickListener implements View.OnClickListener {
    public final File stagingFile;
    public final File targetFile;
    public final Activity activity;
    public final JsonData data;
    public final ImageView iconView;

    public ShortcutClickListener(File stagingFile, File targetFile, SignatureCheckActivity activity, JsonData data, ImageView iconView) {
        this.stagingFile = stagingFile;
        this.targetFile = targetFile;
        this.activity = activity;
        this.data = data;
        this.iconView = iconView;
    }

    @Override
    public void onClick(View v) {
        File file = targetFile.exists() ? targetFile : stagingFile;
        Drawable drawable = iconView.getDrawable();
        // Only a BitmapDrawable yields a bitmap; any other drawable, or none at all (instanceof on
        // null is false), gives null here.
        Bitmap icon = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (icon == null) {
            // Fallback so a view without a bitmap still gives the shortcut the app's universal MRP
            // icon.
            icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_mrp_universal_icon);
        }
        EmulatorLauncher.showShortcutDialog(activity, file, data.getLabel(), icon, data.getScr());
    }
}
