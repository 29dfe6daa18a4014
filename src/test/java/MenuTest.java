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
        assertEquals(14, GameCanvas.icons.length);
        for (int row = 0; row < 14; row++) {
            assertNotNull("row " + row, GameCanvas.icons[row]);
            assertTrue(GameCanvas.icons[row].getWidth() > 8);
        }
        assertTrue(GameCanvas.frameImages[1][0] != null);
    }

    @Test
    public void pakReaderSeeksEntriesAndSizesThem() {
        GameCanvas.openResource("/BGM.pak");
        int size = GameCanvas.entrySizes[1];
        GameCanvas.seekEntry(1);
        byte[] head = new byte[4];
        GameCanvas.readBytes(head, 4);
        assertEquals("MThd", new String(head));
        assertTrue(size > 14);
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
        glyphs.setFrame('0' - 33);
        assertTrue(glyphs.frameWidth > 0 && glyphs.height > 0);
        glyphs.setFrame(10000);
        assertEquals(0, glyphs.frameWidth);
        glyphs.setAnimation(999);
        assertEquals(0, glyphs.width);
    }

    @Test
    public void bitmapFontMapsPrintableBytesAndLeavesSpaceEmpty() {
        assertEquals('0' - 33, GameCanvas.glyphIndex[0]['0']);
        assertEquals(-1, GameCanvas.glyphIndex[0][' ']);
        assertEquals(-1, GameCanvas.glyphIndex[0]['\n']);
        assertTrue(GameCanvas.cellMetrics[0][1] > 10);
        assertTrue(GameCanvas.cellMetrics[0][2] > 0);
    }
}
