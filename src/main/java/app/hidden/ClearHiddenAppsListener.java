package app.hidden;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.hiddenapps.HiddenAppStore;
import app.http2.DeviceUtils;

/**
 * OK of the "clear hidden apps" dialog: empties the stored list of hidden emulators.
 */
public final class ClearHiddenAppsListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ClearHiddenAppsListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeviceUtils.writeTextFile(HiddenAppStore.hiddenAppsFile(context).getPath(), "[]");
        Toast.makeText(context, "已清除所有隐藏应用", Toast.LENGTH_SHORT).show();
    }
}
