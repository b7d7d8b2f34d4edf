/*
 * Sets text as the editor's initial surrounding text, starting at offset 0.
 */
package app.qqfile.ui;

import android.view.inputmethod.EditorInfo;

public final class EditorInfoUtils {
    public static void setSurroundingSubText(EditorInfo editorInfo, CharSequence text) {
        editorInfo.setInitialSurroundingSubText(text, 0);
    }
}
