/*
 * Adds one screenshot to the dialog's horizontal strip: run makes the scroll view visible, creates
 * an ImageView that adjusts its bounds and has small side padding, starts an asynchronous Glide
 * load of url into it, and appends it to the layout. It touches views, so it must run on the UI
 * thread, which is why MrpViewActivity posts it through runOnUiThread.
 */
package net.dallevan.mrpView;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

public final class ScreenshotRunnable implements Runnable {
	public final Activity activity;
	public final HorizontalScrollView scrollView;
	public final LinearLayout layout;
	public final String url;

	public ScreenshotRunnable(Activity activity, HorizontalScrollView scrollView, LinearLayout layout, String url) {
		this.activity = activity;
		this.scrollView = scrollView;
		this.layout = layout;
		this.url = url;
	}

	@Override
	public final void run() {
		scrollView.setVisibility(View.VISIBLE);
		ImageView img = new ImageView(activity);
		img.setAdjustViewBounds(true);
		img.setPadding(2, 0, 2, 0);
		Glide.with(activity).load(url).into(img);
		layout.addView(img);
	}
}
