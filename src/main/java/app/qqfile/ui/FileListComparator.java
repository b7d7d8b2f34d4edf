/*
 * Orders directories before files and otherwise sorts by name with String.compareTo, which is
 * case-sensitive, so "B.mrp" comes before "a.mrp".
 */
package app.qqfile.ui;

import java.io.File;
import java.util.Comparator;

// 比较函数，先列出文件夹，再按字母顺序罗列
public final class FileListComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        if (file1.isDirectory() && file2.isFile())
            return -1;
        else if (file1.isFile() && file2.isDirectory())
            return 1;
        else
            return file1.getName().compareTo(file2.getName());
    }
}
