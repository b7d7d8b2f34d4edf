/*
 * Forwards a tap on a chapter card to the adapter's clickListener with the holder's current
 * adapter position, read at tap time so a recycled holder reports the row it now shows.
 */
package net.dallevan.EBook;

import android.view.View;

// 点击回调：把点击位置交给适配器的clickListener
// Adapter的onCreateViewHolder创建Listener绑定ViewHolder
public final class ChapterClickListener implements View.OnClickListener {
    public final ChapterAdapter adapter;
    public final ChapterAdapter.ChapterViewHolder holder;

    // 事件处理
    @Override
    public final void onClick(View v) {
        int position = holder.getAdapterPosition();
        adapter.clickListener.onPosition(position);
    }

    public ChapterClickListener(ChapterAdapter adapter, ChapterAdapter.ChapterViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
}
