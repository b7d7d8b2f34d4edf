package mrp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes every entry of an MRP into a folder: gzip entries unpacked, others as they are; names
 * that resolve outside the folder are skipped.
 */
public class MrpUnpacker {
    public final File file;

    public MrpUnpacker(File file) {
        this.file = file;
    }

    /** dir ends with a separator; sub-folders named by entries are created. */
    public void unpackTo(String dir) {
        MrpReader reader = new MrpReader(file);
        byte[] data = reader.data;
        File base = new File(dir);
        int p = reader.header.offset;
        while (p < reader.header.size + 8) {
            int m = MrpReader.readInt(data, p);
            String name = MrpReader.readString(data, p + 4);
            int start = MrpReader.readInt(data, p + 4 + m);
            int size = MrpReader.readInt(data, p + 8 + m);
            p = p + 4 + m + 12;
            try {
                File target = new File(base, name);
                String basePath = base.getCanonicalPath() + File.separator;
                if (!target.getCanonicalPath().startsWith(basePath)) {
                    continue;
                }
                target.getParentFile().mkdirs();
                byte[] entry = Arrays.copyOfRange(data, start, start + size);
                if (MrpReader.isGzipped(entry)) {
                    MrpReader.decompressTo(entry, target.getPath());
                } else {
                    FileOutputStream fos = new FileOutputStream(target);
                    fos.write(entry);
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
