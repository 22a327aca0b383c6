/*
 * Builds every resource file the game reads into one output folder: a string table from a text
 * file, four bitmap fonts drawn from TrueType faces, and one-colour pictures, sprite sheets and
 * silent sounds. main stores the folder in the shared out field before it calls the five writers,
 * because each writer ends in write, which resolves file names against that field. Fonts, pictures
 * and sprite sheets all embed bytes from png, which turns a palette plus one palette index per
 * pixel into an indexed PNG, with chunk adding each part's length and CRC.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the game loads into the folder given as the second argument:
 * idioma.dat from the strings file given as the first, the four bitmap fonts drawn with
 * DejaVu, and plain placeholders for the pictures, sprite sheets and sounds.
 * Run by the build: java res/Generate.java res/idioma.txt target/classes
 */
public class Generate {
    /**
     * Output folder used by every writer; it is null until main sets it, so write cannot run
     * before main.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // args[1] is the target folder and args[0] the strings file, so missing arguments end the
        // run with an ArrayIndexOutOfBoundsException. The result of mkdirs is ignored, so an
        // unwritable folder only shows up later as a FileOutputStream failure.
        out = new File(args[1]);
        out.mkdirs();
        texts(args[0]);
        fonts();
        pictures();
        sprites();
        sounds();
    }

    // ---- idioma.dat: 180 writeUTF strings, one line of the text file each
    static void texts(String file) throws IOException {
        // Each line becomes one entry in order, so the k-th line is the k-th string read back; the
        // count check makes an extra or missing line stop the build instead of shifting the table.
        List<String> lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
        if (lines.size() != 180) throw new IOException(file + " must have 180 lines, has " + lines.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // writeUTF puts a two-byte length before each string and uses modified UTF-8; a line whose
        // encoding exceeds 65535 bytes throws UTFDataFormatException.
        for (String line : lines) data.writeUTF(line);
        write("idioma.dat", bytes.toByteArray());
    }

    // ---- .ssf fonts: printable ASCII, ink at palette index 0, background transparent
    static void fonts() throws Exception {
        // Each call writes one .ssf from a DejaVu face at the given pixel size; font gives the
        // ink's RGB full alpha.
        font("1942.ssf", "DejaVuSans-Bold.ttf", 11, 0xFFFFFF);
        font("letter.ssf", "DejaVuSans.ttf", 9, 0x202020);
        font("diary.ssf", "DejaVuSerif.ttf", 10, 0x202020);
        font("ateam.ssf", "DejaVuSansCondensed-Bold.ttf", 10, 0xFFFFFF);
    }

    static void font(String name, String ttf, int size, int ink) throws Exception {
        // The face is read from a fixed system path, so the DejaVu fonts must be installed there;
        // a missing file makes createFont throw, and that stops the whole run.
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + ttf)).deriveFont((float) size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1x1 image exists only to get FontMetrics for ascent, descent and character widths
        // before the sheet size is known.
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int ascent = fm.getAscent(), descent = fm.getDescent(), h = ascent + descent;
        int sheetW = 128, x = 0, y = 0;
        int[][] glyph = new int[94][];
        // Packs the 94 characters 0x21..0x7E left to right in rows of height ascent+descent and
        // starts a new row when a glyph would pass the 128-pixel width. For example, a 7-pixel
        // glyph at x=124 moves to x=0 of the next row, because 124+7=131. Each entry keeps {x, y,
        // width}.
        for (int c = 0x21; c <= 0x7E; c++) {
            int w = fm.charWidth((char) c);
            if (x + w > sheetW) { x = 0; y += h; }
            glyph[c - 0x21] = new int[] {x, y, w};
            x += w;
        }
        // The sheet ends after the last row, so its height is that row's top plus one row height.
        int sheetH = y + h;
        BufferedImage img = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing off, each pixel is either drawn or untouched, which the two-entry
        // palette below can show exactly.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(java.awt.Color.WHITE);
        // drawString places the baseline, so adding ascent lines up the top of each glyph with the
        // top of its row.
        for (int c = 0x21; c <= 0x7E; c++)
            g.drawString(String.valueOf((char) c), glyph[c - 0x21][0], glyph[c - 0x21][1] + ascent);
        byte[] pix = new byte[sheetW * sheetH];
        // Any pixel with nonzero alpha becomes index 0, the ink, and the rest become index 1,
        // whose palette entry 0 has alpha 0 and so is fully transparent. Of the WHITE drawing
        // colour, only its alpha matters.
        for (int i = 0; i < pix.length; i++)
            pix[i] = (byte) ((img.getRGB(i % sheetW, i / sheetW) >>> 24) > 0 ? 0 : 1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The header is a zero byte and the glyph count, then six bytes per glyph: x, y, width,
        // row height, a zero and the ascent. writeByte keeps only the low eight bits of each
        // value.
        d.writeByte(0);
        d.writeByte(94);
        for (int[] gl : glyph) {
            d.writeByte(gl[0]); d.writeByte(gl[1]); d.writeByte(gl[2]); d.writeByte(h);
            d.writeByte(0); d.writeByte(ascent);
        }
        d.writeByte(ascent);          // topPadding
        d.writeByte(1);               // charSpacing
        d.writeByte(descent + 1);     // bottomPadding
        // Space has no glyph of its own and is stored only as its advance width.
        d.writeByte(fm.charWidth(' '));
        // A character map follows: 94 entries, each the character as two bytes from writeChar, a
        // one, and the index of its glyph record, in glyph-table order.
        d.writeByte(94);
        for (int c = 0x21; c <= 0x7E; c++) {
            d.writeChar(c);
            d.writeByte(1);
            d.writeByte(c - 0x21);
        }
        // The PNG comes last, after the tables: index 0 is the ink at full alpha and index 1 is
        // transparent.
        d.write(png(sheetW, sheetH, new int[] {0xFF000000 | ink, 0}, pix));
        write(name, bytes.toByteArray());
    }

    // ---- pictures: a flat colour each, sized for their use
    static void pictures() throws IOException {
        // The top byte of each ARGB value becomes the picture's alpha, so values below 0xFF..,
        // such as those for cristalRoto, sombra_bombardero, night and trans, give translucent
        // images.
        flat("logo.png", 120, 60, 0xFF8B6B2E);
        flat("cristalRoto.png", 40, 40, 0xA0E0F0FF);
        flat("popup1.png", 40, 40, 0xFF34404C);
        flat("splash_cover.png", 160, 120, 0xFF5A6E3A);
        flat("lancha.png", 20, 10, 0xFF808080);
        flat("menu.png", 176, 208, 0xFF2E3B26);
        flat("menu_b.png", 150, 90, 0xFF6B5A3A);
        // Writes foto_mision1.png through foto_mision11.png.
        for (int i = 1; i <= 11; i++) flat("foto_mision" + i + ".png", 120, 90, 0xFF70685A);
        // Writes map0.png through map10.png except map6.png, ten files in all.
        for (int i = 0; i <= 10; i++) if (i != 6) flat("map" + i + ".png", 150, 150, 0xFF8FA870);
        flat("splash_die.png", 120, 100, 0xFF7A2A1E);
        flat("splash_win.png", 120, 100, 0xFF2A5A7A);
        flat("crater.png", 16, 16, 0xFF3A3026);
        flat("cruzroja.png", 16, 16, 0xFFD02020);
        String[] flags = {"britishc", "germanc", "britishp", "germanp", "japanp", "usac", "usap", "japanc", "british", "usa"};
        for (String s : flags) flat(s + ".png", 40, 26, 0xFF9AA0B0);
        flat("ace.png", 40, 40, 0xFFC8A040);
        flat("B17.png", 40, 30, 0xFF9A9A90);
        flat("C47.png", 36, 28, 0xFF8A8A80);
        flat("Do17.png", 34, 26, 0xFF6A7060);
        flat("dirigiblegrande.png", 50, 20, 0xFFB0B0A8);
        flat("dirigiblepequenno.png", 34, 14, 0xFFB0B0A8);
        flat("sombra_bombardero.png", 36, 26, 0x60000000);
        flat("huella.png", 8, 8, 0xFF504030);
        flat("night.png", 32, 32, 0x90000020);
        flat("trans.png", 32, 32, 0xB0202820);
    }

    static void flat(String name, int w, int h, int argb) throws IOException {
        // A zeroed pixel array points every pixel at the only palette entry, so the whole image
        // takes that colour.
        write(name, png(w, h, new int[] {argb}, new byte[w * h]));
    }

    // ---- sprite sheets (.lqa)
    static void sprites() throws IOException {
        // gauges: T0 left dial, T1 its rim, T2 right dial, T3 its rim; dials drawn from the bottom corners
        sprite("gauges.lqa", 76, 38, 0xFF303030,
            new int[][] {{0, 0, 38, 38}, {38, 0, 38, 38}},
            new int[][] {{0, 0, -38}, {}, {1, -38, -38}},
            new int[][] {{0, 100}, {1, 100}, {2, 100}, {1, 100}});
        // Each box call makes a one-region sheet with a centred frame; the last two arguments are
        // the number of timelines and the milliseconds each one shows it, so sombra gets four
        // timelines of 100 ms.
        box("sombra.lqa", 16, 12, 0x60000000, 4, 100);
        box("bolafuego.lqa", 12, 12, 0xFFFF6010, 1, 600);
        box("disparos.lqa", 2, 4, 0xFFFFFF80, 1, 100);
        box("glow_explosiones.lqa", 20, 20, 0xC0FFA020, 2, 300);
        box("bomba.lqa", 4, 6, 0xFF202020, 2, 800);
        box("pajaros.lqa", 10, 4, 0xFF202020, 1, 400);
        box("iconoBomba.lqa", 6, 10, 0xFF202020, 1, 500);
        box("explosion-antiaerea.lqa", 14, 14, 0xC0303030, 1, 700);
        box("tank.lqa", 14, 18, 0xFF556B2F, 4, 100);
        box("train.lqa", 14, 40, 0xFF4A3A2A, 4, 100);
        // planeEfects: T0 muzzle, T1 hit, T2 vehicle hit, T3 smoke, T4 fire, T5 trail, T6 spin, T7 explosion
        sprite("planeEfects.lqa", 10, 10, 0xD0FFD040, new int[][] {{0, 0, 10, 10}}, new int[][] {{0, -5, -5}, {}},
            new int[][] {{0, 100, 1, 1}, {0, 300, 1, 1}, {0, 500, 1, 1}, {0, 400, 1, 1}, {0, 400},
                {0, 200, 1, 200}, {0, 3650, 1, 1}, {0, 1050, 1, 1}});
        // clouds: three sizes, drawn by frame
        sprite("nubes.lqa", 60, 30, 0x90F8F8F8, new int[][] {{0, 0, 60, 30}, {0, 0, 40, 20}, {0, 0, 24, 14}},
            new int[][] {{0, -30, -15}, {1, -20, -10}, {2, -12, -7}}, new int[][] {{0, 100}});
        // The four plane sheets share the layout from plane and differ only in body colour.
        plane("bf109.lqa", 0xFF707868);
        plane("spitfire.lqa", 0xFF6E7A4E);
        plane("P40.lqa", 0xFF8A8050);
        plane("Zero.lqa", 0xFFD8D4C0);
    }

    /** One centred box; each of its timelines shows it for ms, then nothing. */
    static void box(String name, int w, int h, int argb, int timelines, int ms) throws IOException {
        // Each timeline shows frame 0 for ms and then frame 1, which has no parts, for 1 ms, so
        // after ms nothing is drawn. Frame 0 draws the whole sheet offset by minus half its size:
        // a 12x12 box is drawn from (-6,-6), and integer division gives a 2x4 box (-1,-2).
        int[][] t = new int[timelines][];
        for (int i = 0; i < timelines; i++) t[i] = new int[] {0, ms, 1, 1};
        sprite(name, w, h, argb, new int[][] {{0, 0, w, h}}, new int[][] {{0, -w / 2, -h / 2}, {}}, t);
    }

    /** A plane seen from above: frames 0..3 point north, east, south, west; timeline k shows frame k. */
    static void plane(String name, int argb) throws IOException {
        int w = 32, h = 20;
        byte[] pix = new byte[w * h];
        // i % w is the column: columns 26..31 take index 1, the dark entry, and all others index
        // 0, the body colour.
        for (int i = 0; i < pix.length; i++) pix[i] = (byte) (i % w >= 26 ? 1 : 0);
        // Region 0 is a 6x20 strip, region 1 a 20x6 strip beside it, and region 2 the 6x6 square
        // at the top of the dark columns.
        int[][] regions = {{0, 0, 6, 20}, {6, 0, 20, 6}, {26, 0, 6, 6}};
        // Each frame is three {region, dx, dy} parts. Frame 0 draws the upright strip from
        // (-3,-10), the cross strip from (-10,-5) and the dark square at the top end (-3,-10).
        // Frame 2 moves the square to (-3,4), the bottom end. Frames 1 and 3 swap the two strips
        // and put the square at the east (4,-3) or west (-10,-3) end.
        int[][] frames = {
            {0, -3, -10, 1, -10, -5, 2, -3, -10},
            {1, -10, -3, 0, -2, -10, 2, 4, -3},
            {0, -3, -10, 1, -10, -1, 2, -3, 4},
            {1, -10, -3, 0, -4, -10, 2, -10, -3}};
        int[][] t = {{0, 100}, {1, 100}, {2, 100}, {3, 100}};
        lqa(name, png(w, h, new int[] {argb, 0xFF202020}, pix), regions, frames, t);
    }

    static void sprite(String name, int w, int h, int argb, int[][] regions, int[][] frames, int[][] timelines) throws IOException {
        // A one-colour sheet in which every pixel is index 0.
        lqa(name, png(w, h, new int[] {argb}, new byte[w * h]), regions, frames, timelines);
    }

    /** regions {x,y,w,h}; frames {region,dx,dy,...}; timelines {frame,ms,...} */
    static void lqa(String name, byte[] png, int[][] regions, int[][] frames, int[][] timelines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Counts, region widths and region heights are single bytes; positions and offsets are
        // big-endian shorts. A frame's part count is its length over three and a timeline's step
        // count its length over two, so an empty array writes a count of zero.
        d.writeByte(regions.length);
        for (int[] r : regions) { d.writeShort(r[0]); d.writeShort(r[1]); d.writeByte(r[2]); d.writeByte(r[3]); }
        d.writeByte(frames.length);
        for (int[] f : frames) {
            d.writeByte(f.length / 3);
            for (int i = 0; i < f.length; i += 3) { d.writeByte(f[i]); d.writeShort(f[i + 1]); d.writeShort(f[i + 2]); }
        }
        d.writeByte(timelines.length);
        for (int[] t : timelines) {
            d.writeByte(t.length / 2);
            for (int i = 0; i < t.length; i += 2) { d.writeByte(t[i]); d.writeShort(t[i + 1]); }
        }
        // The PNG follows with no length before it, so a reader takes the rest of the file as the
        // image.
        d.write(png);
        write(name, bytes.toByteArray());
    }

    // ---- sounds: silent, in their formats
    static void sounds() throws IOException {
        // All four music files get this one byte array.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (String s : new String[] {"menu.mid", "percusion.mid", "win.mid", "lose.mid"}) write(s, midi);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // n samples of 0x80, the midpoint of unsigned 8-bit PCM, are silence. The RIFF size 36+n
        // counts everything after the first eight bytes.
        int n = 800;
        bytes.write(new byte[] {'R', 'I', 'F', 'F'});
        le(bytes, 36 + n, 4);
        bytes.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        // The fmt fields in order are chunk length 16, PCM format 1, one channel, 8000 samples per
        // second, 8000 bytes per second, block size 1 and 8 bits per sample, so the 800 samples
        // last 0.1 s.
        le(bytes, 16, 4); le(bytes, 1, 2); le(bytes, 1, 2); le(bytes, 8000, 4); le(bytes, 8000, 4); le(bytes, 1, 2); le(bytes, 8, 2);
        bytes.write(new byte[] {'d', 'a', 't', 'a'});
        le(bytes, n, 4);
        for (int i = 0; i < n; i++) bytes.write(0x80);
        for (String s : new String[] {"gun.wav", "bomb.wav", "waterbomb.wav", "crash.wav", "write.wav", "motorcrush.wav"})
            write(s, bytes.toByteArray());
        // Just one eight-byte box header, whose size field counts only itself.
        write("1942.3gp", new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
    }

    static void le(ByteArrayOutputStream b, int v, int n) {
        // Little-endian: byte i is v shifted right by 8*i, and write keeps the low eight bits, so
        // le(b, 836, 4) writes 0x44, 0x03, 0, 0.
        for (int i = 0; i < n; i++) b.write(v >> (8 * i));
    }

    // ---- indexed PNG: IHDR, PLTE, tRNS, IDAT, IEND
    static byte[] png(int w, int h, int[] argb, byte[] pix) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        // Bit depth 8 and colour type 3 (indexed), then default compression, default filtering and
        // no interlace.
        hd.writeInt(w); hd.writeInt(h); hd.writeByte(8); hd.writeByte(3); hd.writeByte(0); hd.writeByte(0); hd.writeByte(0);
        chunk(b, "IHDR", ihdr.toByteArray());
        // Palette entry i takes the RGB bytes of argb[i], and the tRNS entry takes its alpha, so
        // each palette colour has its own transparency.
        byte[] plte = new byte[argb.length * 3], trns = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            plte[i * 3] = (byte) (argb[i] >> 16); plte[i * 3 + 1] = (byte) (argb[i] >> 8); plte[i * 3 + 2] = (byte) argb[i];
            trns[i] = (byte) (argb[i] >>> 24);
        }
        chunk(b, "PLTE", plte);
        chunk(b, "tRNS", trns);
        // Each row starts with a filter-type byte, left at 0 for no filter, so row y is copied to
        // offset y*(w+1)+1.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) System.arraycopy(pix, y * w, raw, y * (w + 1) + 1, w);
        // Deflate at level 9. The loop drains output 4096 bytes at a time until finished, so
        // images of any size are fully compressed.
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
        chunk(b, "IDAT", idat.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(b);
        // A chunk is the data length (big-endian, data only), the four type letters, the data, and
        // a CRC-32 over type and data; the int cast keeps the low 32 bits of the CRC.
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    static void write(String name, byte[] data) throws IOException {
        // Each file is overwritten whole, and try-with-resources closes the stream even when write
        // fails.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
