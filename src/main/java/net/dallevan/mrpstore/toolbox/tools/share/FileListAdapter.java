/*
 * Binds a list of files to RecyclerView rows that show each file's name and formatted size. The
 * adapter keeps the list reference given to its constructor, so later changes to that list appear
 * once the adapter is notified. Each row's card gets a FileMenuClickListener built from this
 * adapter and that row's holder. That listener reads clickListener when tapped, so clickListener
 * must be set before the first tap.
 */
package net.dallevan.mrpstore.toolbox.tools.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dallevan.mrpstore.R;

import app.files.FileUtils;

public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<File> files;
    public Context context;
    public FileItemClickListener clickListener;

    /**
     * Declares no methods. FileMenuClickListener casts whatever is stored in clickListener to
     * ShareFileActivity.FileClickHandler.
     */
    public interface FileItemClickListener {

    }

    public FileListAdapter(ArrayList<File> files) {
        this.files = files;
    }

    @Override
    public final int getItemCount() {
        return files.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        FileViewHolder holder = (FileViewHolder) viewHolder;
        // The tap menu looks up the file in the activity's sharedFiles at this same position, so
        // the two lists must stay in the same order.
        File file = files.get(position);
        holder.nameText.setText(file.getName());
        // File.length gives 0 for a missing file, so such a row shows a zero size instead of
        // failing.
        holder.sizeText.setText(FileUtils.formatSize(file.length()));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the first parent and reused for every later inflation.
        if (context == null)
            context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself.
        View root = LayoutInflater.from(context).inflate(R.layout.list_item_sharefile, parent, false);
        FileViewHolder holder = new FileViewHolder(root);
        holder.card.setOnClickListener(new FileMenuClickListener(this, holder));
        return holder;
    }

    public static final class FileViewHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public TextView nameText;
        public TextView sizeText;

        public FileViewHolder(View v) {
            super(v);
            // The layout's root view must be a CardView, or this cast throws ClassCastException.
            card = (CardView) v;
            nameText = v.findViewById(R.id.text_filename);
            sizeText = v.findViewById(R.id.text_size);
        }
    }
}
