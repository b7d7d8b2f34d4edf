/*
 * Dialog button handler that copies its stored text to the clipboard through DeviceUtils, then
 * shows a confirmation message in the share activity.
 */
package app.share;

import android.content.DialogInterface;

import app.http2.DeviceUtils;

import net.dallevan.mrpstore.toolbox.tools.share.ShareFileActivity;

public final class CopyLinkClickListener implements DialogInterface.OnClickListener {
    public final ShareFileActivity activity;
    public final String text;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DeviceUtils.copyToClipboard(activity, text);
        activity.showMessage("已复制到剪贴板");
    }

    public CopyLinkClickListener(ShareFileActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
}
