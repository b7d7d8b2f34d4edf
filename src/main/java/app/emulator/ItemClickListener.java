/*
 * Forwards a card tap to the adapter's itemClickListener, passing the holder's position at tap
 * time; that listener must be set before any row is tapped.
 */
package app.emulator;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final EmulatorAdapter adapter;
    public final EmulatorAdapter.EmulatorViewHolder holder;

    public ItemClickListener(EmulatorAdapter adapter, EmulatorAdapter.EmulatorViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        int position = holder.getAdapterPosition();
        adapter.itemClickListener.onPosition(position);
    }
}
