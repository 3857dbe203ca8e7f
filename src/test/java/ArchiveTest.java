/*
 * Builds small archives in memory and reads them back through GameCanvas, then checks the
 * fixed-point trig on the table loaded from /1; ship stores a made archive under the name later
 * passed to loadArchive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * The archive and trig readers on the shipped data and on an archive made here.
 */
public class ArchiveTest {
    /**
     * Writes the .lzma form with the uncompressed length given up front, so the header records
     * that size.
     */
    static byte[] lzma(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LZMAOutputStream lz = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lz.write(data);
        lz.close();
        return out.toByteArray();
    }

    /** A one-chunk archive; a null flag entry is stored raw, else with that flag byte. */
    static byte[] archive(byte[][] entries, int[] flags) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = entries.length;
        // Entries start after the 6-byte header and n + 1 four-byte offsets: with four entries the
        // first is 6 + 20 = 26, and a 5-byte entry puts the next at 26 + 5 + 1 = 32, the extra
        // byte being its flag.
        int offset = 6 + 4 * (n + 1);
        short16(b, n);
        short16(b, 1);
        short16(b, 0);
        for (int i = 0; i <= n; i++) {
            short16(b, offset);
            short16(b, offset >> 16);
            offset += i < n ? entries[i].length + 1 : 0;
        }
        for (int i = 0; i < n; i++) {
            b.write(flags[i]);
            b.write(entries[i], 0, entries[i].length);
        }
        return b.toByteArray();
    }

    static void short16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    /** Puts an archive among the cached resources, as if /999 had listed it. */
    @SuppressWarnings("unchecked")
    static void ship(String name, byte[] data) throws Exception {
        GameCanvas.loadArchive("/EN");
        Hashtable<Object, Object> index = (Hashtable<Object, Object>) Reach.get("entryIndex");
        byte[][] cache = (byte[][]) Reach.get("entryCache");
        byte[][] grown = new byte[cache.length + 1][];
        System.arraycopy(cache, 0, grown, 0, cache.length);
        grown[cache.length] = data;
        Reach.set("entryCache", grown);
        // The new slot's index is the cache's old length.
        index.put(name, new Integer(cache.length));
    }

    @Test
    public void readsRawAndCompressedEntries() throws Exception {
        byte[] raw = {1, 2, 3, 4, 5};
        byte[] text = "a text that repeats, a text that repeats, a text that repeats".getBytes("UTF-8");
        // short[] {7, -3} as a readObject value
        byte[] value = {0x11, 2, 7, 0, -3, -1};
        // Entries 0 and 3 are stored as they are with flag 0, and entries 1 and 2 compressed with
        // flags 0x7F and 0x80; entries 2 and 3 hold one value, so readObject must give it both
        // ways.
        ship("/t", archive(new byte[][] {raw, lzma(text), lzma(value), value}, new int[] {0, 0x7F, 0x80, 0}));
        GameCanvas.loadArchive("/t");
        assertArrayEquals(raw, GameCanvas.decompressEntry(0));
        assertArrayEquals(text, GameCanvas.decompressEntry(1));
        assertArrayEquals(new short[] {7, -3}, (short[]) Reach.call("readObject", 2));
        assertArrayEquals(new short[] {7, -3}, (short[]) Reach.call("readObject", 3));
        // entries out of order reopen the stream
        assertArrayEquals(text, GameCanvas.decompressEntry(1));
        assertArrayEquals(raw, GameCanvas.decompressEntry(0));
    }

    @Test
    public void fixedPointTrigOnTheLoadedTable() throws Exception {
        Reach.call("loadTrigTable", "/1", 0, 0);
        // A turn is 256 and results have 8 fraction bits: 64 gives 0, and -32 gives 181, about 256
        // / sqrt 2.
        assertEquals(256, GameCanvas.cosFixed(0));
        assertEquals(0, GameCanvas.cosFixed(64));
        assertEquals(-256, GameCanvas.cosFixed(128));
        assertEquals(181, GameCanvas.cosFixed(-32));
        assertEquals(0, GameCanvas.tanFixed(0));
        // x comes first: (5, 0) gives 0, (0, 5) gives 64 and (-16, -16) gives 160.
        assertEquals(32, GameCanvas.atan2Fixed(16, 16));
        assertEquals(0, GameCanvas.atan2Fixed(5, 0));
        assertEquals(64, GameCanvas.atan2Fixed(0, 5));
        assertEquals(160, GameCanvas.atan2Fixed(-16, -16));
    }
}
