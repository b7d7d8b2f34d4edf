/*
 * Callback for a long-pressed row, given the anchor view and its position.
 */
package app.emulator;

import android.view.View;

public interface OnPopupMenuListener {
    void onPopupMenu(View view, int position);
}
