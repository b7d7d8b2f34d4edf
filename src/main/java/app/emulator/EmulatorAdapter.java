/*
 * Shows a list of AppEntry rows as cards with icon and label, and forwards taps and long presses
 * to two callbacks that the owner assigns. Each card gets its listeners once, when its holder is
 * created, and those listeners read the holder's current adapter position when they fire, so
 * binding a row needs no wiring.
 */
package app.emulator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.http2.PositionListener;

import java.util.ArrayList;
import java.util.List;

import net.dallevan.mrpstore.R;

public final class EmulatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * This is the list passed to the constructor, not a copy, so callers that remove from it must
     * notify the adapter themselves.
     */
    public final List<AppEntry> items;


    public PositionListener itemClickListener;
    public OnPopupMenuListener popupMenuListener;


    public EmulatorAdapter(ArrayList<AppEntry> items) {
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the first parent seen and kept for later inflations.
        if (context == null) {
            context = parent.getContext();
        }
        View itemView = LayoutInflater.from(context).inflate(R.layout.dialog_emu_item, parent, false);

        EmulatorViewHolder holder = new EmulatorViewHolder(itemView);



        holder.card.setOnClickListener(new ItemClickListener(this, holder));

        holder.card.setOnLongClickListener(new ItemLongClickListener(this, holder));


        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EmulatorViewHolder viewHolder = (EmulatorViewHolder) holder;

        AppEntry item = items.get(position);

        viewHolder.icon.setImageDrawable(item.icon);
        viewHolder.label.setText(item.label);
    }

    public static final class EmulatorViewHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public ImageView icon;
        public TextView label;

        public EmulatorViewHolder(View view) {
            super(view);

            // The item layout's root must be a CardView, or this cast throws.
            card = (CardView) view;
            icon = card.findViewById(R.id.item_img);
            label = card.findViewById(R.id.item_text);
        }
    }
}
