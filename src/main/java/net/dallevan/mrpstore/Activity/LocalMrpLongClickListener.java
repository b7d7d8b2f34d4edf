package net.dallevan.mrpstore.Activity;

import android.view.View;

/**
 * Forwards a long press to adapter.longClickListener, passing holder.itemView and the holder's position. It
 * returns true, so the press is consumed.
 */
public final class LocalMrpLongClickListener implements View.OnLongClickListener {

    public final LocalMrpActivity.LocalFileAdapter adapter;

    public final LocalMrpActivity.LocalFileAdapter.FileViewHolder holder;

    public LocalMrpLongClickListener(LocalMrpActivity.LocalFileAdapter fileAdapter, LocalMrpActivity.LocalFileAdapter.FileViewHolder fileViewHolder) {
        this.adapter = fileAdapter;
        this.holder = fileViewHolder;
    }

    @Override
    public boolean onLongClick(View v) {
        int pos = holder.getAdapterPosition();
        adapter.longClickListener.onPopupMenu(holder.itemView, pos);
        return true;
    }
}
