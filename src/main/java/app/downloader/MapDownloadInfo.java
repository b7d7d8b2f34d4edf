/*
 * Serializable per-download record, stored by url in the maps that SharedPrefsUtil persists;
 * status holds the numeric codes the task classes set.
 */
package app.downloader;

import java.io.Serializable;

public final class MapDownloadInfo implements Serializable {
    public long downloadedSize;
    public String fileName;
    public String filePath;
    public int status;
    public long totalSize;
    public String url;

    public MapDownloadInfo(String url) {
        this.url = url;
    }
}
