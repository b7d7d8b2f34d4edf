package app.text;

import android.widget.EditText;

public final class EditTextUtil {
    // The field's text as a String ("" when empty).
    public static String getText(EditText editText) {
        return String.valueOf(editText.getText());
    }
}
