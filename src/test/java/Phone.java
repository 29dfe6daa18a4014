import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet in MicroEmulator as the phone does and plays it through its keys. */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    static void start() {
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "cMIDlet", "--propertiesjad", "racing.jad"})).start();
        waitFor("the canvas", () -> cMIDlet.canvas != null);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 300000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + " in mode " + GameCanvas.currentMode, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, and waits until a frame has read the release. */
    static void press(int keyCode) {
        cMIDlet.canvas.keyPressed(keyCode);
        sleep(60);
        cMIDlet.canvas.keyReleased(keyCode);
        int frame = GameCanvas.animFrame;
        waitFor("a frame", () -> GameCanvas.animFrame > frame + 2);
    }

    static void press(String gameAction) {
        int action = gameAction.equals("up") ? Canvas.UP : gameAction.equals("down") ? Canvas.DOWN
                : gameAction.equals("left") ? Canvas.LEFT : gameAction.equals("right") ? Canvas.RIGHT : Canvas.FIRE;
        press(cMIDlet.canvas.getKeyCode(action));
    }

    /** From a race's briefing to its start, where the loop then stands still so that a test steps the race. */
    static void toStandingRace() {
        waitFor("the briefing", () -> GameCanvas.currentMode == 45);
        press("fire");
        waitFor("the start", () -> GameCanvas.currentMode == 44);
        cMIDlet.instance.pauseApp();
        sleep(300);
        GameCanvas.currentMode = 44;
    }

    /** From the start to the main menu, choosing the sound level at the sound question. */
    static void toMainMenu(boolean sound) {
        start();
        waitFor("the sound question", () -> GameCanvas.currentMode == 4);
        if (!sound) {
            press("down");
        }
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.currentMode == 6);
        press("fire");
        waitFor("the main menu", () -> GameCanvas.currentMode == 8 && GameCanvas.transitionTimer < 0);
    }
}
