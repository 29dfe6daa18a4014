/*
 * Starts once at the main menu, walks its rows with the arrow keys, then pauses and resumes the
 * MIDlet. The pause test expects mode 8 again at the end, so it relies on the menu test having
 * come back there.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The phone's keys drive the menus, and the phone can pause and resume the game. */
public class KeysTest {
    @BeforeClass
    public static void toMainMenu() {
        Phone.toMainMenu(false);
    }

    @Test
    public void arrowsMoveTheRowAndFireOpensItsScreen() {
        Phone.press("down");
        Phone.press("down");
        Phone.press("up");
        // From row 0, down, down, up ends on row 1.
        assertEquals(1, GameCanvas.selectedIndex);
        Phone.press("up");
        Phone.press("up");
        // Two ups from row 1 pass row 0 and wrap to row 6, the last.
        assertEquals("the rows wrap", 6, GameCanvas.selectedIndex);
        Phone.press("down");
        Phone.press("down");
        Phone.press("down");
        Phone.press("down");
        // Four downs from row 6 wrap round to row 3, which opens options (mode 22).
        Phone.press("fire");
        Phone.waitFor("options", () -> GameCanvas.currentMode == 22);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.currentMode == 8);
        assertEquals(3, GameCanvas.selectedIndex);
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOn() {
        cMIDlet.instance.pauseApp();
        assertTrue(GameCanvas.suspended);
        Phone.sleep(300);
        int frame = GameCanvas.animFrame;
        Phone.sleep(300);
        // The same animFrame 300 ms later shows that no frame ran while paused.
        assertEquals(frame, GameCanvas.animFrame);
        cMIDlet.instance.startApp();
        Phone.waitFor("frames again", () -> GameCanvas.animFrame > frame + 3);
        assertEquals(8, GameCanvas.currentMode);
    }
}
