// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// its SidePattern enum; app.anim.slide.SlideAnimator switches on these ordinals.
package pattern;

public enum SidePattern {
    DEFAULT, LEFT, RIGHT, TOP, BOTTOM, AUTO_HORIZONTAL, AUTO_VERTICAL, AUTO_SIDE,
    RESULT_LEFT, RESULT_RIGHT, RESULT_TOP, RESULT_BOTTOM, RESULT_HORIZONTAL, RESULT_VERTICAL, RESULT_SIDE
}
