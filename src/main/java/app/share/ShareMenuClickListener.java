package app.share;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.f_2;
import androidx.appcompat.widget.u0_2;

import java.util.ArrayList;
import java.util.List;

import net.dallevan.mrpstore.toolbox.tools.share.ShareFileActivity;

/**
 * Shows a popup listing the entries in items. The chosen one becomes the address in the share URL.
 */
public final class ShareMenuClickListener implements View.OnClickListener {
    public final ShareFileActivity activity;
    public final List items;

    @Override
    public final void onClick(View v) {
        u0_2 popupMenu = new u0_2(activity, v);
        f_2 menu = popupMenu.a;
        for (int i = 0; i < items.size(); i++) {
            // The item id equals the list index, which the click handler uses to look the entry
            // back up.
            menu.a(0, i, i, (String) items.get(i));
        }
        popupMenu.c = new u0_2.a_2() {
            @Override
            public final void onMenuItemClick(MenuItem item) {
                activity.ipIndex = item.getItemId();
                // The URL is built from the selected entry and the running server's port.
                activity.urlTextView.setText("http://" + (String) items.get(activity.ipIndex) + ":" + activity.httpServer.port);
            }
        };
        popupMenu.a();
    }

    public ShareMenuClickListener(ShareFileActivity activity, ArrayList list) {
        this.activity = activity;
        items = list;
    }
}
