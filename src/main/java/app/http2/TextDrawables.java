/*
 * Bitmap helpers: one draws a text badge into a new bitmap and wraps it as a drawable, the other
 * saves a bitmap as a PNG file.
 */
package app.http2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class TextDrawables {
    // A small badge: the text in white on a rounded rectangle of the given colour.
    public static BitmapDrawable createTextDrawable(float textSize, int color, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Padding is a quarter of the text size; at size 40 it is 10, so the width is the text
        // width plus 20 and the height is the font's line height plus 10.
        float padding = textSize / 4;
        int width = (int) Math.ceil(paint.measureText(text) + padding * 2);
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + padding);
        // Math.max keeps both sides at least 1, since createBitmap rejects zero, as a text size of
        // 0 would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, paint);
        paint.setColor(Color.WHITE);
        // The baseline sits padding/2 below the top minus the negative ascent, which splits the
        // vertical padding evenly above and below the line.
        canvas.drawText(text, padding, padding / 2 - metrics.ascent, paint);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    // Writes the bitmap as PNG to path, making its folder; false when that fails.
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect; the result is compress's
            // own success flag, and an IOException, including one on close, gives false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
