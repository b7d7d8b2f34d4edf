/*
 * Forwards a tap on a list card to the adapter's PositionListener. It reads the holder's adapter
 * position at tap time, so the index reflects later inserts or removals. During a layout change
 * that position can be RecyclerView.NO_POSITION (-1), and it is passed on as is.
 */
package app.main;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final MrpListAdapter adapter;

    public final MrpListAdapter.ViewHolder holder;

    public ItemClickListener(MrpListAdapter adapter, MrpListAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int position = this.holder.getAdapterPosition();
        this.adapter.listener.onPosition(position);
    }
}
