/*
 * Checks race rules by setting GameCanvas and Car statics and calling their methods directly: how
 * a position carries and wraps on the track, the signed gap between cars, what a takedown scores,
 * and when the private canAdvance lets the race move on. Setup starts the phone once and pauses
 * the MIDlet, and each test then sets the statics it relies on.
 */
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a race rests on: places on a looped track, collisions, and the pursuit's finish. */
public class RaceRulesTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
        // The loop stands still, so that nothing but the test changes the race's statics.
        cMIDlet.instance.pauseApp();
        // The wrap and the 29- and 31-segment gaps below rest on this 60-segment length.
        GameCanvas.trackLength = 60;
        Car.carParams = new int[][] {{215, 0, 1000, 100, 60, 60, -1}, {220, 0, 2000, 100, 60, 60, -1}};
    }

    /**
     * Builds a car of the given kind at a segment and offset, each car with its own zeroed
     * ten-entry stats array.
     */
    private static Car car(int kind, int segment, int offset) {
        Car car = new Car(kind, 0);
        car.segment = segment;
        car.offset = offset;
        car.stats = new short[10];
        return car;
    }

    @Test
    public void offsetsCarryIntoSegmentsAndWrapAtTheEnd() {
        Car car = car(4, 59, 900);
        // A segment holds 1000: 900 plus 250 is 1150, so segment 60 wraps to 0 at 150; minus 300
        // borrows back to 59 at 850; plus 2000 moves two segments on, to 1 at 850.
        car.advance(250);
        assertEquals(0, car.segment);
        assertEquals(150, car.offset);
        car.advance(-300);
        assertEquals(59, car.segment);
        assertEquals(850, car.offset);
        car.advance(2000);
        assertEquals(1, car.segment);
        assertEquals(850, car.offset);
    }

    @Test
    public void gapIsMeasuredTheShortWayAcrossTheLine() {
        Car behind = car(0, 59, 500);
        Car ahead = car(1, 0, 500);
        assertEquals(1000, Car.gapBetween(behind, ahead));
        assertEquals(-1000, Car.gapBetween(ahead, behind));
        // Half the track is 30 segments, so 29 ahead reads as +29000, while 31 ahead is nearer
        // going backward and reads as 29 segments behind.
        assertEquals(29000, Car.gapBetween(car(0, 0, 0), car(1, 29, 0)));
        assertEquals(-29000, Car.gapBetween(car(0, 0, 0), car(1, 31, 0)));
    }

    @Test
    public void aTakedownScoresItsPointsAndMoney() {
        GameCanvas.levelParams[2] = 2;
        GameCanvas.racePoints = 0;
        java.util.Arrays.fill(GameCanvas.scores, 0);
        Car police = car(3, 5, 0);
        // A police car in state 1 counts as a takedown; the rival below, left in its default
        // state, adds nothing.
        police.state = 1;
        GameCanvas.reportEvent(car(0, 5, 0), police);
        assertEquals(1, GameCanvas.racePoints);
        assertEquals(3000, GameCanvas.scores[1]);
        assertEquals(1, GameCanvas.scores[0]);
        Car rival = car(1, 5, 0);
        rival.slot = 1;
        GameCanvas.reportEvent(car(0, 5, 0), rival);
        assertEquals("a running rival scores no points", 1, GameCanvas.racePoints);
    }

    @Test
    public void aPursuitEndsOnceItsTargetIsWreckedAndTheComboHasCleared() throws Exception {
        // canAdvance is private and static, so it is reached by reflection and invoked on null.
        Method canAdvance = GameCanvas.class.getDeclaredMethod("canAdvance");
        canAdvance.setAccessible(true);
        GameCanvas.stage = 1;
        GameCanvas.stageCount = 3;
        GameCanvas.comboType = 18;
        Car.carParams[0][4] = 10;
        assertFalse((Boolean) canAdvance.invoke(null));
        Car.carParams[0][4] = 0;
        GameCanvas.comboType = 27;
        assertFalse((Boolean) canAdvance.invoke(null));
        GameCanvas.comboType = 18;
        assertTrue((Boolean) canAdvance.invoke(null));
        Car.carParams[0][4] = 10;
        GameCanvas.stage = 4;
        assertTrue("past the last lap", (Boolean) canAdvance.invoke(null));
    }
}
