/*
 * Makes a window draw edge to edge, with transparent system bars over the content.
 */
package display;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class WindowHelper {
    // Lays the content out behind the status and navigation bars, which turn transparent.
    public static void enableEdgeToEdge(Window window) {
        // Without this flag the window ignores the status and navigation bar colours set below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        // OR-ed into the current flags so ones set elsewhere survive; LAYOUT_STABLE keeps the
        // insets steady while bars show or hide.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
