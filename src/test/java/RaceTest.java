import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A quick race from the main menu, driven with the keys held, to its result and prize. */
public class RaceTest {
    @Test
    public void quickRaceEndsWithItsResultAndPaysThePrize() {
        Phone.toMainMenu(false);
        int money = GameCanvas.money;
        Phone.press("fire");
        Phone.waitFor("the briefing", () -> GameCanvas.currentMode == 45);
        Phone.press("fire");
        Phone.waitFor("the start", () -> GameCanvas.currentMode == 44);
        cMIDlet.canvas.keyPressed(cMIDlet.canvas.getKeyCode(Canvas.UP));
        // Three laps of 3 km take minutes in real time: the first lap is run as the last.
        Phone.waitFor("the first lap", () -> GameCanvas.stage == 1);
        GameCanvas.stage = (byte) GameCanvas.stageCount;
        Phone.waitFor("the finish", () -> GameCanvas.stage > GameCanvas.stageCount);
        cMIDlet.canvas.keyReleased(cMIDlet.canvas.getKeyCode(Canvas.UP));
        Phone.waitFor("the result screen", () -> GameCanvas.currentMode == 24);
        assertEquals(0, GameCanvas.levelParams[2]);
        assertTrue(GameCanvas.scores[23] > 0);
        assertEquals(money + GameCanvas.scores[23], GameCanvas.money);
    }
}
