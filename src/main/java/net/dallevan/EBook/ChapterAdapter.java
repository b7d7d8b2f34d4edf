/*
 * Supplies a RecyclerView with one card per ChapterItem, each showing the chapter's title and
 * content and carrying a remove button. The list is held by reference, so its owner changes it and
 * then calls a notify method. Taps are not handled here: each new holder gets a
 * ChapterClickListener and a ChapterRemoveListener, which read the holder's adapter position at
 * click time and reach the owner through clickListener and removeListener.
 */
package net.dallevan.EBook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.http2.PositionListener;

import ebook.ChapterItem;

import java.util.ArrayList;
import java.util.List;

import net.dallevan.mrpstore.R;

public final class ChapterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // 移除回调接口
    public interface RemoveCallback {}
    /**
     * Read only by ChapterRemoveListener, which casts it to EBookActivity.RemoveListener, so it
     * must hold that type before any remove button is tapped.
     */
    public RemoveCallback removeListener;

    /**
     * Must be set before a card is tapped, because ChapterClickListener calls it directly.
     */
    public PositionListener clickListener;

    public final List<ChapterItem> chapters;

    public static final class ChapterViewHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public TextView titleView;
        public TextView contentView;
        public Button removeButton;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            // The root view of the inflated item layout must be a CardView, or this cast throws.
            card = (CardView) itemView;
            titleView = itemView.findViewById(R.id.item_ebook_title);
            contentView = itemView.findViewById(R.id.item_ebook_text);
            removeButton = itemView.findViewById(R.id.item_ebook_item_remove);
        }
    }

    public Context context;
    public ChapterAdapter(ArrayList<ChapterItem> chapters) {
        this.chapters = chapters;
    }

    @Override
    public final int getItemCount() {
        return chapters.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is cached from the first parent and reused for every later inflation.
        if (context == null) {
            context = parent.getContext();
        }
        View itemView = LayoutInflater.from(context).inflate(R.layout.ebook_item, parent, false);
        ChapterViewHolder holder = new ChapterViewHolder(itemView);
        // 点击监听绑定ViewHolder
        holder.card.setOnClickListener(new ChapterClickListener(this, holder));
        // 移除监听绑定ViewHolder
        holder.removeButton.setOnClickListener(new ChapterRemoveListener(this, holder));

        return holder;
    }

    static final String DEFAULT_TITLE = "章节名称(点击修改)";
    static final String DEFAULT_CONTENT = "章节内容(点击修改)";

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        ChapterViewHolder viewHolder = (ChapterViewHolder) holder;
        ChapterItem chapterItem = chapters.get(pos);
        viewHolder.titleView.setText(chapterItem.title);
        viewHolder.contentView.setText(chapterItem.content);
    }
}
