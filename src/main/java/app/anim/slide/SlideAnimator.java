/*
 * Builds 500 ms slide-in and slide-out ObjectAnimators for a view inside a parent. Each create
 * call first refreshes the stored edge gaps from both views' global visible rects.
 * computeSlideProperty then picks translationX or translationY and an off-screen start value from
 * those gaps and the SidePattern ordinal. The enter animator runs from that start to the current
 * translation, and the exit animator runs the same values in reverse. The gap fields are shared
 * state, so computeSlideProperty reads whatever the last updateVisibleRects call left there.
 */
package app.anim.slide;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;
import pattern.SidePattern;
import tools.SideAnimator;

/**
 * 滑动动画
 */
public final class SlideAnimator implements SideAnimator {

    /**
     * Pixel distance from each view edge to the matching parent edge, set by updateVisibleRects;
     * negative when the view extends past that parent edge.
     */
    public int gapLeft;
    public int gapRight;
    public int gapTop;
    public int gapBottom;
    /**
     * Smaller of the left/right gaps and of the top/bottom gaps, compared in the default case to
     * choose the slide axis.
     */
    public int minHorizontalGap;
    public int minVerticalGap;
    /**
     * Reused buffers filled by getGlobalVisibleRect, so no Rect is allocated per animation.
     */
    public Rect viewRect;
    public Rect parentRect;

    public SlideAnimator() {
        viewRect = new Rect();
        parentRect = new Rect();
    }

    @Override
    public final ObjectAnimator createEnterAnimator(View view, ViewGroup parentView, SidePattern sidePattern) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parentView, "parentView");
        Intrinsics.checkNotNullParameter(sidePattern, "sidePattern");
        updateVisibleRects(view, parentView);

        // Enter runs from the off-screen value (second) back to the resting translation (third).
        Triple<String, Float, Float> slideProperty = computeSlideProperty(view, sidePattern);
        return ObjectAnimator.ofFloat(
                view, slideProperty.getFirst(), slideProperty.getSecond(), slideProperty.getThird()
        ).setDuration(500L);
    }

    @Override
    public final ObjectAnimator createExitAnimator(View view, ViewGroup parentView, SidePattern sidePattern) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parentView, "parentView");
        Intrinsics.checkNotNullParameter(sidePattern, "sidePattern");
        updateVisibleRects(view, parentView);

        Triple<String, Float, Float> slideProperty = computeSlideProperty(view, sidePattern);
        // Exit swaps the two values, so the view ends off-screen.
        return ObjectAnimator.ofFloat(
                view, slideProperty.getFirst(), slideProperty.getThird(), slideProperty.getSecond()
        ).setDuration(500L);
    }

    /**
     * 计算属性
     */
    public final Triple<String, Float, Float> computeSlideProperty(View view, SidePattern sidePattern) {
        float from = 0.0f;
        float to = 0.0f;
        String property = "translationX";
        switch (sidePattern.ordinal()) {
            case 0:
            case 5:
            case 12:
                // Ordinals 0, 5 and 12 enter from the nearer horizontal edge, and ties go to the
                // right. Example: gapLeft 30, gapRight 200, width 100 and translationX 0 give from
                // = -130, just past the left parent edge.
                if (gapLeft < gapRight) {
                    from = view.getTranslationX() + -(gapLeft + view.getWidth());
                } else {
                    from = getHorizontalOffset(view);
                }
                break;

            // Ordinals 1 and 8 always enter from the left, whatever the gaps.
            case 1:
            case 8:
                from = view.getTranslationX() + -(gapLeft + view.getWidth());
                break;

            // Ordinals 2 and 9 always enter from the right.
            case 2:
            case 9:
                from = getHorizontalOffset(view);
                break;

            // Ordinals 3 and 10 enter from the top: the view moves up by its height plus gapTop.
            case 3:
            case 10:
                from = view.getTranslationY() + -(gapTop + view.getHeight());
                property = "translationY";
                break;

            case 4:
            case 11:
                // Slides from the bottom edge: gapBottom plus height below the current place.
                from = view.getTranslationY() + (gapBottom + view.getHeight());
                property = "translationY";
                break;

            // Ordinals 6 and 13 enter from the nearer vertical edge, and ties go to the bottom.
            case 6:
            case 13:
                if (gapTop < gapBottom) {
                    from = view.getTranslationY() + -(gapTop + view.getHeight());
                } else {
                    from = view.getTranslationY() + (gapBottom + view.getHeight());
                }
                property = "translationY";
                break;

            default: {
                // Other ordinals slide along the axis with the smaller gap, and ties favour
                // horizontal. Example: minHorizontalGap 40 and minVerticalGap 40 give
                // translationX.
                if (minHorizontalGap <= minVerticalGap) {
                    if (gapLeft < gapRight) {
                        from = view.getTranslationX() + -(gapLeft + view.getWidth());
                    } else {
                        from = getHorizontalOffset(view);
                    }
                } else {
                    property = "translationY";
                    if (gapTop < gapBottom) {
                        from = view.getTranslationY() + -(gapTop + view.getHeight());
                    } else {
                        from = view.getTranslationY() + (gapBottom + view.getHeight());
                    }
                }
            }
            break;
        }
        // The end value is the current translation on the chosen axis, so the view settles where
        // it was before the animation.
        to = Intrinsics.areEqual(property, "translationX") ? view.getTranslationX() : view.getTranslationY();
        return new Triple<>(property, from, to);
    }

    public final void updateVisibleRects(View view, ViewGroup parentView) {
        view.getGlobalVisibleRect(viewRect);
        parentView.getGlobalVisibleRect(parentRect);

        // 计算view到父布局四个边之间的距离
        gapLeft = viewRect.left - parentRect.left;
        gapRight = parentRect.right - viewRect.right;
        gapTop = viewRect.top - parentRect.top;
        gapBottom = parentRect.bottom - viewRect.bottom;

        minHorizontalGap = Math.min(gapLeft, gapRight);
        minVerticalGap = Math.min(gapTop, gapBottom);
    }

    /**
     * Start value for entering from the right: gapRight plus the width pushes the view just past
     * the right parent edge. Example: gapRight 50, width 120 and translationX 10 give 180.
     */
    public final float getHorizontalOffset(View view) {
        return view.getTranslationX() + (gapRight + view.getWidth());
    }
}
