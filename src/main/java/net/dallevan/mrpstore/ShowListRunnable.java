/*
 * Runnable that replaces the loading view with the list, reattaches the activity's adapter while
 * keeping the scroll position, then re-enables and stops the swipe refresh.
 */
package net.dallevan.mrpstore;

import android.os.Parcelable;
import android.view.View;

public final class ShowListRunnable implements Runnable {
    public final MainActivity.LoadListTask.MainListCallback callback;

    @Override
    public final void run() {
        this.callback.host.activity.loadView.setVisibility(View.GONE);
        this.callback.host.activity.recyclerView.setVisibility(View.VISIBLE);
        Parcelable savedState = null;
        try {
            // Layout state is saved before setAdapter and restored after it so the list keeps its
            // scroll position; a null layout manager lands in the catch, and the adapter is then
            // set without restoring.
            savedState = this.callback.host.activity.recyclerView.getLayoutManager().onSaveInstanceState();
        } catch (Exception e) {
            // 无法保存列表位置时直接重新设置适配器
        }
        this.callback.host.activity.recyclerView.setAdapter(this.callback.host.activity.adapter);
        if (savedState != null) {
            this.callback.host.activity.recyclerView.getLayoutManager().onRestoreInstanceState(savedState);
        }
        this.callback.host.activity.swipeRefresh.setEnabled(true);
        if (this.callback.host.activity.swipeRefresh.isRefreshing()) {
            this.callback.host.activity.swipeRefresh.setRefreshing(false);
        }
    }

    public ShowListRunnable(MainActivity.LoadListTask.MainListCallback callback) {
        this.callback = callback;
    }
}
