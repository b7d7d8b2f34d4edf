package ebook;

import android.os.Handler;
import android.widget.ScrollView;

/**
 * Scrolls a ScrollView from startScrollY down by distance over a short time, posting itself again
 * on the handler until the end is reached. startMillis is (int) System.currentTimeMillis() taken
 * when the scroll began.
 */
public class SmoothScrollRunnable implements Runnable {
    private static final int DURATION = 250;
    private static final int FRAME = 16;

    public final int startMillis;
    public final int startScrollY;
    public final int distance;
    public final ScrollView view;
    public final Handler handler;

    public SmoothScrollRunnable(int startMillis, int startScrollY, int distance, ScrollView view, Handler handler) {
        this.startMillis = startMillis;
        this.startScrollY = startScrollY;
        this.distance = distance;
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        int elapsed = (int) System.currentTimeMillis() - startMillis;
        float fraction = Math.min(1f, Math.max(0f, elapsed / (float) DURATION));
        view.scrollTo(view.getScrollX(), startScrollY + (int) (distance * fraction));
        if (fraction < 1f) {
            handler.postDelayed(this, FRAME);
        }
    }
}
