/*
 * Runnable that NumberResponseCallback posts to the UI thread; run writes the parsed count into
 * that callback's TextView as text and then makes the view visible.
 */
package app.main;

import android.view.View;

public final class CountUpdater implements Runnable {
    public final NumberResponseCallback owner;

    public final int count;

    public CountUpdater(NumberResponseCallback owner, int count) {
        this.owner = owner;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.textView.setText(String.valueOf(this.count));
        this.owner.textView.setVisibility(View.VISIBLE);
    }
}
