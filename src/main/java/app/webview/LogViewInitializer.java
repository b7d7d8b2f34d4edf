/*
 * Wires up the log panel once its layout has been inflated, and attaches the clear and copy button
 * handlers to that layout.
 */
package app.webview;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import tools.ViewInitializer;

import app.http2.DeviceUtils;

import net.dallevan.mrpstore.R;
import net.dallevan.vmrp.XlVmrpActivity;

/**
 * Stores the inflated log panel's views on the activity. LogAppendTask appends to logTextView
 * and uses scrollView through those fields.
 */
public final class LogViewInitializer implements ViewInitializer {
    public final XlVmrpActivity activity;

    public LogViewInitializer(XlVmrpActivity xlVmrpActivity) {
        this.activity = xlVmrpActivity;
    }

    @Override
    public final void onViewCreated(View layout) {
        // A LogAppendTask skips appending while logTextView is null, so log lines only show once
        // these assignments have run.
        this.activity.logTextView = (TextView)layout.findViewById(R.id.log_textview);
        this.activity.scrollView = (ScrollView)layout.findViewById(R.id.log_scrollview);
        ((Button)layout.findViewById(R.id.clear_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LogViewInitializer.this.activity.logTextView.setText("");
                // Moves the scroll view to the bottom after clearing.
                LogViewInitializer.this.activity.scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        ((Button) layout.findViewById(R.id.copy_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Only non-empty text is copied, but the same toast is shown either way, even when
                // nothing was copied.
                String text = LogViewInitializer.this.activity.logTextView.getText().toString();
                if (text.length() > 0) {
                    DeviceUtils.copyToClipboard(LogViewInitializer.this.activity, text);
                }
                LogViewInitializer.this.activity.showToast("已复制");
            }
        });
    }
}
