/*
 * RecyclerView adapter that shows a list of JsonData store entries as cards. onCreateViewHolder
 * inflates R.layout.item and wires each card to an ItemClickListener, which reports the tapped
 * position to listener. onBindViewHolder fills the texts, starts the icon load through MrpUtils
 * and adds a badge drawable after the label. getSectionName gives the fast-scroll bubble the first
 * character of each label. listener has to be set before any card is tapped.
 */
package app.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

import app.http2.PositionListener;
import app.http2.TextDrawables;
import net.dallevan.mrpstore.JsonData;
import net.dallevan.mrpstore.R;

public final class MrpListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Null until the first onCreateViewHolder call, which takes it from the parent view; later
     * binds reuse it for Glide.
     */
    public Context context;

    public List<JsonData> items;

    /**
     * Assigned from outside; ItemClickListener dereferences it on every tap.
     */
    public PositionListener listener;

    public MrpListAdapter(List<JsonData> items) {
        this.items = items;
    }

    @Override // com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView.SectionedAdapter
    public final String getSectionName(int position) {
        // The section is the label's first character, so an empty label throws
        // StringIndexOutOfBoundsException.
        return this.items.get(position).getLabel().substring(0, 1);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ViewHolder holder = (ViewHolder) viewHolder;
        JsonData resource = this.items.get(i);
        holder.labelView.setText(resource.getLabel());
        holder.detailView.setText(resource.getDetail());
        holder.vendorView.setText(resource.getVendor());
        // The placeholder variant tags the view with the icon URL, so a recycled row ignores a
        // late bitmap meant for its previous entry.
        MrpUtils.loadImageWithPlaceholder(this.context, holder.iconView, resource.getIcon());
        BitmapDrawable drawable = null;
        // Badge priority is "sky_" in the down field, then a positive resource length, then
        // "new_"; an entry matching several gets only the first badge. Badge text is 6 px smaller
        // than the label.
        if (resource.getDown().contains("sky_")) {
            drawable = TextDrawables.createTextDrawable(holder.labelView.getTextSize() - 6.0f, -10040065, "顶置");
        } else if (resource.getResLen() > 0) {
            drawable = TextDrawables.createTextDrawable(holder.labelView.getTextSize() - 6.0f, -12861423, "资源");
        } else if (resource.getDown().contains("new_")) {
            drawable = TextDrawables.createTextDrawable(holder.labelView.getTextSize() - 6.0f, -12991045, "新");
        }
        // A null drawable is still set, which clears a badge left on a recycled row by an earlier
        // bind.
        holder.labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        String scr = resource.getScr();
        // The screen-size value is drawn as a text drawable in the start position of its view,
        // with text 6 px smaller than the vendor text.
        holder.screenSizeView.setCompoundDrawablesWithIntrinsicBounds(TextDrawables.createTextDrawable(holder.vendorView.getTextSize() - 6.0f, Color.argb(255, 32, 149, 242), scr), null, null, null);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        if (this.context == null) {
            this.context = parent.getContext();
        }
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.item, parent, false);
        ViewHolder viewHolder = new ViewHolder(inflate);
        viewHolder.cardView.setOnClickListener(new ItemClickListener(this, viewHolder));
        return viewHolder;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;

        public ImageView iconView;

        public TextView labelView;

        public TextView detailView;

        public TextView vendorView;

        public TextView screenSizeView;

        public ViewHolder(View view) {
            super(view);
            // The item layout's root must be a CardView, otherwise this cast throws
            // ClassCastException.
            this.cardView = (CardView) view;
            this.iconView = view.findViewById(R.id.item_icon);
            this.labelView = view.findViewById(R.id.item_name);
            this.detailView = view.findViewById(R.id.item_detail);
            this.vendorView = view.findViewById(R.id.item_vendor);
            this.screenSizeView = view.findViewById(R.id.item_screen_size);
        }
    }
}
