/*
 * Checks helper rules directly, with the harness's emulator providing Image and resource loading.
 * It covers KeyQueue's mapping from key codes to action indices, GameUtils's trigonometry scaled
 * by 10000, string replacement, PNG palette recolouring, BitmapFont wrapping and AnimatedSprite
 * timing. The sprite test writes its own binary description with DataOutputStream, so the frame
 * timings are known exactly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: keys, trigonometry, strings, palettes, text wrapping, sprite timelines. */
public class RulesTest extends GameHarness {

    @Test
    public void keyQueueMapsThePhoneKeysInOrder() {
        KeyQueue keys = new KeyQueue();
        // In press order, -1 to -8 queue as 5, 6, 3, 4, 2, 0, 1, 7. Digits, '*' and '#' queue as
        // themselves, and 65 queues as 2.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, -8, '0', '9', '*', '#', 65};
        for (int i = 0; i < codes.length; i++) {
            keys.pressKey(codes[i]);
        }
        // Releasing -5 does not remove its queued 2 from the sequence read below.
        keys.releaseKey(-5);
        StringBuffer got = new StringBuffer();
        while (keys.hasNext) {
            got.append(keys.next());
        }
        assertEquals("\005\006\003\004\002\000\001\007" + "09*#" + "\002", got.toString());
        assertEquals(1, keys.lastCode);
        keys.pressKey(-1);
        keys.rewind();
        assertEquals('\uFFFF', keys.next());
    }

    @Test
    public void sineCosineAndTangentInEveryQuadrant() {
        // Angles are in degrees and results are scaled by 10000. For example, sin 30 = 5000 and
        // cos 30 = 8660. 390 and -30 give the same values as 30 and 330.
        int[] angles = {0, 30, 90, 150, 180, 210, 270, 330, 360, 390, -90, -30};
        int[] sines = {0, 5000, 10000, 5000, 0, -5000, -10000, -5000, 0, 5000, -10000, -5000};
        int[] cosines = {10000, 8660, 0, -8660, -10000, -8660, 0, 8660, 10000, 8660, 0, 8660};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sines[i], GameUtils.sin(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], GameUtils.cos(angles[i]));
        }
        assertEquals(10000, GameUtils.tan(45));
        // Where cosine is 0, tan returns Integer.MAX_VALUE instead of dividing.
        assertEquals(Integer.MAX_VALUE, GameUtils.tan(90));
        assertEquals(Integer.MAX_VALUE, GameUtils.tan(270));
    }

    @Test
    public void soundHandlesStayTheirsAfterAnUnload() {
        SoundPlayer sound = new SoundPlayer();
        byte[] midi = ResourceLoader.readResourceBytes("menu.mid");
        // Handles are given out as 1, 2, 3. Unloading 1 does not free its number, so the next load
        // gets 4.
        for (int id = 1; id <= 3; id++) {
            assertEquals(id, sound.loadSound(midi, 0));
        }
        sound.unload(1);
        assertEquals(4, sound.loadSound(midi, 0));
    }

    @Test
    public void replaceEveryOccurrence() {
        // Adjacent matches are each replaced, and text with no match comes back unchanged.
        assertEquals("a\nb\n\nc", GameUtils.replace("a\u00acb\u00ac\u00acc", "\u00ac", "\n"));
        assertEquals("Version 1.2", GameUtils.replace("Version $VERSION$", "$VERSION$", "1.2"));
        assertEquals("xyz", GameUtils.replace("xyz", "$SRL$", "L"));
    }

    @Test
    public void recolorRewritesPaletteEntryAndItsCrc() throws Exception {
        byte[] png = ResourceLoader.readResourceBytes("letter.ssf");
        // The PNG signature is searched for inside the .ssf resource; only the bytes from there on
        // are recoloured.
        int start = png.length;
        for (int i = 0; i < png.length - 4; i++) {
            if (png[i] == (byte) 0x89 && png[i + 1] == 'P' && png[i + 2] == 'N' && png[i + 3] == 'G') {
                start = i;
                break;
            }
        }
        byte[] sheet = new byte[png.length - start];
        System.arraycopy(png, start, sheet, 0, sheet.length);
        // Colours step by 0x0F0F0F from 0 to 0xFFFFFF, which is 18 colours. Each one rewrites
        // palette entry 0's red byte at 41 and blue byte at 43.
        for (int color = 0; color < 0x1000000; color += 0x0F0F0F) {
            assertTrue(GameUtils.recolorPng(sheet, new int[] {color}));
            // PLTE follows IHDR: length at 33, type at 37, entry 0 at 41
            int length = ((sheet[33] & 0xFF) << 24) | ((sheet[34] & 0xFF) << 16) | ((sheet[35] & 0xFF) << 8) | (sheet[36] & 0xFF);
            assertEquals(color >> 16 & 0xFF, sheet[41] & 0xFF);
            assertEquals(color & 0xFF, sheet[43] & 0xFF);
            CRC32 crc = new CRC32();
            // PNG's CRC covers the chunk type and data, length + 4 bytes from 37. The stored CRC
            // follows the data at 41 + length, big-endian.
            crc.update(sheet, 37, length + 4);
            int at = 41 + length;
            long stored = ((sheet[at] & 0xFFL) << 24) | ((sheet[at + 1] & 0xFF) << 16) | ((sheet[at + 2] & 0xFF) << 8) | (sheet[at + 3] & 0xFF);
            assertEquals(crc.getValue(), stored);
        }
        // The rewritten bytes must still decode as an image.
        Image.createImage(sheet, 0, sheet.length);
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlines() {
        BitmapFont font = new BitmapFont(new ResourceLoader().openResourceStream("letter.ssf"), null);
        char[] text = "alpha beta gamma delta\nepsilon".toCharArray();
        // Two pixels wider than "alpha beta", so those two words just fit on one line.
        int width = font.measureText("alpha beta".toCharArray()) + 2;
        short[][] lines = font.wrap(text, width);
        String[] expected = {"alpha beta", "gamma", "delta", "epsilon"};
        assertEquals(expected.length, lines.length);
        for (int i = 0; i < lines.length; i++) {
            // Each row holds the first and last character index, inclusive, then the line's pixel
            // width. The newline forces "epsilon" onto its own line.
            assertEquals(expected[i], new String(text, lines[i][0], lines[i][1] - lines[i][0] + 1));
            assertTrue(lines[i][2] <= width);
        }
    }

    @Test
    public void spriteTimelineShowsEachFrameForItsDurationAndLoops() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(1);
        d.writeShort(0); d.writeShort(0); d.writeByte(4); d.writeByte(4);
        d.writeByte(2);
        d.writeByte(1); d.writeByte(0); d.writeShort(0); d.writeShort(0);
        d.writeByte(1); d.writeByte(0); d.writeShort(10); d.writeShort(0);
        d.writeByte(1);
        d.writeByte(2); d.writeByte(0); d.writeShort(100); d.writeByte(1); d.writeShort(50);
        // crater.png's bytes follow the description as the sprite's image data.
        d.write(ResourceLoader.readResourceBytes("crater.png"));
        AnimatedSprite sprite = new AnimatedSprite(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(4, sprite.getMaxWidth(0));
        // Looping, the first frame shows for 0-99 ms and again at 150. Holding, it shows only for
        // 0-99.
        long[] times = {0, 99, 100, 149, 150, 250};
        boolean[] loopFirst = {true, true, false, false, true, false};
        boolean[] holdFirst = {true, true, false, false, false, false};
        for (int i = 0; i < times.length; i++) {
            assertArrayEquals("loop at " + times[i], new boolean[] {loopFirst[i]}, new boolean[] {drawsAtOrigin(sprite, times[i], true)});
            assertArrayEquals("hold at " + times[i], new boolean[] {holdFirst[i]}, new boolean[] {drawsAtOrigin(sprite, times[i], false)});
        }
    }

    private static boolean drawsAtOrigin(AnimatedSprite sprite, long time, boolean loop) {
        // A mutable MIDP image starts white, so any non-white pixel at (1, 1) means something was
        // drawn at the origin.
        Image image = Image.createImage(20, 8);
        sprite.drawAtTime(image.getGraphics(), 0, time, 0, 0, loop, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        return (rgb[0] & 0xFFFFFF) != 0xFFFFFF;
    }
}
