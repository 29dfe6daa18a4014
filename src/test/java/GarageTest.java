/*
 * Goes once through the main menu to the garage and then checks it by key presses and by calling
 * private GameCanvas methods through reflection. All tests share one running game and its static
 * fields, so each puts back what it changes: the locked-car test restores unlockedCars and steps
 * back left, and the unlock test copies money, unlockedCars and levelParams first and restores
 * them at the end.
 */
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The garage: choosing a car and its paint, tuning it, and the rules of locks and selections. */
public class GarageTest {
    @BeforeClass
    public static void toGarage() {
        Phone.toMainMenu(false);
        Phone.press("down");
        Phone.press("down");
        Phone.press("fire");
        // Mode 12 is the garage, the screen each test here starts from and expects to end on.
        Phone.waitFor("the garage", () -> GameCanvas.currentMode == 12);
    }

    @Test
    public void carAndPaintAreKeptThroughTuning() {
        Phone.press("right");
        Phone.press("down");
        // After one right and one down, both the chosen car in levelParams[0] and its paint in
        // levelParams[4] read 1.
        assertEquals(1, GameCanvas.levelParams[0]);
        assertEquals(1, GameCanvas.levelParams[4]);
        Phone.press("fire");
        // A negative transitionTimer is taken as the way into tuning (mode 16) having finished, so
        // the soft key reaches the tuning screen.
        Phone.waitFor("tuning", () -> GameCanvas.currentMode == 16 && GameCanvas.transitionTimer < 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the garage", () -> GameCanvas.currentMode == 12);
        // Back in the garage, car 1 is still highlighted and neither selection was reset by the
        // visit to tuning.
        assertEquals(1, GameCanvas.selectedIndex);
        assertEquals(1, GameCanvas.levelParams[0]);
        assertEquals(1, GameCanvas.levelParams[4]);
    }

    @Test
    public void aLockedCarCannotBeChosen() {
        int unlocked = GameCanvas.unlockedCars;
        // With only one car unlocked, car 1 is locked while the test runs.
        GameCanvas.unlockedCars = 1;
        Phone.press("right");
        Phone.waitFor("a locked car", () -> GameCanvas.selectedIndex >= 1);
        Phone.press("fire");
        // Gives the game 300 ms to act on fire; still being in mode 12 afterwards shows that fire
        // was refused.
        Phone.sleep(300);
        assertEquals(12, GameCanvas.currentMode);
        GameCanvas.unlockedCars = unlocked;
        Phone.press("left");
    }

    @Test
    public void unlocksFollowTheMoneyAndSelectionsPackAndUnpack() throws Exception {
        int money = GameCanvas.money;
        int cars = GameCanvas.unlockedCars;
        int[] params = GameCanvas.levelParams.clone();
        GameCanvas.unlockedCars = 0;
        GameCanvas.unlockedDrivers = 0;
        GameCanvas.unlockedModes = 0;
        GameCanvas.money = 60000;
        // With every count at zero and 60000 money, the assertion messages give the prices: a car,
        // track or race type counts once its price is at most the money, so 60000 itself unlocks
        // the fourth track.
        call("updateUnlocks");
        assertEquals("cars priced 0, 0 and 50000", 3, GameCanvas.unlockedCars);
        assertEquals("tracks priced 0, 0, 5000 and 60000", 4, GameCanvas.unlockedDrivers);
        assertEquals("race types priced 0, 0 and 20000", 3, GameCanvas.unlockedModes);
        assertEquals(3, GameCanvas.scores[26]);
        GameCanvas.levelParams[0] = 2;
        for (int slot = 0; slot < 8; slot++) {
            // The eight slots levelParams[4] to [11] get paints 0, 1, 2, 3, 0, 1, 2, 3.
            GameCanvas.levelParams[4 + slot] = slot % 4;
        }
        call("packSelection");
        for (int slot = 0; slot < 8; slot++) {
            GameCanvas.levelParams[4 + slot] = 0;
        }
        // The slots were zeroed between pack and unpack, so every value checked below must come
        // back from the packed form.
        call("unpackSelection");
        for (int slot = 0; slot < 8; slot++) {
            assertEquals(slot % 4, GameCanvas.levelParams[4 + slot]);
        }
        GameCanvas.money = money;
        GameCanvas.unlockedCars = cars;
        System.arraycopy(params, 0, GameCanvas.levelParams, 0, params.length);
    }

    /**
     * Calls a private static method with no arguments by name; invoke(null) works because the
     * method is static.
     */
    private static void call(String name) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }
}
