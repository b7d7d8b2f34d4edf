/*
 * Binds a list of ToolItem to grid tiles; the constructor keeps a reference to the caller's list.
 * Each tile's click listener is attached once, when the holder is created. The listener reads the
 * holder's adapter position at tap time, so a recycled tile reports the item it currently shows.
 */
package toolitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.http2.PositionListener;

import java.util.ArrayList;

import net.dallevan.mrpstore.R;

/**
 * The toolbox grid: icon and name per tile; a tap reports the tile's position to positionListener.
 */
public class ToolItemAdapter extends RecyclerView.Adapter<ToolItemAdapter.ToolViewHolder> {
    public final ArrayList<ToolItem> items;
    /**
     * Must be set before the first tap, because onClick calls it without a null check.
     */
    public PositionListener positionListener;

    public ToolItemAdapter(ArrayList<ToolItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tool_box, parent, false);
        final ToolViewHolder holder = new ToolViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a tile is being removed, this can be NO_POSITION (-1), and that value is
                // passed on unchanged.
                positionListener.onPosition(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ToolViewHolder holder, int position) {
        ToolItem item = items.get(position);
        holder.name.setText(item.name);
        // Online tools bring an icon URL, built-in tools a drawable.
        if (item.iconUrl != null) {
            // Glide ties the load to the view, and a new load into the same view replaces any
            // pending load for it.
            Glide.with(holder.icon).load(item.iconUrl).into(holder.icon);
        } else {
            holder.icon.setImageResource(item.iconRes);
        }
    }

    public static class ToolViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public ToolViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.tool_item_icon);
            name = view.findViewById(R.id.tool_item_name);
        }
    }
}
