import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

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
        files.put("0", new byte[] {0});
        int[] cosines = new int[65];
        for (int k = 0; k < cosines.length; k++) {
            cosines[k] = (int) Math.round(256 * Math.cos(k * Math.PI / 128));
        }
        // the trig table that GameCanvas.loadLevel(String, int, int) reads; entry 1 is not used
        files.put("1", archive(list(ints(cosines), new byte[] {0, 0})));
        // the big font (menus, titles) and the small one (labels, dialogs, HUD); the advances are
        // those of the emulator's SansSerif bold at 14 and 10 pixels (bold, as setStyle(1) makes
        // the small font)
        files.put("2", archive(list(charMap(),
                font(FONT_PROPORTIONAL | FONT_BOLD | FONT_LARGE, 17, "567caed4667c5655aaaaaaaaaa66ccc8ebabb99cb44b9dbcacaaabbfaab656c779a9aa6aa4494eaaaa796a9e999a5ac"),
                font(FONT_PROPORTIONAL | FONT_SMALL, 13, "35587a93555844447777777777448886a9778668833769887887789b877545855776774773373b77775657797757478"))));
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            sounds.add(tone(440 * (8 + i) / 8, i < 3 ? 120 : 400));
        }
        files.put("4", archive(sounds));
        files.put("5", archive(list(new byte[0],
                // the menu board: a pale panel behind the menu rows, one colour per palette
                sprite(0, new int[][] {{0xEEF0F6}, {0xFFF3D6}}, new int[][] {{0, -92, -50, 184, 140}}, new int[][] {{0, 1}}),
                // the menu cursor: a square left of the selected row, which nudges; animation 1
                // blinks it
                sprite(0, new int[][] {{0xE0501C}}, new int[][] {{0, 3, -5, 10, 10}, {0, 5, -5, 10, 10}, {0}},
                        new int[][] {{0, 4, 1, 4}, {0, 1, 2, 1}}))));
        files.put("7", archive(list(icon())));
        // reference time per level, in seconds
        files.put("9", archive(list(ints(120, 120, 120, 120, 120, 120))));

        // ---- level data
        levelData();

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
        t[8] = "ENABLE SOUND?";
        t[9] = "QUIT THE GAME?";
        t[10] = "GAME OVER";
        t[11] = "LEVEL COMPLETE";
        t[12] = "TIME %s0";
        t[13] = "TIME BONUS %s0";
        t[14] = "KILL BONUS %s0";
        t[15] = "TOTAL %s0";
        t[31] = "SOUND ON";
        t[32] = "SOUND OFF";
        t[57] = "NEW GAME";
        t[62] = "HELP";
        t[65] = "ABOUT";
        t[66] = "A SIDE-SCROLLING ACTION GAME FOR JAVA ME PHONES. WALK, JUMP AND FIGHT YOUR WAY THROUGH SIX LEVELS. PRESS THE RIGHT SOFT KEY TO GO BACK.";
        t[67] = "EXIT";
        t[74] = "SELECT LEVEL";
        t[75] = "SELECT LEVEL";
        t[76] = "CONTINUE";
        t[119] = "4 AND 6: WALK";
        t[120] = "2: JUMP, 1 AND 3: JUMP SIDEWAYS";
        t[121] = "8: CROUCH";
        t[122] = "5: ATTACK, HOLD TO CHARGE";
        t[123] = "RIGHT SOFT KEY: MENU";
        t[128] = "NO ENERGY LEFT COSTS A LIFE";
        t[135] = "AMMO FOR THE CHARGED ATTACK";
        t[136] = "A BOMB FOR A STRONGER SHOT";
        t[137] = "ENERGY";
        t[138] = "PICK IT UP";
        t[139] = "PICK IT UP";
        t[143] = "RIDE IT: 4 AND 6 TURN, 5 PUSHES";
        t[125] = "BEAT THE BOSS TO END THE LEVEL";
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

    static final int FONT_BOLD = 1, FONT_SMALL = 8, FONT_LARGE = 16, FONT_PROPORTIONAL = 64;

    /**
     * A Sprite (format in Sprite.java). font: the host font as face | style | size of MIDP's Font
     * (FONT_*), 0 for a frame set. palettes[p]: colours 0xRRGGBB. frames[f]: the colour index,
     * then x, y, width, height of each box, relative to the origin (box 0 is drawn and is the body
     * or attack box, box 1 the muzzle). anims[a]: frame, duration in 83 ms ticks, frame, ...
     */
    static byte[] sprite(int font, int[][] palettes, int[][] frames, int[][] anims) {
        Bytes b = new Bytes().i16(font).i16(palettes.length);
        for (int[] p : palettes) {
            b.i16(p.length);
            for (int c : p) {
                b.i32(c);
            }
        }
        b.i16(frames.length);
        for (int[] f : frames) {
            b.i16(f[0]).i16((f.length - 1) / 4);
            for (int i = 1; i < f.length; i++) {
                b.i16(f[i]);
            }
        }
        b.i16(anims.length);
        for (int[] a : anims) {
            b.i16(a.length / 2);
            for (int v : a) {
                b.i16(v);
            }
        }
        return b.toByteArray();
    }

    /**
     * A blank sprite set: n animations of m frames, each frame a w x h body box standing on the
     * origin (centred on x, bottom on y) drawn in colour rgb and shown 2 ticks.
     */
    static byte[] sprite(int n, int m, int w, int h, int rgb) {
        int[][] anims = new int[n][2 * m];
        for (int[] a : anims) {
            for (int f = 0; f < m; f++) {
                a[2 * f + 1] = 2;
            }
        }
        return sprite(0, new int[][] {{rgb}}, new int[][] {{0, -w / 2, -h, w, h}}, anims);
    }

    /** A tile set: frame i a 16 x 16 tile in colour rgb[i]. */
    static byte[] tiles(int... rgb) {
        int[][] frames = new int[rgb.length][];
        for (int i = 0; i < rgb.length; i++) {
            frames[i] = new int[] {i, 0, 0, 16, 16};
        }
        return sprite(0, new int[][] {rgb}, frames, new int[0][]);
    }

    /** The char map shared by the fonts: codes 32-126 to glyphs 0-94, any other code to '?'. */
    static byte[] charMap() {
        int[] map = new int[256];
        for (int c = 0; c < map.length; c++) {
            map[c] = (c < 32 || c > 126 ? '?' : c) - 32;
        }
        return shorts(map);
    }

    /**
     * A font drawn in the host font hostFont: glyph i (code 32 + i) advances by hex digit i of
     * widths; palette 0 draws dark text with a white edge, palette 1 the reverse.
     */
    static byte[] font(int hostFont, int lineHeight, String widths) {
        int[][] glyphs = new int[widths.length()][];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new int[] {0, 0, 0, Character.digit(widths.charAt(i), 16), lineHeight};
        }
        return sprite(hostFont, new int[][] {{0x14143C, 0xFFFFFF}, {0xFFFFFF, 0x14143C}}, glyphs, new int[0][]);
    }

    /** A WAV file: a tone of hz fading out over ms, 8-bit mono at 8 kHz. */
    static byte[] tone(int hz, int ms) {
        int n = 8 * ms;
        Bytes b = new Bytes().raw("RIFF".getBytes(StandardCharsets.US_ASCII)).i32(36 + n)
                .raw("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).i32(16).i16(1).i16(1).i32(8000).i32(8000).i16(1).i16(8)
                .raw("data".getBytes(StandardCharsets.US_ASCII)).i32(n);
        for (int i = 0; i < n; i++) {
            b.u8(128 + (int) (Math.sin(2 * Math.PI * hz * i / 8000) * 80 * (n - i) / n));
        }
        return b.toByteArray();
    }

    /** The menu icon: a 12 x 12 PNG of a yellow disc with a dark rim. */
    static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                int d = (2 * x - 11) * (2 * x - 11) + (2 * y - 11) * (2 * y - 11);
                image.setRGB(x, y, d <= 81 ? 0xFFFFD020 : d <= 144 ? 0xFF603000 : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- level data: shapes /3, tile sets /10, level 0 in /11, the sprite sets of its actors in /6

    static void levelData() {
        // level 0: ground from x 0 to 48 and from 80 to 319 at y 176, a pit between, walls at
        // the ends; the other levels have no shapes yet
        List<byte[]> shapes = list(shapes(new int[] {0, 0, 0, 176, 48, 176, 48, 240},
                new int[] {80, 240, 80, 176, 319, 176, 319, 0}));
        for (int level = 1; level < 6; level++) {
            shapes.add(shapes());
        }
        files.put("3", archive(shapes));
        List<byte[]> tileSets = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            tileSets.add(tiles(0x5A8C3A));
        }
        files.put("10", archive(tileSets));
        // the main layer, 20 x 13 tiles: empty (255) but for two rows of ground, less the pit
        byte[] tiles = new byte[20 * 13];
        for (int i = 0; i < tiles.length; i++) {
            int col = i % 20;
            tiles[i] = (byte) (i >= 11 * 20 && (col < 3 || col > 4) ? 0 : 255);
        }
        files.put("11", archive(list(
                // the player (type 1) at x 110 on the ground, colliding (flag 1024); an enemy
                // (type 8) at 200 that chases from x 140 to 290, colliding and falling
                new Bytes().raw(record(1, 1, 110, 176, 1024)).raw(record(8, 2, 200, 176, 5120, 0, 0, -60, 0, 150)).toByteArray(),
                new byte[] {0},
                new byte[] {(byte) 255}, new Bytes().i16(1).i16(1).toByteArray(), new byte[1],
                tiles, new Bytes().i16(20).i16(13).toByteArray(), new byte[65])));
        List<byte[]> sets = new ArrayList<>();
        for (int i = 0; i < 27; i++) {
            sets.add(new byte[0]);
        }
        // the player: animations 0 stand, 1 walk, 2 jump, 3 fall, 4 hurt, 5 attack (its frame's
        // box 0 reaching 36 pixels ahead), 6 and 7 jump and slide, 8 death, 9 charge, 10 release,
        // 11 level end
        int[][] anims = new int[12][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = a == 5 ? new int[] {1, 2, 1, 2, 1, 2} : new int[] {0, 2, 0, 2, 0, 2};
        }
        sets.set(0, sprite(0, new int[][] {{0x2050D0, 0xD02020}}, new int[][] {{0, -10, -45, 20, 45}, {1, -10, -45, 46, 45}}, anims));
        // the type-8 enemy, whose set the HUD shares: 0 walk, 1 attack, 2 hurt, 3 death
        sets.set(2, sprite(4, 3, 20, 32, 0x903070));
        sets.set(4, sprite(6, 2, 4, 4, 0x808080));
        sets.set(6, sprite(5, 2, 10, 10, 0xF0C020));
        sets.set(7, sprite(7, 2, 8, 8, 0x805020));
        sets.set(11, sprite(13, 3, 6, 6, 0xF0F0F0));
        sets.set(12, sprite(5, 2, 12, 12, 0x20C0E0));
        files.put("6", archive(sets));
    }

    /** A level-script record: its count, then the params as 16-bit values; 12 params at least. */
    static byte[] record(int... params) {
        Bytes b = new Bytes().u8(12);
        for (int i = 0; i < 12; i++) {
            b.i16(i < params.length ? params[i] : 0);
        }
        return b.toByteArray();
    }

    /** A shapes entry: each shape its info 0, then its points x, y in pixels. */
    static byte[] shapes(int[]... shapes) {
        Bytes b = new Bytes().i16(shapes.length).i16(1);
        for (int[] points : shapes) {
            b.i16(0).i16(points.length / 2);
            for (int v : points) {
                b.i16(v);
            }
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
