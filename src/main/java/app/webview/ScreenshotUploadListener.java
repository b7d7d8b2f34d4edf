/*
 * Uploads a captured screenshot. The bitmap is center-cropped to 3:4 when needed and scaled to
 * 240x320. It is rejected if every pixel has the same color; otherwise it is saved as a PNG in the
 * temp directory. The file is then posted on a background thread to an upload URL built from a
 * configured host, and the result comes back to the UI thread as a toast.
 */
package app.webview;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import app.utils.ActivityUtils;

import app.http2.TextDrawables;

import app.main.MrpUtils;

import net.dallevan.vmrp.XlVmrpActivity;

public final class ScreenshotUploadListener implements DialogInterface.OnClickListener {
    public final XlVmrpActivity activity;
    public final Bitmap bitmap;
    public final int appId;

    public ScreenshotUploadListener(XlVmrpActivity xlVmrpActivity, Bitmap bitmap, int appId) {
        this.activity = xlVmrpActivity;
        this.bitmap = bitmap;
        this.appId = appId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Bitmap source = this.bitmap;
        Bitmap scaled;
        if (source == null) {
            scaled = null;
        } else {
            // crop the center to a 3:4 ratio before scaling to 240x320
            if (Math.abs((float) source.getWidth() / source.getHeight() - (float) 240 / 320) > 0.01f) {
                int width = source.getWidth();
                int height = source.getHeight();
                float ratio = (float) 3 / 4;
                float widthF = width;
                float heightF = height;
                int cropWidth;
                int cropHeight;
                // A source wider than 3:4 keeps its full height and loses width; otherwise it
                // keeps its width and loses height. In both cases the kept area is centered.
                if (widthF / heightF > ratio) {
                    cropWidth = (int) (heightF * ratio);
                    cropHeight = height;
                } else {
                    cropHeight = (int) (widthF / ratio);
                    cropWidth = width;
                }
                source = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
            }
            // A source that is already near 3:4 skips the crop and is only scaled, with filtering.
            scaled = Bitmap.createScaledBitmap(source, 240, 320, true);
        }
        // The millisecond timestamp gives each upload its own file name in the temp directory.
        File file = new File(MrpUtils.getTmpDir(this.activity),
                new StringBuilder("screenshot_").append(System.currentTimeMillis()).append(".png").toString());
        // an image whose pixels all share one color is rejected
        boolean singleColor = false;
        if (scaled != null) {
            int width = scaled.getWidth();
            int height = scaled.getHeight();
            int pixelCount = width * height;
            // Zero pixels skips the check, so pixels[0] is never read from an empty array; a null
            // bitmap skips it too.
            if (pixelCount != 0) {
                int[] pixels = new int[pixelCount];
                // The stride equals the width, so the array holds the rows back to back.
                scaled.getPixels(pixels, 0, width, 0, 0, width, height);
                int firstPixel = pixels[0];
                singleColor = true;
                for (int index = 1; index < pixelCount; index++) {
                    if (pixels[index] != firstPixel) {
                        singleColor = false;
                        break;
                    }
                }
            }
        }
        if (singleColor) {
            this.activity.showToast("图片校验失败，请重新截屏");
        } else if (TextDrawables.saveBitmap(file.getAbsolutePath(), scaled)) {
            this.activity.showToast("上传中");
            final String uploadUrl = MrpUtils.getConfigValue("sai_api_host", "http://localhost") + "/mrp/api.php?action=uploadImgc&appid=" + this.appId + "&userId=0";
            // The upload runs on a new thread, and its toast is posted back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    String response = null;
                    HttpURLConnection httpURLConnection = null;
                    try {
                        httpURLConnection = ActivityUtils.openConnection(uploadUrl);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        // If the copy fails, the stream is closed and any close error is attached
                        // as suppressed before rethrowing, matching try-with-resources.
                        try {
                            ActivityUtils.copyFileTo(file, outputStream);
                        } catch (Throwable th) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable closeError) {
                                    th.addSuppressed(closeError);
                                }
                            }
                            throw th;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        // The response is read only after the request body stream has been closed.
                        response = ActivityUtils.readResponse(httpURLConnection);
                    } catch (Exception e) {
                        // Any exception leaves response null, which produces the failure message
                        // below.
                        e.printStackTrace();
                    } finally {
                        // The connection is disconnected whether the upload succeeded or threw.
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }
                    String message = "上传失败";
                    // Any non-null response counts as success, whatever it contains.
                    if (response != null) {
                        MrpUtils.logDebug("XlVmrpActivity", "Upload log " + response);
                        message = "上传成功";
                    }
                    final String result = message;
                    ScreenshotUploadListener.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ScreenshotUploadListener.this.activity.showToast(result);
                        }
                    });
                }
            }).start();
        } else {
            this.activity.showToast("图片处理失败，请重试");
        }
    }
}
