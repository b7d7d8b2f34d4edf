/*
 * Forwards a long press on a download-history row to the adapter's longClickListener, passing the
 * pressed view and the holder's current adapter position.
 */
package net.dallevan.mrpstore.Activity;

import android.view.View;

public final class DownItemLongClickListener implements View.OnLongClickListener{

    public final DownActivity.DownListAdapter adapter;

    public final DownActivity.DownListAdapter.ItemHolder holder;

    public DownItemLongClickListener(DownActivity.DownListAdapter downListAdapter, DownActivity.DownListAdapter.ItemHolder itemHolder) {
        this.adapter = downListAdapter;
        this.holder = itemHolder;
    }

    @Override
    public boolean onLongClick(View v) {
        int pos = holder.getAdapterPosition();
        adapter.longClickListener.onPopupMenu(v, pos);
        // Returning true consumes the event, so a normal click does not also fire after the long
        // press.
        return true;
    }
}
