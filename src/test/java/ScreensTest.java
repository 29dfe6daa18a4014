/*
 * Opens the main menu's help, about, options and quit rows with emulated key presses, waiting on
 * GameCanvas.currentMode for each screen and reading GameCanvas statics to check it. Every test
 * starts on the main menu the class setup reached, and all but quit return there; name-ascending
 * order runs the quit test, named to sort last, after the rest.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Help, about and options open from the main menu and return, and quit ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    @BeforeClass
    public static void toMainMenu() {
        Phone.toMainMenu(false);
    }

    /**
     * Presses down until selectedIndex equals the row, starting from wherever the highlight was
     * left, then fires.
     */
    private static void open(int row) {
        while (GameCanvas.selectedIndex != row) {
            Phone.press("down");
        }
        Phone.press("fire");
    }

    @Test
    public void helpPagesTurnAndLeadBack() {
        open(4);
        Phone.waitFor("the help pages", () -> GameCanvas.currentMode == 36);
        // Three right presses from the first page land on page 3, where helpSprite is shown; one
        // left goes back to page 2.
        Phone.press("right");
        Phone.press("right");
        Phone.press("right");
        assertEquals(3, GameCanvas.selectedIndex);
        assertFalse(GameCanvas.helpSprite.hidden);
        Phone.press("left");
        assertEquals(2, GameCanvas.selectedIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.currentMode == 8);
        // Leaving help puts the highlight back on the help row.
        assertEquals(4, GameCanvas.selectedIndex);
    }

    @Test
    public void aboutShowsTheVersionAndLeadsBack() {
        open(5);
        Phone.waitFor("about", () -> GameCanvas.currentMode == 38);
        assertTrue(java.util.Arrays.asList(GameCanvas.infoLines).toString().contains("1.0.0"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.currentMode == 8);
    }

    @Test
    public void optionsChangeEachField() {
        open(3);
        Phone.waitFor("options", () -> GameCanvas.currentMode == 22);
        boolean metric = GameCanvas.useMetric;
        Phone.press("right");
        assertEquals(!metric, GameCanvas.useMetric);
        // One right press on the second row is expected to give sound level 1, and fire on the
        // third row flips vibrate.
        Phone.press("down");
        Phone.press("right");
        assertEquals(1, GameCanvas.soundLevel);
        Phone.press("down");
        boolean vibrate = GameCanvas.vibrate;
        Phone.press("fire");
        assertEquals(!vibrate, GameCanvas.vibrate);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.currentMode == 8);
    }

    @Test
    public void zquitEndsTheMidlet() {
        open(6);
        Phone.waitFor("the quit question", () -> GameCanvas.currentMode == 39 || GameCanvas.currentMode == 40);
        Phone.press("down");
        // FIRE goes to the canvas as a raw press and release, and the test then waits for
        // MicroEmulator to report its launcher context before expecting mode -3.
        int fire = cMIDlet.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
        cMIDlet.canvas.keyPressed(fire);
        cMIDlet.canvas.keyReleased(fire);
        Phone.waitFor("the launcher", () -> org.microemu.MIDletBridge.getMIDletContext() != null && org.microemu.MIDletBridge.getMIDletContext().isLauncher());
        assertEquals(-3, GameCanvas.currentMode);
    }
}
