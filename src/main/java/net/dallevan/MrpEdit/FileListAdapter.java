/*
 * Backs a RecyclerView of file rows, where each row shows an entry's file name and a remove
 * button. onCreateViewHolder inflates a row and wires its button to a RemoveClickListener holding
 * this adapter and that holder. onBindViewHolder then fills the name from the entry at the bound
 * position.
 */
package net.dallevan.MrpEdit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import model.FileEntry;

import net.dallevan.mrpstore.R;

public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface FileRemoveListener
    {
    }

    public static final class FileViewHolder extends RecyclerView.ViewHolder
    {
        public TextView  fileName;
        public Button    removeButton;

        public FileViewHolder(View itemLayout)
        {
            super(itemLayout);
            // The row layout's root must be a CardView, or this cast throws ClassCastException.
            CardView card = (CardView)itemLayout;
            this.fileName       = itemLayout.findViewById(R.id.item_file_text);
            this.removeButton   = itemLayout.findViewById(R.id.item_file_remove);
        }
    }

    public final List<FileEntry> files;
    public FileRemoveListener listener;
    public Context context;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show once the
     * adapter is notified.
     */
    public FileListAdapter(ArrayList<FileEntry> files)
    {
        this.files = files;
    }

    @Override
    public int getItemCount()
    {
        return this.files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The context comes from the first parent seen and is reused for every later row.
        if(this.context == null)
            this.context = parent.getContext();

        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_file_item, parent, false);
        FileViewHolder holder = new FileViewHolder(view);
        holder.removeButton.setOnClickListener(new RemoveClickListener(this, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        FileViewHolder holder = (FileViewHolder)viewHolder;
        FileEntry file = this.files.get(position);
        holder.fileName.setText(file.file.getName());
    }
}
