import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The MIDlet starts as MicroEmulator starts it, and the canvas paints its first splash. */
public class StartTest {
    @Test
    public void startAppShowsTheFirstSplash() {
        Phone.start();
        Phone.waitFor("a painted frame", () -> GameCanvas.animFrame > 0);
        assertNotNull(cMIDlet.display);
        assertEquals(cMIDlet.canvas, cMIDlet.display.getCurrent());
        assertTrue("first splash, mode " + GameCanvas.currentMode, GameCanvas.currentMode == -1 || GameCanvas.currentMode == 0);
    }
}
