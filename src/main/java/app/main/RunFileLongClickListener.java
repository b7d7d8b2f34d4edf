/*
 * A long press on the detail button opens the emulator dialog for the downloaded file, but only
 * once the button text contains "运行"; before that the press does nothing.
 */
package app.main;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.io.File;

import app.emulator.EmulatorLauncher;
import app.http2.SignatureCheckActivity;
import net.dallevan.mrpstore.JsonData;

public final class RunFileLongClickListener implements View.OnLongClickListener {
    public final Button button;
    public final File stagingFile;
    public final File targetFile;
    public final Activity activity;
    public final JsonData data;

    public RunFileLongClickListener(Button button, File stagingFile, File targetFile, SignatureCheckActivity activity, JsonData data) {
        this.button = button;
        this.stagingFile = stagingFile;
        this.targetFile = targetFile;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (this.button.getText().toString().contains("运行")) {
            // Prefers the renamed copy when it exists, else the file as downloaded.
            File file = this.targetFile.exists() ? this.targetFile : this.stagingFile;
            // Passes false, where the click listener passes true for the same call.
            EmulatorLauncher.showEmulatorDialog(this.activity, file, this.data.getLabel(), false, this.data.getScr());
        }
        // Returns true in every case, so the long press is consumed and no click follows.
        return true;
    }
}
