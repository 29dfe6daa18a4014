/*
 * Starts the game, checks that with no saved record the money starts at 10000000, enters star,
 * pound, pound, star, pound on the main menu to add 10000, and then builds a new GameCanvas to
 * check that it reads the saved progress back.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The main menu's key code changes the progress, and a new start finds it again. */
public class ProgressTest {
    @Test
    public void moneyFromTheKeyCodeIsKeptForTheNextStart() {
        Phone.toMainMenu(false);
        assertEquals("the starting money with no record", 10000000, GameCanvas.money);
        Phone.press(Canvas_STAR);
        Phone.press(Canvas_POUND);
        Phone.press(Canvas_POUND);
        Phone.press(Canvas_STAR);
        Phone.press(Canvas_POUND);
        assertEquals(10010000, GameCanvas.money);
        // Money and unlockedCars are spoiled first, so the values after the constructor can only
        // come from the saved record.
        GameCanvas.money = 0;
        GameCanvas.unlockedCars = 1;
        new GameCanvas();
        assertEquals(10010000, GameCanvas.money);
        // With that money, six cars count as unlocked.
        assertEquals(6, GameCanvas.unlockedCars);
    }

    private static final int Canvas_STAR = javax.microedition.lcdui.Canvas.KEY_STAR;
    private static final int Canvas_POUND = javax.microedition.lcdui.Canvas.KEY_POUND;
}
