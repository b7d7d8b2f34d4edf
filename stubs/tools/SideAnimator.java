// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// its OnFloatAnimator, under the name the code uses. app.anim.slide.SlideAnimator is the default one.
package tools;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import pattern.SidePattern;

public interface SideAnimator {
    Animator createEnterAnimator(View view, ViewGroup parentView, SidePattern sidePattern);

    Animator createExitAnimator(View view, ViewGroup parentView, SidePattern sidePattern);
}
