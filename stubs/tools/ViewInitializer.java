// Stand-in for the floating-window library EasyFloat (com.lzf.easyfloat, not served by any registry):
// its OnInvokeView, under the name the code uses. Called once with the inflated float.
package tools;

import android.view.View;

public interface ViewInitializer {
    void onViewCreated(View view);
}
