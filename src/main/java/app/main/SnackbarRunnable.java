/*
 * Shows an indefinite snackbar pinned to the top of MainActivity's content view. Its "查看" (view)
 * action opens the detail dialog for the given entry. The user can drag it away, and a delayed
 * task dismisses it after duration seconds if it is still showing.
 */
package app.main;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.snackbar.Snackbar;

import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.MainActivity;

public final class SnackbarRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final JsonData data;
    public final int duration;

    public SnackbarRunnable(MainActivity activity, String message, JsonData data, int duration) {
        this.activity = activity;
        this.message = message;
        this.data = data;
        this.duration = duration;
    }
    @Override
    public final void run() {
        // LENGTH_INDEFINITE means the bar leaves only through the swipe or the scheduled dismiss
        // task.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        View view = snackbar.getView();
        // The snackbar view is expected to carry FrameLayout params; setting gravity TOP moves it
        // from the bottom to the top edge.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.TOP;
        view.setLayoutParams(params);
        snackbar.setAction("查看", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no entry to show, the action only displays a "not found" toast.
                if (data == null) {
                    activity.showToast("未找到应用");
                    return;
                }
                AppDetailDialog.showAppDialog(activity, data,0);
            }
        });
        // One-element arrays let the anonymous listener update the touch-down point, since
        // captured locals must be effectively final.
        final float[] startY = new float[1];
        final float[] startX = new float[1];
        snackbar.getView().setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY[0] = event.getRawY();
                        startX[0] = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used, so the measured drag does not shift as
                        // the view itself is translated.
                        float deltaY = event.getRawY() - startY[0];
                        float deltaX = event.getRawX() - startX[0];
                        // Fade out while the bar is dragged up or sideways
                        if (Math.abs(deltaY) > Math.abs(deltaX)) {
                            if (deltaY < 0) {
                                v.setTranslationY(deltaY);
                                v.setAlpha(1 - Math.min(Math.abs(deltaY) / 200, 1));
                            }
                        } else {
                            v.setTranslationX(deltaX);
                            v.setAlpha(1 - Math.min(Math.abs(deltaX) / 200, 1));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // On release, more than 100 pixels of translation on either axis dismisses
                        // the bar; a 150-pixel left drag dismisses it, and a 60-pixel one animates
                        // back to full opacity.
                        if (Math.abs(v.getTranslationY()) > 100 || Math.abs(v.getTranslationX()) > 100) {
                            snackbar.dismiss();
                        } else {
                            v.animate().translationX(0).translationY(0).alpha(1).start();
                        }
                        return true;
                }
                return false;
            }

        });
        snackbar.show();
        // new Handler() binds to the current thread's Looper, so this run must execute on a thread
        // that has one, such as the main thread.
        Handler handler=new Handler();
        Runnable dismissTask= new SnackbarDismissTask(snackbar);
        // Duration is in seconds, so 5 posts the dismiss task after 5000 ms.
        handler.postDelayed(dismissTask,duration*1000L);
    }
}
