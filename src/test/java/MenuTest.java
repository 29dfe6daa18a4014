/*
 * Starts once at the main menu and checks what the menus draw with: the text images, the pak
 * reader, Actor sizing and the bitmap font. The font tests pause the loop, point
 * GameCanvas.graphics at an offscreen image, draw text into it, restore the graphics, and then
 * measure the pixels that changed.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start-up to the main menu, and the readers and pictures that the menus rest on. */
public class MenuTest {
    @BeforeClass
    public static void toMainMenu() {
        Phone.toMainMenu(false);
    }

    @Test
    public void mainMenuDrawsItsSevenRows() {
        // Fourteen text images, each wider than 8 pixels.
        assertEquals(14, GameCanvas.textImages.length);
        for (int row = 0; row < 14; row++) {
            assertNotNull("row " + row, GameCanvas.textImages[row]);
            assertTrue(GameCanvas.textImages[row].getWidth() > 8);
        }
        assertTrue(GameCanvas.frameImages[1][0] != null);
    }

    @Test
    public void pakReaderSeeksEntriesAndSizesThem() {
        GameCanvas.openResource("/BGM.pak");
        // The size is read before seeking. A MIDI file begins with "MThd", and its header chunk
        // alone is 14 bytes, so a size over 14 means more than a bare header.
        int size = GameCanvas.entrySizes[1];
        GameCanvas.seekEntry(1);
        byte[] head = new byte[4];
        GameCanvas.readBytes(head, 4);
        assertEquals("MThd", new String(head));
        assertTrue(size > 14);
        // The last slot of entrySizes reads 0.
        assertEquals(0, GameCanvas.entrySizes[GameCanvas.entrySizes.length - 1]);
        // Back to an earlier entry: the stream is opened again and read up to it.
        GameCanvas.seekEntry(0);
        GameCanvas.readBytes(head, 4);
        assertEquals("MThd", new String(head));
        GameCanvas.closeStream();
    }

    @Test
    public void actorStepsHaveSizesAndChoosingAnAnimationShowsIt() {
        Actor glyphs = new Actor();
        glyphs.sheet = GameCanvas.sprites[0];
        glyphs.hidden = true;
        glyphs.setAnimation(0);
        assertFalse(glyphs.hidden);
        // Step '0' - 33, that is 15, is the glyph step for '0' (see the glyphIndex test below); it
        // has pieces, so both sizes come out positive.
        glyphs.setFrame('0' - 33);
        assertTrue(glyphs.width > 0 && glyphs.height > 0);
        // Step 10000 is past the animation's steps, so pieces() fails, fillOffsets leaves all four
        // bounds at zero and width is 0; animation 999 is expected to be out of range in the same
        // way.
        glyphs.setFrame(10000);
        assertEquals(0, glyphs.width);
        glyphs.setAnimation(999);
        assertEquals(0, glyphs.width);
    }

    /** The bounds of the pixels drawBytes lights for text: right edge and bottom edge. */
    private static int[] drawn(String text) throws Exception {
        // A new mutable MIDP image starts filled with white, so any pixel that is not white was
        // drawn by the text.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 60);
        javax.microedition.lcdui.Graphics saved = GameCanvas.graphics;
        java.lang.reflect.Method drawBytes = GameCanvas.class.getDeclaredMethod("drawBytes", byte[].class, int.class, int.class, int.class, int.class);
        drawBytes.setAccessible(true);
        // The game loop is paused while the test draws through the shared graphics.
        cMIDlet.instance.pauseApp();
        // Lets a frame that is already under way finish before the shared graphics is swapped.
        Phone.sleep(100);
        GameCanvas.graphics = image.getGraphics();
        GameCanvas.glyphSprite.sheet = GameCanvas.sprites[0];
        // Palette 2 picks the third image of each slot, and falls back to the first where that
        // image is missing.
        GameCanvas.glyphSprite.palette = 2;
        drawBytes.invoke(null, text.getBytes(), 0, 0, 0, 20);
        GameCanvas.graphics = saved;
        cMIDlet.instance.startApp();
        int[] pixels = new int[100 * 60];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
        int right = -1;
        int bottom = -1;
        for (int i = 0; i < pixels.length; i++) {
            // Index i is column i % 100 and row i / 100; both results stay -1 if nothing was
            // drawn.
            if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                right = Math.max(right, i % 100);
                bottom = Math.max(bottom, i / 100);
            }
        }
        return new int[] {right, bottom};
    }

    @Test
    public void bitmapFontAdvancesByGlyphAndBreaksLines() throws Exception {
        int[] one = drawn("1");
        int[] two = drawn("11");
        int[] lines = drawn("1\n1");
        int advance = GameCanvas.cellMetrics[0][0];
        GameCanvas.glyphSprite.setAnimation(0);
        GameCanvas.glyphSprite.setFrame(GameCanvas.glyphIndex[0]['1']);
        // The second '1' starts one glyph width plus the advance to the right; for example, with a
        // right edge of 6, a width of 7 and an advance of 1, "11" ends at 14.
        assertEquals(one[0] + GameCanvas.glyphSprite.width + advance, two[0]);
        // A newline moves down by cellMetrics[0][1] and goes back to the left edge, so the right
        // edge stays that of one glyph.
        assertEquals(one[1] + GameCanvas.cellMetrics[0][1], lines[1]);
        assertEquals(one[0], lines[0]);
    }

    @Test
    public void bitmapFontMapsPrintableBytesAndLeavesSpaceEmpty() {
        // Printable bytes map to step byte - 33, while space and newline map to -1, which means no
        // glyph.
        assertEquals('0' - 33, GameCanvas.glyphIndex[0]['0']);
        assertEquals(-1, GameCanvas.glyphIndex[0][' ']);
        assertEquals(-1, GameCanvas.glyphIndex[0]['\n']);
        assertTrue(GameCanvas.cellMetrics[0][1] > 10);
        assertTrue(GameCanvas.cellMetrics[0][2] > 0);
    }
}
