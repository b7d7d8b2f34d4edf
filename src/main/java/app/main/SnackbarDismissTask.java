package app.main;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.BaseTransientBottomBar$c;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarManager;

public final class SnackbarDismissTask implements Runnable {
    public final Snackbar snackbar;

    public SnackbarDismissTask(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @Override
    public final void run() {
        BaseTransientBottomBar<?> bar=snackbar;
        SnackbarManager manager=SnackbarManager.getInstance();
        BaseTransientBottomBar$c callback=bar.m;
        boolean currentSnackbar=false;
        synchronized (manager.a){
            if (manager.c(callback)) currentSnackbar = true;
        }

        if (currentSnackbar) {
            snackbar.b(3);
        }
    }
}
