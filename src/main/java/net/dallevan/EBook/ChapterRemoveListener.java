/*
 * Deletes the tapped chapter from the activity's list and redraws the adapter, reaching both
 * through the EBookActivity.RemoveListener stored in the adapter.
 */
package net.dallevan.EBook;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dallevan.mrpstore.R;

// 移除按钮点击：删除对应章节
public final class ChapterRemoveListener implements View.OnClickListener {
    public final ChapterAdapter adapter;
    public final ChapterAdapter.ChapterViewHolder holder;

    // 事件处理
    @Override
    public final void onClick(View v) {
        int position = holder.getAdapterPosition();
        // NO_POSITION until the list is laid out again after a removal: a second tap is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Throws ClassCastException unless removeListener was set to an
        // EBookActivity.RemoveListener, as EBookActivity.onCreate does.
        EBookActivity.RemoveListener removeListener = (EBookActivity.RemoveListener) adapter.removeListener;
        // 删除章节
        if (v.getId() == R.id.item_ebook_item_remove) {
            // The activity's list is the same object the adapter holds, so removing here shifts
            // every later row up by one.
            removeListener.activity.chapters.remove(position);
            removeListener.activity.chapterAdapter.notifyDataSetChanged();
        }
    }

    public ChapterRemoveListener(ChapterAdapter adapter, ChapterAdapter.ChapterViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
}
