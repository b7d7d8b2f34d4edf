// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// its FloatConfig, with the fields the code sets and reads.
package config;

import app.anim.slide.SlideAnimator;
import kotlin.Pair;
import pattern.SidePattern;
import tools.FloatingCallbacks;
import tools.SideAnimator;
import tools.ViewInitializer;

public final class FloatConfig {
    public int layoutId;
    public ViewInitializer invokeView;
    // position in the activity's content frame; null: placed by gravity and offsetPair
    public Pair<Integer, Integer> locationPair;
    public Pair<Integer, Integer> offsetPair = new Pair<>(0, 0);
    public int gravity;
    public FloatingCallbacks callbacks;
    public boolean isAnimating;
    public SideAnimator floatAnimator = new SlideAnimator();
    public SidePattern sidePattern = SidePattern.DEFAULT;
}
