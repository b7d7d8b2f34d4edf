/*
 * On click, shows a popup menu listing the address strings in items. Choosing one stores its index
 * as activity.ipIndex and writes an http URL, made from that address and the HTTP server's port,
 * into ipText.
 */
package app.share;

import android.view.MenuItem;
import android.view.View;

import android.view.Menu;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import net.dallevan.mrpstore.toolbox.tools.share.ShareFileActivity;

public final class ShareMenuClickListener implements View.OnClickListener {
    public final ShareFileActivity activity;
    public final List items;

    @Override
    public final void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < items.size(); i++) {
            // The item id and order are both the list index, so getItemId maps a choice straight
            // back to its entry in items.
            menu.add(0, i, i, (String) items.get(i));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                activity.ipIndex = item.getItemId();
                activity.ipText.setText("http://" + (String) items.get(activity.ipIndex) + ":" + activity.httpServer.port);
                return true;
            }
        });
        popupMenu.show();
    }

    public ShareMenuClickListener(ShareFileActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }
}
