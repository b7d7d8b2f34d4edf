package mrp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

/**
 * Reads a whole MRP file into data and parses its header. Layout (little-endian ints, GBK text):
 * "MRPG" at 0; at 4 the entry table's end minus 8 (size); at 12 the header length, where the entry
 * table starts (offset); the named fields at the positions in MrpFileUtils. Each table entry is a
 * name length m, m bytes of NUL-terminated name, then start, size and one unused int; the entry's
 * bytes are data[start, start + size), gzip-compressed or raw.
 */
public class MrpReader {
    public static final Charset GBK = Charset.forName("GBK");

    public byte[] data;
    public MrpFileUtils.MrpConfig header = new MrpFileUtils.MrpConfig();

    public MrpReader(String path) {
        this(new File(path));
    }

    /**
     * A file that can't be read or does not start with "MRPG" (DeviceUtils.isMrpgFile's test)
     * throws IllegalArgumentException; callers that read any file catch it and fall back. A short
     * header or an entry table that does not fit in the file leaves a header whose table is empty
     * (offset == size + 8), so a walk over the table reads nothing.
     */
    public MrpReader(File file) {
        try {
            data = readFile(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("MRP文件读取失败: " + file, e);
        }
        if (data.length < 4 || !new String(data, 0, 4, GBK).equals("MRPG")) {
            throw new IllegalArgumentException("不是MRP文件: " + file);
        }
        if (data.length >= MrpFileUtils.HEADER_LENGTH) {
            MrpFileUtils.MrpConfig h = header;
            h.size = readInt(data, 4);
            h.offset = readInt(data, 12);
            h.fileName = readString(data, 16, 12);
            h.displayName = readString(data, 28, 24);
            h.auth = readString(data, 52, 16);
            h.appId = readInt(data, 68);
            h.version = readInt(data, 72);
            h.launchMode = readInt(data, 76);
            h.buildVersion = readInt(data, 80);
            h.appAuthor = readString(data, 88, 40);
            h.description = readString(data, 128, 64);
            h.serial = readInt(data, 200);
            h.screenWidth = (data[204] & 0xff) | (data[205] & 0xff) << 8;
            h.screenHeight = (data[206] & 0xff) | (data[207] & 0xff) << 8;
        }
        if (!tableFits()) {
            header.offset = header.size + 8;
        }
    }

    private boolean tableFits() {
        int p = header.offset;
        int end = header.size + 8;
        if (p < MrpFileUtils.HEADER_LENGTH || end > data.length) {
            return false;
        }
        while (p < end) {
            if (p + 4 > end) {
                return false;
            }
            int m = readInt(data, p);
            if (m <= 0 || m > end - p - 16) {
                return false;
            }
            int start = readInt(data, p + 4 + m);
            int size = readInt(data, p + 8 + m);
            if (start < 0 || size < 0 || start > data.length - size) {
                return false;
            }
            p = p + 4 + m + 12;
        }
        return true;
    }

    public MrpFileUtils.MrpConfig load() {
        return header;
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    /** Text from off up to the first NUL (or the end of b). */
    public static String readString(byte[] b, int off) {
        return readString(b, off, b.length - off);
    }

    static String readString(byte[] b, int off, int max) {
        int n = 0;
        while (n < max && b[off + n] != 0) {
            n++;
        }
        return new String(b, off, n, GBK);
    }

    public static boolean isGzipped(byte[] b) {
        return b.length >= 2 && b[0] == (byte) 0x1f && b[1] == (byte) 0x8b;
    }

    public static void decompressTo(byte[] gz, String outPath) throws IOException {
        InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(gz));
        OutputStream out = new FileOutputStream(outPath);
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
