/*
 * Makes the activity's fab visible as soon as the animation starts, so the whole animation can be
 * seen; the other events do nothing.
 */
package app.main;

import android.animation.Animator;
import android.view.View;

import net.dallevan.mrpstore.MainActivity;

public final class ViewShowOnAnimStartListener implements Animator.AnimatorListener {
    public final MainActivity activity;

    public ViewShowOnAnimStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        this.activity.fab.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
    }

    /**
     * Nothing here undoes the show when the animation is cancelled.
     */
    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
