// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// the float itself: holds the inflated layout, follows drags, reports the spot where a drag ends.
package floatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import config.FloatConfig;

public class FloatingView extends FrameLayout {
    public final FloatConfig config;
    public ViewGroup parentView;
    private final int touchSlop;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public FloatingView(Context context, FloatConfig config) {
        super(context);
        this.config = config;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater.from(context).inflate(config.layoutId, this, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        drag(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return true;
    }

    private void drag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                if (!dragging && Math.hypot(dx, dy) < touchSlop) {
                    break;
                }
                dragging = true;
                setTranslationX(getTranslationX() + dx);
                setTranslationY(getTranslationY() + dy);
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release this stub only reports where the float ended and leaves it there,
                // ignoring config.sidePattern; EasyFloat instead slides the float toward an edge
                // as that pattern asks.
                if (dragging && config.callbacks != null) {
                    config.callbacks.reportLocation(this);
                }
                dragging = false;
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (config.callbacks != null) {
            config.callbacks.dismiss();
        }
    }
}
