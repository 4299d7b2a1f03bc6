/*
 * Generates the game's resource files under a root directory, taken from the first argument or
 * defaulting to src/main/resources. It writes flat-colour PNG pictures, packed lists of PNGs, a
 * sprite archive, a bitmap font, a level archive and two short MIDI tracks. main calls one builder
 * per resource and passes the bytes to write, which maps the resource path onto the root. Each
 * packed format uses pack's layout, and all numbers go through DataOutputStream, so they are
 * big-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads, in the formats its readers expect. The art is missing, so
 * every picture is a blank placeholder: a flat colour at the size the code expects, sprite cells a
 * flat box on a key-colour background. The font's glyphs are drawn with a standard JDK font.
 * Run from the project root: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {

    /**
     * Output directory; main sets it before any call to write, and write resolves every path
     * against it.
     */
    static File root;

    public static void main(String[] args) throws IOException {
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        // Pictures
        write("/176/l", png(176, 104, 0x203080));
        write("/176/a", png(176, 104, 0x304090));
        write("/176/o", png(176, 208, 0x102040));
        write("/176/m", png(176, 208, 0x182848));
        write("/176/load", png(141, 19, 0x303030));
        write("/curve.png", png(13, 11, 0xD6B400));
        write("/shadow.png", png(16, 6, 0x202020));
        // Produces end1.png, end2.png and end3.png, one colour each, all 176 by 60.
        int[] endColours = {0x406080, 0x804060, 0x408060};
        for (int i = 0; i < 3; i++) {
            write("/176/end" + (i + 1) + ".png", png(176, 60, endColours[i]));
        }
        // Field game images: bars, background tile, block faces, aim mark
        List<byte[]> field = new ArrayList<>();
        // The pack keeps entries in this order, so position is all that tells them apart: four
        // bars and tiles, then eight block faces, then the white mark, 13 entries in total.
        field.add(png(176, 42, 0x202840));
        field.add(png(10, 156, 0x283050));
        field.add(png(78, 10, 0x283050));
        field.add(png(52, 52, 0x305030));
        int[] faces = {0x606060, 0xE03030, 0xE08030, 0xE0D030, 0x80D030, 0x30C030, 0x3060E0, 0xA040E0};
        for (int colour : faces) {
            field.add(png(26, 26, colour));
        }
        field.add(png(26, 26, 0xFFFFFF));
        write("/176/1", pack(field));
        List<byte[]> portraits = new ArrayList<>();
        int[] portraitColours = {0xE0A0A0, 0xA0E0A0, 0xA0A0E0};
        for (int colour : portraitColours) {
            portraits.add(png(36, 48, colour));
        }
        write("/portret", pack(portraits));
        List<byte[]> tiles = new ArrayList<>();
        int[] tileColours = {0x3A6B2A, 0x447A30, 0x6B5A3A};
        for (int colour : tileColours) {
            tiles.add(png(60, 30, colour));
        }
        write("/tiles", pack(tiles));
        // The sprite archive holds 34 entries; see sprites for how ids map to sizes.
        write("/176/sp1", sprites());
        write("/fontB", font());
        write("/maps", maps());
        // The two note lists must stay different, because the test Manager identifies a track by
        // comparing its bytes with both files, and identical files would be indistinguishable.
        write("/midi/m.mid", midi(new int[] {60, 64, 67, 72, 67, 64}));
        write("/midi/x.mid", midi(new int[] {57, 60, 64, 62, 60, 55}));
    }

    /**
     * Drops the leading slash so the path is relative to root, creates any missing parent
     * directories, and overwrites an existing file.
     */
    static void write(String path, byte[] data) throws IOException {
        File file = new File(root, path.substring(1));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * TYPE_INT_RGB has no alpha channel, so the resulting PNG is fully opaque.
     */
    static byte[] png(int w, int h, int colour) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(image);
    }

    /**
     * Encodes to PNG in memory so callers can pack the bytes or take their length before anything
     * is written.
     */
    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** int count, an int byte size each, then the entries. */
    static byte[] pack(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every size is written before any data, so a reader can find entry k at 4 + 4 × count
        // plus the sizes before it. For example, entries of 10 and 20 bytes give 12 header bytes,
        // so entry 0 starts at 12 and entry 1 at 22.
        out.writeInt(entries.size());
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    // Sprite box sizes and draw offsets, as GameScreen's tables give them (box w, box h, offset x, offset y).
    static final int[][] ENEMIES = {{30, 11, -7, -37}, {22, 8, -2, -54}, {38, 10, -8, -69}, {20, 11, -2, -49}, {20, 11, -2, -49}, {20, 12, -10, -58}};
    /**
     * These four tables are indexed by object kind, not by sprite id; OBJECT_IDS maps each kind to
     * its id.
     */
    static final int[] OBJECT_W = {24, 24, 24, 25, 25, 31, 29, 47, 43, 29, 46, 35, 33, 47, 31, 28, 31, 20, 60, 41};
    static final int[] OBJECT_H = {21, 21, 21, 21, 21, 14, 11, 26, 19, 18, 10, 15, 12, 20, 15, 9, 12, 12, 17, 21};
    static final int[] OBJECT_X = {-7, -7, -7, 0, 0, 0, 0, 0, 0, -10, 0, -2, 0, -5, -13, 0, 0, 0, -50, 0};
    static final int[] OBJECT_Y = {0, 0, 0, 0, 0, -77, -43, -19, -28, -59, -46, -51, -12, -43, -55, -7, -12, -11, -72, -49};
    /** Sprite id of each object kind, in GameScreen's declaration order. */
    static final int[] OBJECT_IDS = {10, 16, 17, 11, 12, 14, 18, 19, 20, 21, 22, 23, 13, 15, 24, 25, 26, 27, 28, 29};

    /** /176/sp1: ids 0-5 enemies, 6-9 heroes, 10-29 objects, 30 marker, 31 indicator, 32 blast, 33 flag. */
    static byte[] sprites() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        // Ids run from 0 to 33 in pack order, so a sprite's id is its index in the archive.
        for (int id = 0; id < 34; id++) {
            int w, h, sequences, colour;
            if (id < 6) {
                int[] e = ENEMIES[id];
                // A cell spans from the draw offset to the far edge of the box, so negative
                // offsets enlarge it: enemy 0 gives 30 - (-7) = 37 by 11 - (-37) = 48.
                w = e[0] - e[2];
                h = e[1] - e[3];
                sequences = 4;
                colour = 0xC02020 + id * 0x002010;
            } else if (id < 10) {
                w = 20;
                h = 50;
                sequences = 4;
                colour = 0x2040C0 + (id - 6) * 0x102000;
            } else if (id < 30) {
                // OBJECT_IDS holds each id from 10 to 29 exactly once, so this search always ends.
                // For example, id 13 is kind 12, which gives 33 - 0 = 33 by 12 - (-12) = 24.
                int kind = 0;
                while (OBJECT_IDS[kind] != id) {
                    kind++;
                }
                w = OBJECT_W[kind] - OBJECT_X[kind];
                h = OBJECT_H[kind] - OBJECT_Y[kind];
                sequences = 2;
                colour = 0x20A0A0 + kind * 0x080402;
            } else {
                // Ids 30, 31 and 33 are 12-pixel squares and id 32 is 26 pixels; each has a single
                // sequence.
                w = id == 32 ? 26 : 12;
                h = w;
                sequences = 1;
                colour = 0xF0F060 - (id - 30) * 0x003020;
            }
            entries.add(sprite(w, h, sequences, colour));
        }
        return pack(entries);
    }

    /** One sprite: every sequence has two cells of its own and lasts 400 ms. */
    static byte[] sprite(int w, int h, int sequences, int colour) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is width and height as shorts, then a sequence count byte, then one int
        // duration per sequence, then each sequence's frame count and cell indices, then the PNG
        // length and bytes.
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(sequences);
        for (int i = 0; i < sequences; i++) {
            out.writeInt(400);
        }
        for (int i = 0; i < sequences; i++) {
            out.writeByte(2);
            // Sequence i uses strip cells 2i and 2i + 1, so sequence 1 plays cells 2 and 3.
            out.writeByte(i * 2);
            out.writeByte(i * 2 + 1);
        }
        // Cells sit side by side with cell k at x = k × w, and the whole strip is first filled
        // with 0xFF00FF so every pixel the boxes leave uncovered keeps that colour.
        BufferedImage strip = new BufferedImage(w * sequences * 2, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = strip.createGraphics();
        g.setColor(new Color(0xFF00FF));
        g.fillRect(0, 0, strip.getWidth(), h);
        for (int cell = 0; cell < sequences * 2; cell++) {
            // The second cell of each sequence is one pixel smaller, so the animation shows.
            int inset = 1 + cell % 2;
            g.setColor(new Color(colour).darker().darker());
            g.fillRect(cell * w + inset, inset, w - 2 * inset, h - 2 * inset);
            g.setColor(new Color(colour));
            g.fillRect(cell * w + inset + 1, inset + 1, w - 2 * inset - 2, h - 2 * inset - 2);
        }
        g.dispose();
        byte[] png = encode(strip);
        out.writeInt(png.length);
        out.write(png);
        return bytes.toByteArray();
    }

    /** /fontB: line height 15; sheets А-Я+Ё, а-я+ё, 0-9 and punctuation, drawn with DejaVu Sans. */
    static byte[] font() throws IOException {
        // A spec of up to three characters is a range plus extras: all characters from the first
        // to the second, then the rest. "09" gives ten digits, and "АЯЁ" gives 32 letters plus Ё,
        // 33 glyphs. A longer spec is taken character by character.
        String[] specs = {"АЯЁ", "аяё", "09", ".,:!?/-[]()"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header holds the line height, then the sheet count.
        out.writeByte(15);
        out.writeByte(specs.length);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        List<String> sheets = new ArrayList<>();
        for (String spec : specs) {
            StringBuilder chars = new StringBuilder();
            if (spec.length() <= 3) {
                for (char c = spec.charAt(0); c <= spec.charAt(1); c++) {
                    chars.append(c);
                }
                chars.append(spec.substring(2));
            } else {
                chars.append(spec);
            }
            sheets.add(chars.toString());
            // Each sheet stores its glyph count, then every glyph's advance width from this
            // 11-point font's metrics.
            out.writeByte(chars.length());
            for (int i = 0; i < chars.length(); i++) {
                out.writeByte(metrics.charWidth(chars.charAt(i)));
            }
        }
        // Only the spec strings are stored here, not the expanded character lists.
        for (String spec : specs) {
            out.writeUTF(spec);
        }
        for (int i = 0; i < specs.length; i++) {
            out.writeByte(0);
        }
        List<byte[]> images = new ArrayList<>();
        for (String chars : sheets) {
            // Sheet width is the sum of the advances, so each glyph starts at the running x that
            // the width table implies.
            int width = 0;
            for (int i = 0; i < chars.length(); i++) {
                width += metrics.charWidth(chars.charAt(i));
            }
            BufferedImage sheet = new BufferedImage(width, 15, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.setFont(font);
            int x = 0;
            for (int i = 0; i < chars.length(); i++) {
                String glyph = String.valueOf(chars.charAt(i));
                // A black copy one pixel down and to the right goes under the white glyph, giving
                // it a shadow; baseline 11 leaves room in the 15-pixel sheet.
                g.setColor(Color.BLACK);
                g.drawString(glyph, x + 1, 12);
                g.setColor(Color.WHITE);
                g.drawString(glyph, x, 11);
                x += metrics.charWidth(chars.charAt(i));
            }
            g.dispose();
            images.add(encode(sheet));
        }
        // Same layout as pack: every image size first, then the image data.
        for (byte[] image : images) {
            out.writeInt(image.length);
        }
        for (byte[] image : images) {
            out.write(image);
        }
        return bytes.toByteArray();
    }

    /** A short valid MIDI file (format 0) that plays the notes once. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            // Each note is a note-on at delta 0 with velocity 80, then a note-off after 96 ticks;
            // with the header's 96 ticks per quarter, each note lasts one quarter note.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 96, (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event, which closes the track chunk.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // The header chunk is 6 bytes: format 0, one track, 96 ticks per quarter.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    // ---- Levels ----

    /** A dialog: portrait index, text, ms, portrait on the left. */
    static void dialog(DataOutputStream out, int portrait, String text, boolean left) throws IOException {
        out.writeByte(portrait);
        out.writeUTF(text);
        out.writeInt(3000);
        out.writeBoolean(left);
    }

    /** kind, x, y triples. */
    static void placed(DataOutputStream out, int[] list) throws IOException {
        // The count is triples written as a single byte, so lists of more than 255 entries do not
        // fit.
        out.writeByte(list.length / 3);
        for (int i = 0; i < list.length; i += 3) {
            out.writeByte(list[i]);
            out.writeInt(list[i + 1]);
            out.writeInt(list[i + 2]);
        }
    }

    static void kinds(DataOutputStream out, int[] list) throws IOException {
        out.writeByte(list.length);
        for (int kind : list) {
            out.writeByte(kind);
        }
    }

    /**
     * One level: opening dialogs, map of w x h tiles, play area, hero, enemies (kind, x, y),
     * obstacles (kind, x, y) and objectives. Each objective is {text, mode, data...}: mode 0 {ms},
     * mode 1 {x, y, w, h}, modes 2 and 3 {kind, x, y, ...}.
     */
    static byte[] level(String[] opening, int w, int h, int[] area, int[] hero, int[] enemies, int[] obstacles, Object[][] objectives) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fixed kind list {0, 1, 2} is written before the opening dialogs and written again
        // before the play area.
        kinds(out, new int[] {0, 1, 2});
        out.writeByte(opening.length);
        for (int i = 0; i < opening.length; i++) {
            // Portraits cycle 0, 1, 2 by dialog index, and dialogs with odd indexes show their
            // portrait on the left.
            dialog(out, i % 3, opening[i], i % 2 == 1);
        }
        kinds(out, new int[] {0, 1, 2});
        // The play area is four shorts, written in the order given.
        for (int value : area) {
            out.writeShort(value);
        }
        out.writeByte(w);
        out.writeByte(h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Mostly grass, a path along the middle row, every third tile mirrored.
                int tile = row == h / 2 ? 2 : (row + col) % 2;
                out.writeByte(tile | ((row * w + col) % 3 == 0 ? 0x80 : 0));
            }
        }
        out.writeByte(hero[0]);
        out.writeInt(hero[1]);
        out.writeInt(hero[2]);
        // Enemy kinds are deduplicated in first-seen order, so enemies {4, 4, 5} give kinds {4,
        // 5}. Obstacle kinds are not deduplicated; one is written per obstacle.
        List<Integer> enemyKinds = new ArrayList<>();
        for (int i = 0; i < enemies.length; i += 3) {
            if (!enemyKinds.contains(enemies[i])) {
                enemyKinds.add(enemies[i]);
            }
        }
        kinds(out, enemyKinds.stream().mapToInt(Integer::intValue).toArray());
        placed(out, enemies);
        int[] obstacleKinds = new int[obstacles.length / 3];
        for (int i = 0; i < obstacleKinds.length; i++) {
            obstacleKinds[i] = obstacles[i * 3];
        }
        kinds(out, obstacleKinds);
        placed(out, obstacles);
        out.writeByte(objectives.length);
        for (Object[] objective : objectives) {
            // Each objective's text is written as a dialog with portrait 0 on the right.
            dialog(out, 0, (String) objective[0], false);
            int mode = (Integer) objective[1];
            int[] data = (int[]) objective[2];
            out.writeByte(mode);
            // Mode 0 writes only the first value; mode 1 writes every value given, without
            // checking how many there are.
            if (mode == 0) {
                out.writeInt(data[0]);
            } else if (mode == 1) {
                for (int value : data) {
                    out.writeInt(value);
                }
            } else {
                // Modes 2 and 3 share the layout of a kinds list followed by placed triples.
                int[] triggerKinds = new int[data.length / 3];
                for (int i = 0; i < triggerKinds.length; i++) {
                    triggerKinds[i] = data[i * 3];
                }
                kinds(out, triggerKinds);
                placed(out, data);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Collects the varargs into the {text, mode, data} triple that level reads back by position.
     */
    static Object[] goal(String text, int mode, int... data) {
        return new Object[] {text, mode, data};
    }

    static byte[] maps() throws IOException {
        // Most levels share this area and 6 by 14 map; the sixth level uses {30, 30, 360, 360} and
        // width 7.
        int[] area = {20, 30, 320, 360};
        List<byte[]> levels = new ArrayList<>();
        levels.add(level(new String[] {"Маша, беги к друзьям!", "Они ждут справа."}, 6, 14, area,
                new int[] {0, 60, 300}, new int[] {0, 60, 120}, new int[] {5, 200, 120},
                new Object[][] {goal("Дойди до отметки.", 1, 250, 280, 60, 50)}));
        levels.add(level(new String[] {"Стражи близко!", "Продержись немного."}, 6, 14, area,
                new int[] {1, 170, 200}, new int[] {1, 30, 40, 1, 300, 360}, new int[] {6, 100, 300},
                new Object[][] {goal("Продержись 15 секунд.", 0, 15000)}));
        levels.add(level(new String[] {"Собери пропажу.", "Быстрее!"}, 6, 14, area,
                new int[] {2, 170, 200}, new int[] {2, 40, 50}, new int[] {7, 250, 100},
                new Object[][] {goal("Найди все вещи.", 2, 13, 60, 320, 14, 280, 330, 13, 280, 60)}));
        levels.add(level(new String[] {"Ищи знаки по порядку."}, 6, 14, area,
                new int[] {3, 170, 200}, new int[] {3, 300, 50}, new int[] {8, 80, 150},
                new Object[][] {goal("Пройди знаки по порядку.", 3, 12, 60, 60, 15, 280, 90, 16, 260, 330, 17, 50, 330)}));
        // This level has no obstacles, so new int[0] writes an empty kinds list and a zero count.
        levels.add(level(new String[] {"Заведи стражей в ловушки!"}, 6, 14, area,
                new int[] {0, 170, 330}, new int[] {4, 60, 60, 4, 280, 60, 5, 170, 40}, new int[0],
                new Object[][] {goal("Пусть стражи попадут в ловушки.", 2, 0, 60, 150, 1, 270, 150)}));
        levels.add(level(new String[] {"Дорога через лес."}, 7, 14, new int[] {30, 30, 360, 360},
                new int[] {1, 60, 60}, new int[] {0, 300, 200, 5, 100, 330}, new int[] {9, 200, 200, 10, 120, 160},
                new Object[][] {goal("Дойди до поляны.", 1, 320, 330, 60, 50), goal("Продержись 10 секунд.", 0, 10000)}));
        levels.add(level(new String[] {"Здесь спрятаны сокровища."}, 6, 14, area,
                new int[] {2, 170, 350}, new int[] {1, 40, 40, 2, 300, 60}, new int[] {11, 170, 200},
                new Object[][] {goal("Собери сокровища.", 2, 18, 80, 120, 19, 260, 250)}));
        levels.add(level(new String[] {"Последние стражи!"}, 6, 14, area,
                new int[] {3, 170, 200}, new int[] {3, 40, 40, 4, 300, 360}, new int[] {5, 100, 100},
                new Object[][] {goal("Пройди знаки.", 3, 12, 60, 330, 15, 290, 330), goal("Поймай стража в ловушку.", 2, 2, 170, 80)}));
        levels.add(level(new String[] {"Император рядом.", "Держись!"}, 6, 14, area,
                new int[] {0, 170, 200}, new int[] {2, 40, 40, 5, 300, 360}, new int[] {6, 80, 280},
                new Object[][] {goal("Продержись 12 секунд.", 0, 12000), goal("Беги к воротам.", 1, 150, 30, 60, 40)}));
        levels.add(level(new String[] {"Ворота дворца!", "Вперед, к цели!"}, 6, 14, area,
                new int[] {1, 250, 300}, new int[] {0, 300, 40, 1, 40, 40}, new int[] {7, 150, 120},
                new Object[][] {goal("Дойди до ворот слева.", 1, 30, 280, 60, 60)}));
        return pack(levels);
    }
}
