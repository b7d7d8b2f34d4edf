/*
 * Hides the activity's fab once the animation ends, so it disappears only after the animation has
 * run; start, cancel and repeat do nothing.
 */
package app.main;

import android.animation.Animator;
import android.view.View;

import net.dallevan.mrpstore.MainActivity;

//自定义监听器，用于在动画结束后设置 View 的可见性
public final class ViewHideOnAnimEndListener implements Animator.AnimatorListener {
    public final MainActivity activity;

    public ViewHideOnAnimEndListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.activity.fab.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    /**
     * Cancelling an Animator also reports onAnimationEnd, so a cancelled animation still hides the
     * fab.
     */
    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
