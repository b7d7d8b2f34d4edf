// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// its float callbacks, under the name and members the code uses.
package tools;

import android.view.View;

public interface FloatingCallbacks {
    // the float was dragged and released
    void reportLocation(View view);

    void onShow();

    void onHide();

    void onCancel();

    // the float left its activity
    void dismiss();

    void onDestroy();
}
