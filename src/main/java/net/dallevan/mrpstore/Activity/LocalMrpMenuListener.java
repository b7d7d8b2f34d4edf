package net.dallevan.mrpstore.Activity;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.io.File;

import app.emulator.OnPopupMenuListener;

/**
 * Builds the popup menu for a long-pressed local file. The numbers 0, 1, 3 and 4 here mirror the
 * cases LocalMrpMenuItemListener switches on, so change both together.
 */
public final class LocalMrpMenuListener implements OnPopupMenuListener {

    public final LocalMrpActivity activity;

    @Override
    public void onPopupMenu(View v, int pos) {
        File file = activity.adapter.files.get(pos);
        PopupMenu popup = new PopupMenu(activity, v);
        popup.getMenu().add(Menu.NONE, 0, 0, "查看详情");
        popup.getMenu().add(Menu.NONE, 1, 1, "添加到桌面");
        popup.getMenu().add(Menu.NONE, 3, 3, "删除");
        popup.getMenu().add(Menu.NONE, 4, 4, "分享");
        popup.setOnMenuItemClickListener(new LocalMrpMenuItemListener(this, file));
        popup.show();
    }

    public LocalMrpMenuListener(LocalMrpActivity localMrpActivity) {
        this.activity = localMrpActivity;
    }

}
