/*
 * Forwards a tap on a download-history row to the adapter's clickListener with the holder's
 * adapter position. The position is read at tap time, so a row that has moved reports its current
 * index.
 */
package net.dallevan.mrpstore.Activity;

import android.view.View;

public final class DownItemClickListener implements View.OnClickListener{

    public final DownActivity.DownListAdapter adapter;

    public final DownActivity.DownListAdapter.ItemHolder holder;

    public DownItemClickListener(DownActivity.DownListAdapter downListAdapter, DownActivity.DownListAdapter.ItemHolder itemHolder) {
        this.adapter = downListAdapter;
        this.holder = itemHolder;
    }

    @Override
    public void onClick(View v) {
        int pos = holder.getAdapterPosition();
        adapter.clickListener.onPosition(pos);
    }
}
