/*
 * Tests MrpReader and MrpUnpacker on files built by MrpFileUtils in a temporary folder. A
 * truncated pack still parses its header but unpacks nothing, and non-MRP or missing files throw
 * IllegalArgumentException. Raw and gzip entries come back byte-exact, and an entry whose name
 * climbs out of the target folder is not written.
 */
package mrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the MRP reader and unpacker: bad files, raw and gzip entries, names leaving the folder. */
public class MrpReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes each name as a file holding the name plus " body", then packs the files into t.mrp,
     * gzipping entries when compress is true. Every call reuses the same t.mrp path.
     */
    private File pack(boolean compress, String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File f = new File(tmp.getRoot(), name);
            Files.write(f.toPath(), (name + " body").getBytes());
            paths.add(f.getPath());
        }
        MrpFileUtils.MrpConfig c = new MrpFileUtils.MrpConfig();
        c.outputPath = new File(tmp.getRoot(), "t.mrp").getPath();
        MrpFileUtils packer = new MrpFileUtils();
        packer.compress = compress;
        packer.pack(c, paths);
        return new File(c.outputPath);
    }

    @Test
    public void aCutMrpHasNoEntriesAndOtherFilesAreRefused() throws Exception {
        byte[] good = Files.readAllBytes(pack(true, "abc").toPath());
        File truncated = tmp.newFile("cut.mrp");
        // Cuts three bytes off the end; the header still parses, as the next assertion shows, yet
        // the unpacker writes no file.
        Files.write(truncated.toPath(), Arrays.copyOf(good, good.length - 3));
        MrpReader reader = new MrpReader(truncated);
        // The header is still read in full: its offset equals its size plus 8.
        assertEquals(reader.header.size + 8, reader.header.offset);
        File out = tmp.newFolder();
        new MrpUnpacker(truncated).unpackTo(out.getPath() + File.separator);
        assertEquals(0, out.list().length);

        File notMrp = tmp.newFile("x.mrp");
        // Three hundred zero bytes are not accepted as an MRP, and a file that does not exist is
        // refused the same way.
        Files.write(notMrp.toPath(), new byte[300]);
        for (File f : new File[]{notMrp, new File(tmp.getRoot(), "missing.mrp")}) {
            assertThrows(IllegalArgumentException.class, () -> new MrpReader(f));
        }
    }

    @Test
    public void rawAndGzipEntriesUnpackAndNamesLeavingTheFolderAreSkipped() throws Exception {
        File raw = pack(false, "abcdefg", "b.txt");
        byte[] data = Files.readAllBytes(raw.toPath());
        MrpReader reader = new MrpReader(raw);
        // The first index entry begins at header.offset with a 4-byte field and then the name,
        // which takes 8 bytes for "abcdefg". The data start int therefore sits at offset + 4 + 8.
        int start = MrpReader.readInt(data, reader.header.offset + 4 + 8);
        // With compress false, the 12-byte body "abcdefg body" is stored as is at that position.
        assertArrayEquals("abcdefg body".getBytes(), Arrays.copyOfRange(data, start, start + 12));
        // Overwrites the 7-byte name in place with "../evil" of the same length, so only the name
        // changes and every offset stays valid.
        System.arraycopy("../evil".getBytes(), 0, data, reader.header.offset + 4, 7);
        Files.write(raw.toPath(), data);
        // Unpacks into o/in, so an escaping ../evil would land in o, which is checked next; the
        // second entry must still be written.
        File out = tmp.newFolder("o", "in");
        new MrpUnpacker(raw).unpackTo(out.getPath() + File.separator);
        assertFalse(new File(out.getParentFile(), "evil").exists());
        assertArrayEquals("b.txt body".getBytes(), Files.readAllBytes(new File(out, "b.txt").toPath()));

        File gz = pack(true, "c.txt");
        // The two bytes taken here lie past the header, the 4-byte field, c.txt's 6-byte name and
        // 12 more bytes; isGzipped must accept them.
        assertTrue(MrpReader.isGzipped(Arrays.copyOfRange(Files.readAllBytes(gz.toPath()), MrpFileUtils.HEADER_LENGTH + 4 + 6 + 12, MrpFileUtils.HEADER_LENGTH + 4 + 6 + 14)));
        // Uses the same folder as before; c.txt is new there, so the check reads only this
        // unpack's output.
        new MrpUnpacker(gz).unpackTo(out.getPath() + File.separator);
        assertArrayEquals("c.txt body".getBytes(), Files.readAllBytes(new File(out, "c.txt").toPath()));
    }
}
