package app.main;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarDismissTask implements Runnable {
    public final Snackbar snackbar;

    public SnackbarDismissTask(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @Override
    public final void run() {
        // Dismisses the bar only while it is still shown or queued.
        if (snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
    }
}
