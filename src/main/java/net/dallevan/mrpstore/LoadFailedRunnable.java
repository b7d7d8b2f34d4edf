/*
 * Runnable for a failed list load: through callback.host.activity it shows a network-error toast,
 * then calls onLoadFailed on that activity.
 */
package net.dallevan.mrpstore;

public final class LoadFailedRunnable implements Runnable {
    public final MainActivity.LoadListTask.MainListCallback callback;

    @Override // java.lang.Runnable
    public final void run() {
        this.callback.host.activity.showToast("数据加载失败，请检查网络连接");
        this.callback.host.activity.onLoadFailed();
    }

    public LoadFailedRunnable(MainActivity.LoadListTask.MainListCallback callback) {
        this.callback = callback;
    }
}
