package callback;

import java.io.File;

/** Progress of a DownloadManager2 download, called on the main thread. */
public interface DownloadListener {
    default void onProgress(long receivedSize, long totalSize) {
    }

    default void onComplete(File file) {
    }

    default void onError(String errorTxt) {
    }

    default void onPause() {
    }

    default void onCancel() {
    }
}
