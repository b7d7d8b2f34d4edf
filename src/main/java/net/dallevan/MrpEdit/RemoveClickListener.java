/*
 * Handles taps on a row's remove button. It reads the row's position when the tap happens, so the
 * position stays correct after earlier removals.
 */
package net.dallevan.MrpEdit;

import android.view.View;

import net.dallevan.mrpstore.R;

public final class RemoveClickListener implements View.OnClickListener
{
    public final FileListAdapter adapter;
    public final FileListAdapter.FileViewHolder holder;

    public RemoveClickListener(FileListAdapter adapter, FileListAdapter.FileViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v)
    {
        int position = this.holder.getAdapterPosition();
        // The adapter's listener must be a MrpPackFragment.FileRemoveHandler, or this cast throws.
        MrpPackFragment.FileRemoveHandler handler = (MrpPackFragment.FileRemoveHandler)this.adapter.listener;
        if(v.getId() == R.id.item_file_remove)
        {
            // The entry is removed from the handler fragment's list, then that fragment's adapter
            // refreshes every row.
            handler.fragment.fileList.remove(position);
            handler.fragment.fileAdapter.notifyDataSetChanged();
        }
    }
}
