package model;

import java.io.File;

/** One file chosen for packing. */
public class FileEntry {
    public File file;

    public FileEntry(File file) {
        this.file = file;
    }
}
