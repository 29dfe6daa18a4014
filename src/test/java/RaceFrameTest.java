/*
 * Enters a quick race from the first main-menu row, pauses the loop at the start and then calls
 * the private advanceState itself in 80 ms steps. The tests share the race, so each sets the stage
 * and the values it checks, and several put back keys, timers, paused or positions afterwards.
 * Stage 1 is used for racing, and stageCount + 1 for after the finish.
 */
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Frames of a quick race that the game has loaded, stepped by the test while its loop stands still. */
public class RaceFrameTest {
    private static Method advanceState;

    @BeforeClass
    public static void race() throws Exception {
        Phone.toMainMenu(false);
        Phone.press("fire");
        Phone.toStandingRace();
        advanceState = GameCanvas.class.getDeclaredMethod("advanceState", int.class);
        advanceState.setAccessible(true);
    }

    private static void frame() throws Exception {
        // Each frame is 80 ms of game time.
        advanceState.invoke(null, 80);
    }

    @Test
    public void aFrameWithTheBackgroundCarOnRunsThrough() throws Exception {
        GameCanvas.stage = 1;
        Car.placeBackgroundCar();
        int segment = GameCanvas.backgroundCar.segment;
        frame();
        assertTrue(GameCanvas.backgroundCar.active);
        // placeBackgroundCar put the car 8000 units ahead of the player, and one frame must not
        // move it off that segment.
        assertEquals("it stands where it was put", segment, GameCanvas.backgroundCar.segment);
    }

    @Test
    public void theSpeedShownIsRedrawnWhileTheSpeedChanges() throws Exception {
        GameCanvas.stage = 1;
        // Key 1 is held for exactly one frame, so the speed can only rise during that frame.
        GameCanvas.keyState[1] = 1;
        frame();
        GameCanvas.keyState[1] = 0;
        assertTrue(GameCanvas.player.speed > 0);
        assertTrue("the HUD's rule for redrawing the speed", GameCanvas.player.state != 0);
    }

    @Test
    public void aCarDrivingOnBesideTheRoadIsPutBack() throws Exception {
        GameCanvas.stage = 1;
        Car player = GameCanvas.player;
        // Three shoulder widths past the edge of the road at a third of top speed; one frame must
        // set paused, which the test then clears along with posX.
        player.posX = GameCanvas.halfRoadWidth + GameCanvas.shoulderWidth * 3;
        player.speed = player.limits[0] / 3;
        GameCanvas.keyState[1] = 1;
        frame();
        GameCanvas.keyState[1] = 0;
        assertTrue(GameCanvas.paused);
        GameCanvas.paused = false;
        player.posX = 0;
    }

    @Test
    public void aRivalMoreThanHalfALapAheadCountsAhead() throws Exception {
        GameCanvas.stage = 1;
        Car player = GameCanvas.player;
        // gapBetween would wrap two thirds of a lap round to minus a third, so an expected rank of
        // 1 shows that the ranking does not go by the wrapped gap.
        GameCanvas.rivals[0].setup(player.segment, player.speed, GameCanvas.trackLength * 1000 * 2 / 3);
        // Rival 1 is 5000 units behind, so rival 0 is the only car ahead, and rank 0 would mean
        // first place.
        GameCanvas.rivals[1].snapTo(player.segment, player.offset, 5000);
        frame();
        assertEquals(1, GameCanvas.playerRank);
    }

    @Test
    public void afterTheFinishARivalDrivesThroughAndNeitherPlaceNorHitsChange() throws Exception {
        GameCanvas.stage = (byte) (GameCanvas.stageCount + 1);
        GameCanvas.playerRank = 0;
        Car player = GameCanvas.player;
        Car rival = GameCanvas.rivals[0];
        // Starts 100 units behind in the player's lane; at speed 20000, each 80 ms frame moves it
        // 20000 * 80 / 2560 = 625 units, so 1250 over the two frames.
        rival.snapTo(player.segment, player.offset, 100);
        rival.speed = 20000;
        rival.posX = player.posX;
        rival.cooldown = 0;
        // The rival's hits left are saved so that a counted collision would show as a change.
        int hits = Car.carParams[rival.slot][4];
        frame();
        frame();
        assertTrue("the rival has passed", Car.gapBetween(player, rival) > 0);
        assertEquals(0, GameCanvas.playerRank);
        assertEquals(hits, Car.carParams[rival.slot][4]);
    }

    @Test
    public void oneTapOfFireOnAZeroStepFrameStartsTheNitro() throws Exception {
        GameCanvas.stage = 1;
        GameCanvas.boostTimer = 0;
        GameCanvas.nitroCount = 2;
        GameCanvas.keyState[7] = -1;
        // A zero-length step must still read the fire key (-1) and start the nitro, using one of
        // the two.
        advanceState.invoke(null, 0);
        GameCanvas.keyState[7] = 0;
        int boost = GameCanvas.boostTimer;
        GameCanvas.boostTimer = 0;
        assertTrue(boost > 0);
        assertEquals(1, GameCanvas.nitroCount);
    }

    @Test
    public void aWreckEmptiesTheNitrosDownToNone() throws Exception {
        GameCanvas.nitroCount = 1;
        // The second spend, with none left, must leave the count at 0.
        GameCanvas.spendNitro();
        GameCanvas.spendNitro();
        assertEquals(0, GameCanvas.nitroCount);
    }

    @Test
    public void aSpeedTrapPassedFastShowsItsPhoto() throws Exception {
        // At 256 per metre a second, 13227 is about 51.7 m/s; afterwards the photo timer and flag
        // are cleared so that later frames don't show it.
        GameCanvas.player.speed = 13227;
        GameCanvas.triggerEvent(8);
        GameCanvas.player.speed = 0;
        int photo = GameCanvas.snapshotTimer;
        GameCanvas.snapshotTimer = 0;
        GameCanvas.takeSnapshot = false;
        assertTrue(photo > 0);
    }

    @Test
    public void drivingIntoTheBonusCarGivesTwoNitrosInSlowMotion() throws Exception {
        GameCanvas.stage = 1;
        Car player = GameCanvas.player;
        Car bonus = GameCanvas.bonusCar;
        player.speed = 0;
        // The bonus car stands on the stopped player's exact place, so a single frame must catch
        // it, raising the nitros from 1 to 3.
        bonus.moveTo(player.segment, player.offset);
        bonus.posX = player.posX;
        bonus.active = true;
        GameCanvas.nitroCount = 1;
        frame();
        int slowMotion = GameCanvas.slowMotionTimer;
        GameCanvas.slowMotionTimer = 0;
        assertTrue(slowMotion > 0);
        assertEquals(3, GameCanvas.nitroCount);
    }

    @Test
    public void aTakedownsComboMessageIsDrawnInWhiteOverItsStrip() throws Exception {
        Method drawHud = GameCanvas.class.getDeclaredMethod("drawHudBars");
        drawHud.setAccessible(true);
        Image screen = Image.createImage(176, 204);
        Graphics graphics = GameCanvas.graphics;
        GameCanvas.graphics = screen.getGraphics();
        // Race type 2 with combo 25 for 1000 ms; racePoints equal to lastRacePoints means no
        // points change shows at the same time.
        GameCanvas.levelParams[2] = 2;
        GameCanvas.comboType = 25;
        GameCanvas.comboTimer = 1000;
        GameCanvas.lastRacePoints = GameCanvas.racePoints;
        try {
            drawHud.invoke(null);
        } finally {
            GameCanvas.graphics = graphics;
            GameCanvas.levelParams[2] = 0;
        }
        int[] strip = new int[130 * 23];
        // Reads the strip at columns 0 to 129, rows 18 to 40, where the message is expected.
        screen.getRGB(strip, 0, 130, 0, 18, 130, 23);
        assertTrue("the message's text", Arrays.stream(strip).anyMatch(pixel -> (pixel & 0xFFFFFF) == 0xFFFFFF));
    }
}
