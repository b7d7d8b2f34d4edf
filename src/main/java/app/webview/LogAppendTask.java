/*
 * A Runnable that appends one colored log line to the activity's log text view and then scrolls
 * the log panel to the bottom. The color is chosen from level markers found in the text. The views
 * are read from owner.activity, where LogViewInitializer stores them, and each step is skipped
 * while its view is still null.
 */
package app.webview;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class LogAppendTask implements Runnable {
    public final net.dallevan.vmrp.ActivityConsoleListener owner;
    public final String message;

    public LogAppendTask(net.dallevan.vmrp.ActivityConsoleListener owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        String line = this.message;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(line + "\n");
        // The first marker that matches wins, so a line containing both "-ERROR" and "-WARN" is
        // red. A line with no marker stays black.
        int colorRes = android.R.color.black;
        if (line.contains("-ERROR")) {
            colorRes = android.R.color.holo_red_dark;
        } else if (line.contains("-WARN")) {
            colorRes = android.R.color.holo_orange_dark;
        } else if (line.contains("-DEBUG")) {
            colorRes = android.R.color.holo_blue_dark;
        }
        // The span covers the line plus the appended newline.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(owner.activity, colorRes)), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = owner.activity.logTextView;
        if (textView != null) {
            textView.append(spannableStringBuilder);
        }
        // The scroll is posted to the view's queue, so it runs after the current append instead of
        // during it.
        View view = owner.activity.scrollView;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    owner.activity.scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }
}
