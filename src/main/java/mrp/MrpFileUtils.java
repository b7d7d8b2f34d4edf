package mrp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Packs files into an MRP (the layout MrpReader reads) and finds MRP files.
 */
public class MrpFileUtils {
    /** Header length; the entry table starts right after it. */
    public static final int HEADER_LENGTH = 240;

    /** The header fields of an MRP, the input of pack and the result of MrpReader.load(). */
    public static class MrpConfig {
        public String fileName;
        public String displayName;
        public String auth;
        public int appId;
        public int version;
        public int launchMode;
        public int buildVersion;
        public int serial;
        public String appAuthor;
        public String description;
        public int screenWidth;
        public int screenHeight;
        public List<String> platforms;
        /** Where pack writes the file; not stored in it. */
        public String outputPath;
        /** Entry table start and end minus 8, as read. */
        public int offset;
        public int size;
    }

    /** Entries are gzip-compressed when set. */
    public boolean compress;

    /**
     * Writes the files, each under its base name, to cfg.outputPath. Returns false when a file
     * can't be read or the output can't be written.
     */
    public boolean pack(MrpConfig cfg, ArrayList<String> files) {
        try {
            List<byte[]> names = new ArrayList<>();
            List<byte[]> bodies = new ArrayList<>();
            int tableEnd = HEADER_LENGTH;
            for (String path : files) {
                File f = new File(path);
                byte[] name = (f.getName() + "\0").getBytes(MrpReader.GBK);
                byte[] body = MrpReader.readFile(f);
                if (compress) {
                    ByteArrayOutputStream gz = new ByteArrayOutputStream();
                    GZIPOutputStream out = new GZIPOutputStream(gz);
                    out.write(body);
                    out.close();
                    body = gz.toByteArray();
                }
                names.add(name);
                bodies.add(body);
                tableEnd += 4 + name.length + 12;
            }
            int total = tableEnd;
            for (byte[] body : bodies) {
                total += body.length;
            }
            ByteBuffer buf = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
            buf.put("MRPG".getBytes(MrpReader.GBK));
            buf.putInt(4, tableEnd - 8);
            buf.putInt(8, total);
            buf.putInt(12, HEADER_LENGTH);
            writeHeader(buf.array(), cfg);
            buf.position(HEADER_LENGTH);
            int start = tableEnd;
            for (int i = 0; i < names.size(); i++) {
                buf.putInt(names.get(i).length).put(names.get(i)).putInt(start).putInt(bodies.get(i).length).putInt(0);
                start += bodies.get(i).length;
            }
            for (byte[] body : bodies) {
                buf.put(body);
            }
            File out = new File(cfg.outputPath);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(out);
            try {
                fos.write(buf.array());
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes cfg's header fields into data's header (texts cut to their field, NUL kept). */
    public static void writeHeader(byte[] data, MrpConfig cfg) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        putString(data, 16, 12, cfg.fileName);
        putString(data, 28, 24, cfg.displayName);
        putString(data, 52, 16, cfg.auth);
        buf.putInt(68, cfg.appId);
        buf.putInt(72, cfg.version);
        buf.putInt(76, cfg.launchMode);
        buf.putInt(80, cfg.buildVersion);
        putString(data, 88, 40, cfg.appAuthor);
        putString(data, 128, 64, cfg.description);
        buf.putInt(200, cfg.serial);
        buf.putShort(204, (short) cfg.screenWidth);
        buf.putShort(206, (short) cfg.screenHeight);
    }

    private static void putString(byte[] data, int off, int len, String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(MrpReader.GBK);
        int n = Math.min(b.length, len - 1);
        System.arraycopy(b, 0, data, off, n);
        java.util.Arrays.fill(data, off + n, off + len, (byte) 0);
    }

    /** Every *.mrp file under dir, sub-folders included. */
    public static List<File> findAllMrpFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    result.addAll(findAllMrpFiles(f));
                } else if (f.getName().toLowerCase().endsWith(".mrp")) {
                    result.add(f);
                }
            }
        }
        return result;
    }
}
