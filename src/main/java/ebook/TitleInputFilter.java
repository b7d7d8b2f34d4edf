package ebook;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a chapter title on one line: the title is written as a single line of MyEBook.con, so line
 * breaks typed or pasted into it are dropped.
 */
public class TitleInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String text = source.subSequence(start, end).toString();
        String oneLine = text.replace("\r", "").replace("\n", "");
        return oneLine.length() == text.length() ? null : oneLine;
    }
}
