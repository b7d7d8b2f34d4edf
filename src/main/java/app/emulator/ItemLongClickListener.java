/*
 * Forwards a long press to the adapter's popupMenuListener with the card as the anchor and the
 * holder's current position, and returns true so the press is consumed.
 */
package app.emulator;

import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final EmulatorAdapter adapter;
    public final EmulatorAdapter.EmulatorViewHolder holder;

    public ItemLongClickListener(EmulatorAdapter adapter, EmulatorAdapter.EmulatorViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        int position = holder.getAdapterPosition();
        adapter.popupMenuListener.onPopupMenu(holder.card, position);

        return true;
    }
}
