package net.dallevan.mrpstore.Activity;

import android.view.View;

/**
 * Forwards a tap to adapter.clickListener with the holder's position. clickListener must be set before
 * the first tap.
 */
public final class LocalMrpClickListener implements View.OnClickListener {

    public final LocalMrpActivity.LocalFileAdapter adapter;

    public final LocalMrpActivity.LocalFileAdapter.FileViewHolder holder;

    public LocalMrpClickListener(LocalMrpActivity.LocalFileAdapter fileAdapter, LocalMrpActivity.LocalFileAdapter.FileViewHolder fileViewHolder) {
        this.adapter = fileAdapter;
        this.holder = fileViewHolder;
    }

    @Override
    public void onClick(View v) {
        int pos = holder.getAdapterPosition();
        adapter.clickListener.onPosition(pos);
    }
}
