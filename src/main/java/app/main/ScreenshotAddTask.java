/*
 * Adds one screenshot to the detail view: it shows the horizontal strip, creates an ImageView in
 * the activity, has Glide load the URL into it and appends it to the container.
 * ScreenshotsCallback posts one of these per screenshot URL.
 */
package app.main;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

//加载一张截图
public final class ScreenshotAddTask implements Runnable {
    public final ScreenshotsCallback owner;
    public final String url;

    public ScreenshotAddTask(ScreenshotsCallback owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        owner.scrollView.setVisibility(HorizontalScrollView.VISIBLE);
        ImageView imgView = new ImageView(owner.activity);
        imgView.setAdjustViewBounds(true);
        // Keeps 2 px on each side so adjacent screenshots do not touch.
        imgView.setPadding(2, 0, 2, 0);
        // Using Glide to load the image
        Glide.with(owner.activity).load(url).into(imgView);

        // Add the image view to the container
        owner.container.addView(imgView);
    }
}
