import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A career Duel chosen through the menus, its second lap stepped by the test while the loop stands still. */
public class DuelTest {
    private static Method method(String name) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method;
    }

    @Test
    public void aDuelDrivenWellPassesTheRivalBeforeTheLine() throws Exception {
        Phone.toMainMenu(false);
        Phone.press("down");
        Phone.press("fire");
        Phone.waitFor("the race types", () -> GameCanvas.currentMode == 10);
        Phone.press("down");
        Phone.press("fire");
        Phone.waitFor("the prizes", () -> GameCanvas.currentMode == 20);
        Phone.press("fire");
        Phone.waitFor("the cars", () -> GameCanvas.currentMode == 12);
        Phone.press("fire");
        Phone.waitFor("tune or start", () -> GameCanvas.currentMode == 14);
        Phone.press("down");
        Phone.press("fire");
        Phone.toStandingRace();
        Method advanceState = method("advanceState");
        Car player = GameCanvas.player;
        Car rival = GameCanvas.rivals[0];
        // The second lap begins at the player's top speed, no wreck in the first.
        GameCanvas.stage = 2;
        player.moveTo(3, 0);
        player.speed = player.limits[0];
        method("updateTimers").invoke(null, 80);
        assertTrue("the rival appears", rival.active);
        GameCanvas.keyState[1] = 1;
        while (player.segment >= 3) {
            // Steered on the road beside the rival, and a nitro fired whenever there is one.
            player.posX = GameCanvas.halfRoadWidth * 3 / 4;
            GameCanvas.keyState[7] = (byte) (GameCanvas.nitroCount > 0 && GameCanvas.boostTimer <= 0 ? -1 : 0);
            advanceState.invoke(null, 80);
        }
        assertTrue("the rival is behind at the line", Car.gapBetween(player, rival) < 0);
        assertEquals(0, GameCanvas.playerRank);
    }
}
