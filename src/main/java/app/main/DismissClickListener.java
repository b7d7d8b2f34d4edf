package app.main;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final androidx.appcompat.app.d dialog;

    public DismissClickListener(androidx.appcompat.app.d dialog) {
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        androidx.appcompat.app.d dialog = this.dialog;
        dialog.dismiss();
    }
}
