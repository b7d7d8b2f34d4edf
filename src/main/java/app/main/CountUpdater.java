package app.main;

import android.view.View;
import android.widget.TextView;

public final class CountUpdater implements Runnable {
    public final NumberResponseCallback owner;

    public final int count;

    public CountUpdater(NumberResponseCallback owner, int count) {
        this.owner = owner;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NumberResponseCallback callback = this.owner;
        int value = this.count;
        TextView textView = callback.textView;
        String valueOf = String.valueOf(value);
        textView.setText(valueOf);
        callback.textView.setVisibility(View.VISIBLE);
    }
}
