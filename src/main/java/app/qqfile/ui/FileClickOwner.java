package app.qqfile.ui;

/**
 * Marks the adapter's click owner; LoadFileListTask.ItemClickListener is the one that exists.
 */
public interface FileClickOwner {
}
