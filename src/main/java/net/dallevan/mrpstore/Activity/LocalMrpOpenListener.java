package net.dallevan.mrpstore.Activity;

import app.emulator.EmulatorLauncher;
import app.http2.PositionListener;
import app.utils.ActivityUtils;

import java.io.File;

/**
 * Opens the tapped local file in the emulator dialog. The file name serves as its label, and
 * getScr supplies the screen ratio from the absolute path.
 */
public final class LocalMrpOpenListener implements PositionListener {

    public final LocalMrpActivity activity;

    @Override
    public void onPosition(int pos) {
        File f = activity.adapter.files.get(pos);
        String scrRatio = ActivityUtils.getScr(f.getAbsolutePath());
        EmulatorLauncher.showEmulatorDialog(activity, f, f.getName(), true, scrRatio);
    }

    public LocalMrpOpenListener(LocalMrpActivity localMrpActivity) {
        this.activity = localMrpActivity;
    }

}
