/*
 * Builds the game's binary resources in memory from a text file and fixed tables, then writes each
 * one into the output folder. Texts become a little-endian list of length-prefixed ASCII entries.
 * Images are 8-bit indexed PNGs: four glyph sheets drawn from installed fonts, and the rest flat
 * placeholders. The images are packed by table into one offset-indexed blob, and the single silent
 * MIDI file is packed the same way. png and chunk assemble every image; writeLE writes the
 * little-endian fields and DataOutputStream the big-endian PNG and MIDI ones.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build step, run by Maven before the game's classes are packed: writes the four resources the game
 * loads from the classpath root (/txt.d, /gfx, /snd, /ama.png) into the output folder given.
 * Arguments: the plain text source (one entry a line) and the output folder.
 */
public class MakeResources {
    /** Images 4..122: "first-last width height colour", colour "-" for a transparent one. */
    static final String[] IMAGES = {
        "4-5 7 5 FFFFFF", "6 25 209 C05070", "7 50 20 F8C0D0", "8 51 20 F8C0D0", "9 4 105 E06080",
        "10 10 10 C00030", "11 160 150 FFF0E0", "12 8 8 FFFFFF", "13 10 10 C08090", "14 10 10 C00030",
        "15 176 80 820000", "16 12 12 E04060", "17 176 209 F0B0C0", "18 80 30 C00030", "19 176 209 -",
        "20-22 40 30 A04080", "23-25 60 40 E08040", "26 176 209 F0C0A0", "27-30 16 16 C04060",
        "31-33 30 30 A05080", "34-37 80 30 C03050", "38 40 20 E07090", "39 176 60 FAD9C1",
        "40 176 250 C05070", "41 176 209 F0B8C8", "42-43 40 14 FFFFFF", "44 14 14 60A040",
        "45-49 16 16 E0C040", "50-51 24 40 80A060", "52 176 209 C8D8F0", "53-57 16 16 E0C040",
        "58 176 209 D0F0C8", "59-65 16 16 E0C040", "66-68 20 20 60A040", "69-71 16 16 C04060",
        "72 176 209 402040", "73 110 23 FAD9C1", "74 44 14 806080", "75 30 30 A05080",
        "76-78 36 36 E0C040", "79 30 40 806040", "80-83 16 16 E0C040", "84-86 12 12 C04060",
        "87-88 24 16 E0C040", "89-90 20 30 806080", "91 40 30 803060", "92-101 20 20 E0C040",
        "102-103 12 12 C04060", "104 160 150 D08090", "105 60 30 C05070", "106 96 20 E07090",
        "107 22 22 E04060", "108 16 16 C05070", "109 80 40 E06080", "110 176 209 F0D8A0",
        "111 176 209 -", "112 36 36 C00030", "113-122 24 24 6080C0"};

    /**
     * args[0] is the text source and args[1] the output folder; with fewer than two arguments
     * nothing is written.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        Files.write(new File(out, "txt.d").toPath(), texts(Files.readAllLines(new File(args[0]).toPath())));
        Files.write(new File(out, "gfx").toPath(), images());
        Files.write(new File(out, "snd").toPath(), table(new byte[][] {music()}));
        Files.write(new File(out, "ama.png").toPath(), flat(80, 40, 0xC00030));
    }

    /** Magic, the entry total, then each entry as a 2-byte length and its bytes. */
    static byte[] texts(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Four-byte magic, then the line count, so an empty source line still becomes an entry of
        // length 0.
        writeLE(bytes, 0xADE19760, 4);
        writeLE(bytes, lines.size(), 4);
        for (String line : lines) {
            // A backslash followed by n becomes one newline byte, so the source text Hi\nyou (7
            // characters) gives 6 bytes; characters outside ASCII become '?'.
            byte[] entry = line.replace("\\n", "\n").getBytes("US-ASCII");
            // Only the low 16 bits of the length are kept, so an entry must stay under 65536
            // bytes.
            writeLE(bytes, entry.length, 2);
            bytes.write(entry);
        }
        return bytes.toByteArray();
    }

    static byte[] images() throws IOException {
        // Every slot 0..122 must be filled, as table reads each chunk's length: the fonts take
        // 0..3, and IMAGES must cover 4..122 without gaps.
        byte[][] pngs = new byte[123][];
        pngs[0] = font(new Font(Font.SANS_SERIF, Font.PLAIN, 10), false, 11, 9, 0x201010, false);
        pngs[1] = font(new Font(Font.SANS_SERIF, Font.BOLD, 10), true, 11, 9, 0x502010, false);
        pngs[2] = font(new Font(Font.SANS_SERIF, Font.BOLD, 16), false, 20, 17, 0xFFFFFF, false);
        pngs[3] = font(new Font(Font.SANS_SERIF, Font.BOLD, 16), false, 20, 17, 0xFFFFFF, true);
        for (String row : IMAGES) {
            String[] f = row.split(" ");
            String[] ids = f[0].split("-");
            // A lone id such as 6 is both first and last; 4-5 fills slots 4 and 5 with equal
            // images, and a colour of - becomes -1.
            int last = Integer.parseInt(ids[ids.length - 1]);
            for (int id = Integer.parseInt(ids[0]); id <= last; id++) {
                pngs[id] = flat(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        f[3].equals("-") ? -1 : Integer.parseInt(f[3], 16));
            }
        }
        return table(pngs);
    }

    /** A 2-byte count of offsets (one more than the chunks), the offsets, then the chunks. */
    static byte[] table(byte[][] chunks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeLE(bytes, chunks.length + 1, 2);
        // Offsets count from the table's first byte, after 2 bytes of count and 4 per offset, so
        // the 123 images start at 2 + 4 * 124 = 498.
        int offset = 2 + 4 * (chunks.length + 1);
        writeLE(bytes, offset, 4);
        for (byte[] chunk : chunks) {
            // Each later offset ends one chunk and starts the next: chunks of 100 and 50 bytes
            // give offsets 14, 114 and 164.
            offset += chunk.length;
            writeLE(bytes, offset, 4);
        }
        for (byte[] chunk : chunks) {
            bytes.write(chunk);
        }
        return bytes.toByteArray();
    }

    /** One silent MIDI track whose end lies 144 s in (default tempo, 480 ticks a beat). */
    static byte[] music() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then the set-tempo meta event FF 51 with 3 data bytes, 0x07A120 = 500000
        // microseconds a beat, which is 120 beats a minute.
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        // At 480 ticks and half a second a beat, 960 ticks make a second, so 144 s is 138240
        // ticks.
        int ticks = 144 * 960;
        // The delta is a three-byte variable-length number with the high bit set on all but the
        // last byte: 138240 gives 88 B8 00, and only values below 2097152 fit. FF 2F 00 then ends
        // the track.
        track.write(new byte[] {(byte) (0x80 | ticks >> 14), (byte) (0x80 | (ticks >> 7 & 0x7F)),
                (byte) (ticks & 0x7F), (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(midi);
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(480);
        data.writeBytes("MTrk");
        data.writeInt(track.size());
        track.writeTo(data);
        return midi.toByteArray();
    }

    /** A blank placeholder: one colour, or transparent when colour is -1. */
    static byte[] flat(int width, int height, int colour) throws IOException {
        byte[] pixels = new byte[width * height];
        // Index 1 is the ink, and index 0 is the black entry that a tRNS of {0} makes fully
        // transparent; flat(80, 40, 0xC00030) fills 3200 bytes with 1.
        Arrays.fill(pixels, (byte) (colour == -1 ? 0 : 1));
        return png(width, height, pixels, colour, 1, null, colour == -1 ? new byte[] {0} : null);
    }

    /**
     * A glyph sheet drawn from an installed font, rows of the given height with the baseline given,
     * and its fONT chunk: per glyph one region whose bottom the game puts at the row's bottom.
     * Plain fonts have 2 palette entries (transparent, ink); the smooth one has 14, ink at 13
     * levels of alpha.
     */
    static byte[] font(Font font, boolean capitals, int rowHeight, int baseline, int ink, boolean smooth)
            throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        StringBuilder chars = new StringBuilder();
        // Codes 33..126 are printable ASCII without space: 94 glyphs, or 68 when capitals drops
        // a..z.
        for (char c = 33; c < 127; c++) {
            if (!capitals || c < 'a' || c > 'z') {
                chars.append(c);
            }
        }
        int sheetWidth = 256;
        int[][] cells = new int[chars.length()][3];
        int x = 0;
        int y = 0;
        for (int i = 0; i < chars.length(); i++) {
            int w = metrics.charWidth(chars.charAt(i));
            // Glyphs fill a row left to right and wrap when the next would pass column 256: at x
            // 250, a 7-wide glyph moves to x 0 at y + rowHeight.
            if (x + w > sheetWidth) {
                x = 0;
                y += rowHeight;
            }
            cells[i] = new int[] {x, y, w};
            x += w;
        }
        int sheetHeight = y + rowHeight;
        BufferedImage sheet = new BufferedImage(sheetWidth, sheetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        // The drawing colour does not matter: only each pixel's alpha is read below, and the
        // palette supplies the ink.
        g.setColor(Color.WHITE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, smooth
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        writeLE(table, chars.length(), 2);
        writeLE(table, rowHeight, 2);
        for (int i = 0; i < chars.length(); i++) {
            int[] cell = cells[i];
            g.setClip(cell[0], cell[1], cell[2], rowHeight);
            g.drawString(String.valueOf(chars.charAt(i)), cell[0], cell[1] + baseline);
            writeLE(table, chars.charAt(i), 2);
            // x, y and width go into single bytes, next to rowHeight and rowHeight - baseline,
            // which is 2 for 11-high rows with baseline 9.
            table.write(new byte[] {1, 0, (byte) (cell[2] - 1), (byte) cell[0], (byte) cell[1],
                    (byte) cell[2], (byte) rowHeight, 0, (byte) (rowHeight - baseline)});
        }
        int levels = smooth ? 13 : 1;
        byte[] pixels = new byte[sheetWidth * sheetHeight];
        for (int i = 0; i < pixels.length; i++) {
            int alpha = sheet.getRGB(i % sheetWidth, i / sheetWidth) >>> 24;
            // Alpha is rounded to levels steps, so untouched pixels stay index 0: with 1 level,
            // alpha 128 or more gives 1; with 13, alpha 128 gives (1664 + 127) / 255 = 7.
            pixels[i] = (byte) ((alpha * levels + 127) / 255);
        }
        byte[] alphas = new byte[levels + 1];
        for (int i = 0; i <= levels; i++) {
            // Entry i gets alpha 255 * i / levels: index 0 is transparent and index levels opaque,
            // and with 13 levels index 7 gets 137.
            alphas[i] = (byte) (255 * i / levels);
        }
        return png(sheetWidth, sheetHeight, pixels, ink, levels, table.toByteArray(), alphas);
    }

    /**
     * An 8-bit indexed PNG: IHDR, the fONT chunk when there is one, PLTE (entry 0 black, then
     * inkEntries entries of the ink colour), tRNS when alphas are given, IDAT and IEND.
     */
    static byte[] png(int width, int height, byte[] pixels, int ink, int inkEntries, byte[] fontTable,
            byte[] alphas) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        if (fontTable != null) {
            // The lowercase first letter marks fONT as ancillary, so standard PNG decoders skip
            // it.
            chunk(out, "fONT", fontTable);
        }
        // Entry 0 stays zero, which is black; entries 1..inkEntries take the ink's bits 16-23,
        // 8-15 and 0-7 as red, green and blue.
        byte[] palette = new byte[3 * (inkEntries + 1)];
        for (int i = 3; i < palette.length; i += 3) {
            palette[i] = (byte) (ink >> 16);
            palette[i + 1] = (byte) (ink >> 8);
            palette[i + 2] = (byte) ink;
        }
        chunk(out, "PLTE", palette);
        if (alphas != null) {
            // tRNS has to sit between PLTE and IDAT; palette entries past its alphas stay opaque.
            chunk(out, "tRNS", alphas);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(image);
        for (int row = 0; row < height; row++) {
            // Each row starts with filter type 0 (none) and then its raw indices, so pixels must
            // hold width * height bytes.
            deflate.write(0);
            deflate.write(pixels, row * width, width);
        }
        deflate.close();
        chunk(out, "IDAT", image.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // write(int) keeps the low 8 bits, so byte i holds bits 8i..8i+7: 0x1234 in 2 bytes
            // gives 34 12.
            out.write(value >> 8 * i);
        }
    }
}
