import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game's data files, in their plainest working form, into the folder given as the
 * first argument; the build runs it before packaging (java tools/DataGen.java target/data).
 * Byte order is little-endian throughout, as GameCanvas reads it.
 */
public class DataGen {
    static final Map<String, byte[]> files = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        // ---- start-up data
        files.put("EN", archive(list(stringTable(strings()))));

        // ---- the index of every file, read first by GameCanvas.openEntry
        Bytes index = new Bytes().i32(files.size());
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            index.i32(e.getKey().length()).raw(e.getKey().getBytes("US-ASCII")).i32(e.getValue().length);
        }
        files.put("999", index.toByteArray());
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, e.getKey()))) {
                out.write(e.getValue());
            }
        }
    }

    /**
     * The text of every string id the code uses; an id without a label shows its number.
     */
    static String[] strings() {
        String[] t = new String[160];
        for (int i = 0; i < t.length; i++) {
            t[i] = String.valueOf(i);
        }
        t[0] = "OK";
        t[1] = "OK";
        t[2] = "BACK";
        t[6] = "YES";
        t[7] = "NO";
        String[] levels = {"THE FIELDS", "THE CAVES", "THE CITY", "THE DOCKS", "THE TOWER", "THE CORE"};
        for (int i = 0; i < 6; i++) {
            t[83 + i] = levels[i];
        }
        return t;
    }

    /** The string table of a text archive: count, end offset of each string, UTF-8 bytes. */
    static byte[] stringTable(String[] strings) throws IOException {
        Bytes data = new Bytes();
        Bytes b = new Bytes().i32(strings.length);
        for (String s : strings) {
            data.raw(s.getBytes("UTF-8"));
            b.i32(data.size());
        }
        return b.raw(data.toByteArray()).toByteArray();
    }

    /** An archive of one chunk; each entry is stored raw, after its flag byte 0. */
    static byte[] archive(List<byte[]> entries) {
        int n = entries.size();
        Bytes b = new Bytes().i16(n).i16(1).i16(0);
        int offset = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            b.i32(offset);
            offset += e.length + 1;
        }
        b.i32(offset);
        for (byte[] e : entries) {
            b.u8(0).raw(e);
        }
        return b.toByteArray();
    }

    static List<byte[]> list(byte[]... entries) {
        List<byte[]> l = new ArrayList<>();
        for (byte[] e : entries) {
            l.add(e);
        }
        return l;
    }

    /** A value for GameCanvas.readObject: short[] of 16-bit items. */
    static byte[] shorts(int... v) {
        Bytes b = new Bytes().u8(0x19).i16(v.length);
        for (int x : v) {
            b.i16(x);
        }
        return b.toByteArray();
    }

    /** A value for GameCanvas.readObject: int[] of 32-bit items. */
    static byte[] ints(int... v) {
        Bytes b = new Bytes().u8(0x2A).i16(v.length);
        for (int x : v) {
            b.i32(x);
        }
        return b.toByteArray();
    }

    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        Bytes i16(int v) { write(v); write(v >> 8); return this; }
        Bytes i32(int v) { i16(v); i16(v >> 16); return this; }
        Bytes raw(byte[] b) { write(b, 0, b.length); return this; }
    }
}
