import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
    /**
     * Insertion order is kept, so the index lists the files in the order they are put, with their
     * sizes but no offsets.
     */
    static final Map<String, byte[]> files = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        // ---- start-up data
        files.put("EN", archive(list(stringTable(strings()))));
        files.put("0", new byte[] {0});
        // This is a quarter wave in 8.8 fixed point: k 0-64 covers 0-90 degrees in steps of 1/256
        // turn. Entry 0 is 256, entry 32 is round(181.02) = 181, and entry 64 is 0.
        int[] cosines = new int[65];
        for (int k = 0; k < cosines.length; k++) {
            cosines[k] = (int) Math.round(256 * Math.cos(k * Math.PI / 128));
        }
        // the trig table that GameCanvas.loadTrigTable reads; entry 1 is not used
        files.put("1", archive(list(ints(cosines), new byte[] {0, 0})));
        // the big font (menus, titles) and the small one (labels, dialogs, HUD); the advances are
        // those of the emulator's SansSerif bold at 14 and 10 pixels (bold, as setStyle(1) makes
        // the small font)
        files.put("2", archive(list(charMap(),
                font(FONT_PROPORTIONAL | FONT_BOLD | FONT_LARGE, 17, "567caed4667c5655aaaaaaaaaa66ccc8ebabb99cb44b9dbcacaaabbfaab656c779a9aa6aa4494eaaaa796a9e999a5ac"),
                font(FONT_PROPORTIONAL | FONT_SMALL, 13, "35587a93555844447777777777448886a9778668833769887887789b877545855776774773373b77775657797757478"))));
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Nine tones rise by eighths of 440 Hz with integer division: i 0 gives 440, i 1 gives
            // 495 and i 8 gives 880. The first three last 120 ms, the rest 400 ms.
            sounds.add(tone(440 * (8 + i) / 8, i < 3 ? 120 : 400));
        }
        files.put("4", archive(sounds));
        // Entry 0 is empty. The cursor's frame {0} has (1 - 1) / 4 = 0 boxes, so animation 1 shows
        // the square and nothing, one tick each.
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
            // Each record holds the name length, the ASCII name, then the data size.
            index.i32(e.getKey().length()).raw(e.getKey().getBytes("US-ASCII")).i32(e.getValue().length);
        }
        // This is put after the loop, so the index never lists itself, yet it is written out with
        // the rest.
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
        // There are 160 ids; any id not set below shows its own number, so id 3 shows "3".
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
        t[43] = "NORMAL";
        t[44] = "HARD";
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
        // {"OK", "BACK"} gives count 2, end offsets 2 and 6, then "OKBACK"; the offsets count
        // UTF-8 bytes, not chars.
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
        // The header is the entry count, the chunk count 1, then 0. Counts are 16-bit, so more
        // than 65535 entries would wrap.
        Bytes b = new Bytes().i16(n).i16(1).i16(0);
        // Offsets count from the archive's start, past the header and the n + 1 offsets: entries
        // of 3 and 5 bytes give 18, 22 and 28.
        int offset = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            b.i32(offset);
            // The +1 is the flag byte written before each entry.
            offset += e.length + 1;
        }
        // The closing offset equals the archive's length, so the last entry also ends where an
        // offset says.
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
        // The tag is 0x19, then a 16-bit count; each value keeps only its low 16 bits.
        Bytes b = new Bytes().u8(0x19).i16(v.length);
        for (int x : v) {
            b.i16(x);
        }
        return b.toByteArray();
    }

    /** A value for GameCanvas.readObject: int[] of 32-bit items. */
    static byte[] ints(int... v) {
        // The tag is 0x2A; the count is 16-bit here too, so it wraps past 65535 items.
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
            // The box count rounds down, but every value is written, so a frame array must hold 1
            // + 4k values.
            b.i16(f[0]).i16((f.length - 1) / 4);
            for (int i = 1; i < f.length; i++) {
                b.i16(f[i]);
            }
        }
        b.i16(anims.length);
        for (int[] a : anims) {
            // The pair count is length / 2, but every value is written, so an animation array must
            // have even length.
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
        // The even slots stay 0, so all m frames are frame 0, each shown 2 ticks.
        int[][] anims = new int[n][2 * m];
        for (int[] a : anims) {
            for (int f = 0; f < m; f++) {
                a[2 * f + 1] = 2;
            }
        }
        // -w / 2 rounds toward zero: w 15 gives x -7, so the box spans -7 to 7.
        return sprite(0, new int[][] {{rgb}}, new int[][] {{0, -w / 2, -h, w, h}}, anims);
    }

    /** A tile set: frame i a 16 x 16 tile in colour rgb[i]. */
    static byte[] tiles(int... rgb) {
        int[][] frames = new int[rgb.length][];
        for (int i = 0; i < rgb.length; i++) {
            // Frame i uses colour index i, so palette entry i is tile i's colour.
            frames[i] = new int[] {i, 0, 0, 16, 16};
        }
        return sprite(0, new int[][] {rgb}, frames, new int[0][]);
    }

    /** The char map shared by the fonts: codes 32-126 to glyphs 0-94, any other code to '?'. */
    static byte[] charMap() {
        int[] map = new int[256];
        for (int c = 0; c < map.length; c++) {
            // Codes outside 32-126 become '?' - 32 = 31; 'A' (65) becomes glyph 33.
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
            // Each glyph is one box at 0, 0, as wide as its advance and as tall as the line.
            // widths needs 95 digits for glyphs 0-94 of the char map; a non-hex digit gives -1.
            glyphs[i] = new int[] {0, 0, 0, Character.digit(widths.charAt(i), 16), lineHeight};
        }
        return sprite(hostFont, new int[][] {{0x14143C, 0xFFFFFF}, {0xFFFFFF, 0x14143C}}, glyphs, new int[0][]);
    }

    /** A WAV file: a tone of hz fading out over ms, 8-bit mono at 8 kHz. */
    static byte[] tone(int hz, int ms) {
        // At 8 kHz with one byte per sample there are 8 samples per ms, so 120 ms gives 960 bytes.
        int n = 8 * ms;
        // 36 + n covers "WAVE" (4), the fmt chunk with its header (24), the data header (8) and
        // the n samples. The fmt chunk is PCM 1, one channel, 8000 Hz, 8000 bytes/s, block align
        // 1, 8 bits.
        Bytes b = new Bytes().raw("RIFF".getBytes(StandardCharsets.US_ASCII)).i32(36 + n)
                .raw("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).i32(16).i16(1).i16(1).i32(8000).i32(8000).i16(1).i16(8)
                .raw("data".getBytes(StandardCharsets.US_ASCII)).i32(n);
        for (int i = 0; i < n; i++) {
            // 8-bit WAV samples are unsigned and centred on 128. The amplitude 80 fades linearly
            // to 0, so samples stay within 48-208.
            b.u8(128 + (int) (Math.sin(2 * Math.PI * hz * i / 8000) * 80 * (n - i) / n));
        }
        return b.toByteArray();
    }

    /** The menu icon: a 12 x 12 PNG of a yellow disc with a dark rim. */
    static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                // d is four times the squared distance from the pixel's centre to (5.5, 5.5), kept
                // in integers: d <= 81 is radius 4.5 and d <= 144 is radius 6; the rest stays
                // fully transparent.
                int d = (2 * x - 11) * (2 * x - 11) + (2 * y - 11) * (2 * y - 11);
                image.setRGB(x, y, d <= 81 ? 0xFFFFD020 : d <= 144 ? 0xFF603000 : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- level data: shapes /3, tile sets /10, the levels /11-/16, the sprite sets /6

    /**
     * A level's exit: a type-5 actor on the ground at x, before the end wall, which ends the level
     * when the player touches its box (params 8-11: 16 x 40 pixels standing on x, 176).
     */
    static byte[] exit(int id, int x) {
        // y 176 is the ground's top, 11 tiles of 16. The box -8, -40, 16, 40 is centred on x and
        // rises 40 from y.
        return record(5, id, x, 176, 0, 0, 0, 0, -8, -40, 16, 40);
    }

    /**
     * A checkpoint: a type-43 actor on the ground at x, past the level's first half, whose touch
     * keeps the level as it is for a lost life (the same box as an exit's).
     */
    static byte[] checkpoint(int x) {
        return record(43, 40, x, 176, 0, 0, 0, 0, -8, -40, 16, 40);
    }

    static void levelData() {
        // Each level() call adds one shapes entry, so entry n of /3 is level n's only while the
        // levels are built in order 0-5.
        List<byte[]> shapes = new ArrayList<>();
        // level 0: the pit behind the player, a type-8 enemy that chases from x 140 to 290, a
        // bomb on a platform and energy on the ground, the exit; a carrier (14) that takes the
        // player who jumps to it on towards the exit, at 60 px/s up to x 720
        level(0, 48, new int[] {0, 48, 80, 768}, new int[][] {{352, 432, 128}}, shapes, new byte[] {0},
                record(1, 1, 110, 176, 1024),
                record(8, 2, 200, 176, 5120, 0, 0, -60, 0, 150),
                record(12, 3, 392, 128, 5120, 0, 0, 4),
                record(12, 4, 560, 176, 5120, 0, 0, 1),
                exit(5, 752),
                checkpoint(480),
                record(14, 20, 600, 80, 0, 0, 60, 720));
        // level 1: a flyer (25) left of the player, as enemies first face right, a platform (29,
        // 16 px/s, turning every 2 s) over the first pit, a guard (4) and a generator (23), whole
        // again while its guard (params[8]) is in state 0, whose destruction plays cinematic 60
        // (params[7]): the camera looks at the second pit, a bridge (29) rises into it from below
        // the map, and an energy pickup (a type-12 actor on set 6, animation 1) drops where the
        // generator stood; a bar to hang from and go along, over the fuel
        level(1, 60, new int[] {0, 288, 384, 640, 704, 960}, new int[][] {{160, 224, 128}, {448, 528, 128}, {736, 896, 64, 0x2000}}, shapes,
                new Bytes().u8(1).raw(cinematic(60,
                        track(1, 0, 0, key(20, move(12, 672, 120)), key(50, move(12, 672, 120))),
                        track(2, 0, 6, key(0, move(21, 672, 300)), key(40, move(21, 672, 176))),
                        track(3, 12, 6, key(0, move(31, 576, 80), anim(22, 1)), key(20, move(31, 576, 176))))).toByteArray(),
                record(1, 1, 48, 176, 1024),
                record(25, 2, 16, 96, 1024),
                record(29, 3, 320, 176, 0, 0, 16, 2000),
                record(4, 4, 480, 176, 5120),
                record(23, 5, 576, 176, 5120, 0, 0, 60, 4),
                record(29, 6, 672, 300),
                record(12, 7, 816, 176, 5120, 0, 0, 3),
                exit(8, 944),
                checkpoint(752));
        // level 2: a type-8 enemy, a walker (26) left of the player, a bomb on a platform, a
        // grabber (38); a pool ahead of the player, where he swims, a hook (30) over the pit, a
        // belt that pushes, a ledge too high to jump on, whose edge (13) he climbs up by
        level(2, 60, new int[] {0, 96, 160, 400, 464, 960}, new int[][] {{240, 320, 128}, {560, 640, 112}, {96, 160, 178, 0x800, 206},
                {480, 544, 176, 0x400}, {672, 752, 80}}, shapes, new byte[] {0},
                record(1, 1, 48, 176, 1024),
                record(8, 2, 220, 176, 5120, 0, 0, -40, 0, 160),
                record(26, 3, 16, 176, 5120),
                record(12, 4, 600, 112, 5120, 0, 0, 4),
                record(38, 5, 840, 176, 5120),
                exit(6, 944),
                checkpoint(700),
                record(13, 21, 696, 80, 1024, 0, 0, 0, -52, -36, 36, 36),
                record(30, 22, 436, 112, 0, 0, 0, 1));
        // level 3: a circler (37), a bomb on a platform, a type-8 enemy, a trap (41) that throws
        // the player on to energy, the vehicle (36) on a platform above the second pit, a pad (40)
        // in the air that refuels it and one on the ground where the rider gets off; a low bar
        // over the type-8 enemy, which bites the player who hangs there
        level(3, 64, new int[] {0, 320, 384, 704, 768, 1024}, new int[][] {{176, 256, 128}, {688, 784, 128}, {392, 472, 110, 0x2000}}, shapes,
                new byte[] {0},
                record(1, 1, 48, 176, 1024),
                record(37, 2, 250, 150, 0, 0, 0, 0, -6, -12, 12, 12),
                record(12, 8, 200, 128, 5120, 0, 0, 4),
                record(12, 3, 600, 176, 5120, 0, 0, 1),
                record(41, 4, 500, 176, 5120),
                record(8, 5, 420, 176, 5120, 0, 0, -30, 0, 80),
                record(36, 6, 736, 128),
                exit(7, 1008),
                record(40, 10, 640, 64),
                record(40, 11, 912, 170, 0, 0, 0, 1),
                checkpoint(640));
        // level 4: a patroller (4), a flyer (25) left of the player, a platform over the pit, fuel on
        // a platform, the big one (9), whose death leaves an exit too; a well of rising air that
        // lifts the player up to a high platform
        level(4, 64, new int[] {0, 352, 448, 1024}, new int[][] {{192, 272, 128}, {496, 576, 128}, {96, 128, 96, 0x1000, 176},
                {128, 192, 96}}, shapes, new byte[] {0},
                record(1, 1, 48, 176, 1024),
                record(4, 2, 220, 176, 5120),
                record(25, 3, 16, 80, 1024),
                record(29, 4, 384, 176, 0, 0, 16, 2000),
                record(12, 5, 536, 128, 5120, 0, 0, 3),
                record(9, 6, 880, 176, 5120),
                exit(7, 1008),
                checkpoint(600));
        // level 5: a type-8 enemy, a bomb on a platform, spikes that hurt by 5, a circler, the
        // boss (32)
        level(5, 64, new int[] {0, 384, 448, 1024}, new int[][] {{224, 304, 128}, {640, 720, 128}, {320, 352, 176, 0x205}}, shapes,
                new byte[] {0},
                record(1, 1, 48, 176, 1024),
                record(8, 2, 160, 176, 5120, 0, 0, -40, 0, 180),
                record(12, 3, 264, 128, 5120, 0, 0, 4),
                record(37, 4, 520, 150, 0, 0, 0, 0, -6, -12, 12, 12),
                record(32, 5, 700, 176),
                exit(6, 1008),
                checkpoint(600));
        files.put("3", archive(shapes));
        // per pair of levels the main layer's ground top, earth and platforms, then the places:
        // spikes, a belt, water, rising air, a bar; and the background layer's sky and pit
        files.put("10", archive(list(tiles(0x5A8C3A, 0x6B4A2B, 0x8C6A3A, 0xE02818, 0xE0C020, 0x3070E0, 0xE8F4FF, 0x402010),
                tiles(0x9CC8F0, 0x283040),
                tiles(0x707880, 0x484C54, 0x9098A8, 0xE02818, 0xE0C020, 0x3070E0, 0xE8F4FF, 0x402010), tiles(0xD8C8A8, 0x202020),
                tiles(0x5A3A7C, 0x3A2A50, 0x8A4AAA, 0xE02818, 0xE0C020, 0x3070E0, 0xE8F4FF, 0x402010), tiles(0xC0B0D0, 0x100810))));

        List<byte[]> sets = new ArrayList<>();
        // There are 27 sets of one grey 8 x 8 box; the set calls below replace them by index,
        // which must stay below 27.
        for (int i = 0; i < 27; i++) {
            sets.add(sprite(1, 1, 8, 8, 0x808080));
        }
        // the player: animations 0 stand, 1 walk, 2 jump, 3 fall, 4 hurt, 5 attack (its frame's
        // box 0 reaching 36 pixels ahead), 6 and 7 jump and slide, 8 death, 9 charge, 10 release,
        // 11 level end; 12 the swing, its body (box 0) going round the hook ahead and up, 13
        // hanging below y, a hand on, 14 pulled up, 15 the grab of a carrier, which takes no time,
        // 16 the climb up a ledge
        int[][] anims = new int[17][];
        for (int a = 0; a < anims.length; a++) {
            // The attack (5) shows frame 1, whose box runs from x -10 to 36; the others show frame
            // 0.
            anims[a] = a == 5 ? new int[] {1, 2, 1, 2, 1, 2} : new int[] {0, 2, 0, 2, 0, 2};
        }
        anims[12] = new int[] {2, 2, 3, 2, 4, 2};
        anims[13] = new int[] {2, 2, 5, 2};
        anims[14] = new int[] {6, 2};
        anims[15] = new int[] {2, 0};
        sets.set(0, sprite(0, new int[][] {{0x2050D0, 0xD02020}}, new int[][] {{0, -10, -45, 20, 45}, {1, -10, -45, 46, 45},
                {0, -10, 0, 20, 45}, {0, 6, -10, 20, 45}, {0, 24, -30, 20, 45}, {0, -12, 0, 20, 45}, {0, -10, 0, 20, 30}}, anims));
        // the enemies: 0 stand or walk, 1 attack, 2 hurt, 3 death; type 9's (3) have four frames,
        // as its state 187 shakes the view on an animation's middle and last frame, which one
        // frame would make every frame
        sets.set(1, sprite(4, 1, 24, 20, 0xD05020));
        // set 2: the HUD's band (0, and 1 while the player has bombs), 208 x 30 from where
        // drawHudBackground draws it, (104, 0), pale under the small font's dark text; then the type-8
        // enemy's 2 stand or walk, 3 attack, 4 hurt, 5 death
        sets.set(2, sprite(0, new int[][] {{0xD8E0F0, 0x903070}}, new int[][] {{0, -104, 0, 208, 30}, {1, -10, -32, 20, 32}},
                new int[][] {{0, 2}, {0, 2}, {1, 2, 1, 2, 1, 2}, {1, 2, 1, 2, 1, 2}, {1, 2, 1, 2, 1, 2}, {1, 2, 1, 2, 1, 2}}));
        int[][] big = new int[4][];
        for (int a = 0; a < big.length; a++) {
            // its throw (1) lets the rock go on frame 6
            big[a] = new int[a == 1 ? 16 : 8];
            // All frames are frame 0 at 2 ticks each: the throw has 8 frames (16 values), the
            // others 4.
            for (int f = 1; f < big[a].length; f += 2) {
                big[a][f] = 2;
            }
        }
        sets.set(3, sprite(0, new int[][] {{0x801818}}, new int[][] {{0, -20, -48, 40, 48}}, big));
        sets.set(9, sprite(4, 1, 16, 32, 0xC020C0));
        sets.set(12, sprite(5, 1, 14, 14, 0x20C0E0));
        sets.set(16, sprite(4, 1, 24, 36, 0x808000));
        // debris (4 and 5), rocks (5 animation 4, 7 animation 6), walkers (15)
        sets.set(4, sprite(6, 1, 4, 4, 0x909090));
        sets.set(5, sprite(5, 1, 8, 8, 0x806040));
        sets.set(7, sprite(7, 1, 8, 8, 0x705030));
        sets.set(15, sprite(1, 1, 16, 24, 0x606060));
        // pickups: 0 plain, 1 energy, 2, 3 fuel, 4 a bomb
        sets.set(6, frames(new int[] {0xF0E060, 0x30D040, 0xF0C020, 0xF09000, 0x202020},
                new int[][] {body(10, 10), body(10, 10), body(10, 10), body(10, 10), body(10, 10)}, new int[] {0, 1, 2, 3, 4}));
        // the platform: its top on the origin
        sets.set(8, frames(new int[] {0xC0A060}, new int[][] {{-32, 0, 64, 8}}, new int[] {0}));
        // type 26's body (0, 2, 3, 4; lower than the player, whom its shot from the top of it hits) and the effects: sparks (1, 5), dust and exhaust (7, 9-12)
        sets.set(11, frames(new int[] {0xE08020, 0xFFFFFF, 0xB0B0B0}, new int[][] {body(20, 28), {-3, -3, 6, 6}, {-4, -4, 8, 8}},
                new int[] {0, 1, 0, 0, 0, 1, 0, 2, 0, 2, 2, 2, 2}));
        // the boss (32): its body, and the help page's icons (15-17, 20-24), which its hurt
        // animations (12-20) partly share
        sets.set(13, frames(new int[] {0x401050, 0x2050D0}, new int[][] {body(32, 48), {-8, -8, 16, 16}},
                new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1}));
        // type 41's body, and the shot (8) type 26 throws
        sets.set(17, frames(new int[] {0x106030, 0xFF3030}, new int[][] {body(28, 16), {-4, -2, 8, 4}}, new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1}));
        // the circler (37): 0 its flight, 3 its death
        sets.set(18, sprite(4, 1, 12, 12, 0xE06000));
        // the vehicle: its body (0-10, 3-10 as it takes damage) and the markers of its heading
        // drawn at its sides (11-26, 27-42 under thrust)
        int[] vehicle = new int[43];
        // Animations 11-42 show frame 1, the marker; 0-10 show frame 0, the body.
        for (int a = 11; a < vehicle.length; a++) {
            vehicle[a] = 1;
        }
        sets.set(19, frames(new int[] {0x008080, 0xF0F000}, new int[][] {body(40, 24), {-2, -4, 4, 4}}, vehicle));
        // the hook (30), round its place, and the carrier (14), a bar on its place
        sets.set(10, frames(new int[] {0x303030}, new int[][] {{-6, -6, 12, 12}}, new int[] {0}));
        sets.set(14, frames(new int[] {0xA04000}, new int[][] {body(32, 8)}, new int[] {0}));
        files.put("6", archive(sets));
    }

    /**
     * Level n as /1n and its shapes as the next entry of /3: a map width tiles wide and 13 high;
     * the ground's top at y 176 over each span ground[2i]..ground[2i+1] (pixels), pits between,
     * walls at the map's ends; one-way platforms {x1, x2, y}, or places {x1, x2, y, info}, or
     * {x1, x2, y, info, bottom}, a well from y down to bottom, drawn in their own tile (3 for
     * info 0x200, 4 for 0x400, up to 7 for 0x2000); its script records and cinematics.
     */
    static void level(int n, int width, int[] ground, int[][] platforms, List<byte[]> shapes, byte[] cinematics, byte[]... script) {
        // 16 pixels to a tile: width 48 gives end 768, and 13 rows give 208.
        int end = width * 16;
        List<int[]> outlines = new ArrayList<>();
        byte[] tiles = new byte[width * 13];
        // 255 stays in every cell that no ground or platform fills.
        Arrays.fill(tiles, (byte) 255);
        for (int i = 0; i < ground.length; i += 2) {
            int a = ground[i], b = ground[i + 1];
            // A map end gets a wall up to y 0, and any other edge a side down to 240, below the
            // 208-pixel map. The end's x is pulled in by 1. Width 48 with span {80, 768} gives
            // (80, 240), (80, 176), (767, 176), (767, 0).
            outlines.add(new int[] {0, a, a == 0 ? 0 : 240, a, 176, b == end ? b - 1 : b, 176, b == end ? b - 1 : b, b == end ? 0 : 240});
            // Rows 11 and 12 (y 176-207) take the ground top (0) and the earth (1), in columns a /
            // 16 up to but not including b / 16.
            for (int col = a / 16; col < b / 16; col++) {
                tiles[11 * width + col] = 0;
                tiles[12 * width + col] = 1;
            }
        }
        for (int[] p : platforms) {
            int info = p.length > 3 ? p[3] : 0;
            // Without a bottom, a platform or place is one line at y; with one, it is outlined
            // down to bottom.
            outlines.add(p.length < 5 ? new int[] {info, p[0], p[2], p[1], p[2]} : new int[] {info, p[0], p[2], p[0], p[4], p[1], p[4], p[1], p[2]});
            // Without a bottom only row y / 16 is filled; with one, rows run through (bottom - 1)
            // / 16. {96, 160, 178, 0x800, 206} fills rows 11-12 and columns 6-9.
            for (int row = p[2] / 16; row <= (p.length < 5 ? p[2] : p[4] - 1) / 16; row++) {
                for (int col = p[0] / 16; col < p[1] / 16; col++) {
                    // The tile comes from the info's bit: 0x200 gives 3, 0x400 gives 4 and 0x2000
                    // gives 7. The low four bits are shifted out, so 0x205 still gives tile 3.
                    tiles[row * width + col] = (byte) (info == 0 ? 2 : Integer.numberOfTrailingZeros(info >> 4) - 2);
                }
            }
        }
        shapes.add(shapes(outlines.toArray(new int[0][])));
        Bytes records = new Bytes();
        for (byte[] r : script) {
            // Records are joined back to back, each with its own count byte.
            records.raw(r);
        }
        // the background: one column of sky, dark below the ground's top, drawn under every cell
        // so that the ring buffer never keeps a tile that scrolled out
        files.put(String.valueOf(11 + n), archive(list(records.toByteArray(), cinematics,
                new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1}, new Bytes().i16(1).i16(13).toByteArray(), new byte[4],
                tiles, new Bytes().i16(width).i16(13).toByteArray(), new byte[(tiles.length + 3) / 4])));
    }

    /** A body box of w x h standing on the origin. */
    static int[] body(int w, int h) {
        return new int[] {-w / 2, -h, w, h};
    }

    /**
     * A frame set of one-frame animations: animation a shows frame frameOf[a] for 2 ticks, and
     * frame i is the box boxes[i] (x, y, width, height) in colour rgb[i].
     */
    static byte[] frames(int[] rgb, int[][] boxes, int[] frameOf) {
        int[][] frames = new int[boxes.length][];
        for (int i = 0; i < boxes.length; i++) {
            frames[i] = new int[] {i, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]};
        }
        int[][] anims = new int[frameOf.length][];
        for (int a = 0; a < anims.length; a++) {
            // Every animation is one frame of 2 ticks, and several animations may share a frame.
            anims[a] = new int[] {frameOf[a], 2};
        }
        return sprite(0, new int[][] {rgb}, frames, anims);
    }

    /** A cinematic: its id, which no level actor may have, and its tracks. */
    static byte[] cinematic(int id, byte[]... tracks) {
        // The header is the id, a one-byte track count (at most 255 tracks), then a 16-bit 0.
        Bytes b = new Bytes().i16(id).u8(tracks.length).i16(0);
        for (byte[] t : tracks) {
            b.raw(t);
        }
        return b.toByteArray();
    }

    /**
     * A cinematic track: kind 1 moves the camera, 2 the level actor of id ref, 3 a new actor of
     * that type on sprite set ref (the type's sprite set in Tables.SPRITE_SET_OF_TYPE); its keyframes.
     */
    static byte[] track(int kind, int type, int ref, byte[]... keys) {
        Bytes b = new Bytes().u8(kind).u8(type);
        // Camera tracks (kind 1) have no ref, so they are 2 bytes shorter.
        if (kind != 1) {
            b.i16(ref);
        }
        b.i16(keys.length);
        for (byte[] k : keys) {
            b.raw(k);
        }
        return b.toByteArray();
    }

    /** A keyframe: the frame of the cinematic it falls on, and its ops. */
    static byte[] key(int frame, byte[]... ops) {
        Bytes b = new Bytes().i16(frame).u8(ops.length);
        for (byte[] op : ops) {
            b.raw(op);
        }
        return b.toByteArray();
    }

    /** Op 12 (the camera's centre), 21 or 31 (the actor's place), reached at its keyframe. */
    static byte[] move(int op, int x, int y) {
        return new Bytes().u8(op).i16(x).i16(y).toByteArray();
    }

    /** Op 22: the actor plays animation n from its keyframe on. */
    static byte[] anim(int op, int n) {
        return new Bytes().u8(op).u8(n).toByteArray();
    }

    /**
     * A level-script record: its count, then the params as 16-bit values; 12 params at least:
     * [0] type, [1] id, [2], [3] position in pixels, [4] initial flags, then the type's own (a
     * pickup's [7] its kind, the animation on set 6: 1 energy, 3 fuel, 4 a bomb).
     */
    static byte[] record(int... params) {
        // There are always exactly 12 params: missing ones are 0, any past the twelfth are
        // dropped, and each keeps only its low 16 bits.
        Bytes b = new Bytes().u8(12);
        for (int i = 0; i < 12; i++) {
            b.i16(i < params.length ? params[i] : 0);
        }
        return b.toByteArray();
    }

    /** A shapes entry: each shape {info, then its points x, y in pixels}. */
    static byte[] shapes(int[]... shapes) {
        Bytes b = new Bytes().i16(shapes.length).i16(1);
        for (int[] points : shapes) {
            // The point count is length / 2 because points[0] is the info: {0, 352, 128, 432, 128}
            // gives 2 points.
            b.i16(points[0]).i16(points.length / 2);
            for (int i = 1; i < points.length; i++) {
                b.i16(points[i]);
            }
        }
        return b.toByteArray();
    }

    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        /**
         * Values are written little-endian, and write keeps only the low 8 bits of its int:
         * i32(0x12345678) writes 78 56 34 12, and i16(-92) writes A4 FF.
         */
        Bytes i16(int v) { write(v); write(v >> 8); return this; }
        Bytes i32(int v) { i16(v); i16(v >> 16); return this; }
        Bytes raw(byte[] b) { write(b, 0, b.length); return this; }
    }
}
