import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean exitRequested2;
    public static int[] scores;
    public static boolean soundOn;
    public static boolean vibrate;
    public static boolean useMetric;
    public static int gear;
    public static int money;
    public static int availableCount;
    public static int ammo2;
    public static int difficulty;
    public static int moveCount;
    public static int bonus;
    public static int flagMask;
    public static int[] cellOwners;
    public static int[] cellCounts;
    public static int[] cellMasks;
    public static int cursor2;
    public static int bombTimer;
    public static int comboTimer;
    public static int comboType;
    public static int health;
    public static byte stage;
    public static int bannerTimer;
    public static Graphics graphics;
    public static byte[] readBuffer;
    public static SpriteBank[] sprites;
    public static Image[][] frameImages;
    public static byte[] dataBuffer = null;
    public static byte[] auxBuffer = null;
    public static byte[][] frameData;
    public static int[] pixelBuffer;
    public static int[][] imageHeights;
    public static Actor bannerSprite;
    public static Actor buttonSprite;
    public static Actor effects;
    public static Actor barSprite;
    public static Actor hudLayer;
    public static Actor alertSprite;
    public static Actor endMenu;
    public static int displayTimer;
    public static boolean mirrored;
    public static int trackLength;
    public static byte[][] enemyTable;
    public static byte[] keyIndices;
    public static short[] frameIndexes;
    public static short[] cellTypes;
    public static int[] actorKind;
    public static Car[] crashCars;
    public static int ticksSincePickup;
    public static int countdownSpeed;
    private static boolean initializing;
    public static byte[] keyState;
    public static byte[] keyState2;
    public static int currentMode;
    public static int previousState;
    public static boolean pendingSwitch;
    public static Random random;
    public static int randomValue;
    public static long startTime;
    public static long elapsedTime;
    public static boolean active;
    public static boolean exitRequested;
    public static long frameStart2;
    public static int frameTicks;
    public static int animOffset;
    public static int phase;
    public static boolean blinkVisible;
    public static int animStep;
    public static int level;
    public static int[] levelParams;
    public static int[][] rivalPositions = new int[12][2];
    public static int[] savedMusicIds;
    public static int[] savedSelections;
    public static int scrollOffset = 0;
    public static String[] infoLines;
    
    
    public final void resumeIfPending() {
        if (pendingSwitch) {
            pendingSwitch = false;
            // run skips the loop while pendingSwitch is set, so it has to be cleared first.
            exitRequested = true;
            clearKeyStates();
            setFullScreenMode(true);
        }
        run();
    }
    
    public final void run() {
        setFullScreenMode(true);
        setCommandListener(null);
        frameStart2 = System.currentTimeMillis();

        if (!pendingSwitch) {
            repaint();
            // Schedules run again on the event thread, which keeps the game loop going until a
            // switch is pending.
            Display.getDisplay(cMIDlet.instance).callSerially(this);
            
            if (GameCanvas.currentMode >= 4 && GameCanvas.currentMode <= 39) {
                // In these modes every frame takes at least 25 milliseconds, capping the frame rate at 40 Hz.
                while (System.currentTimeMillis() - frameStart2 < 25) { Thread.yield(); }
            }
            if (currentMode == -3) cMIDlet.instance.destroyApp(true);  // quit the game
        }
    }
    
    public final void paint(Graphics g) {
        // Paints arriving while the constructor is still loading resources are ignored.
        if (initializing) return;
        if (pendingSwitch) return;
        graphics = g;
        tick();

        // Copy the key states and age the held keys
        for(byte key = 0; key < 15; key++) {
            keyState[key] = keyState2[key];
            if (keyState2[key] != 0) {
                if (keyState2[key] < 0) keyState2[key] = 0;
                else if (keyState2[key] < 126) keyState2[key]++;
            }
        }
    }
    
    public GameCanvas() {
        initializing = true;
        Car.carStats = (int[][]) null;
        keyState = new byte[15];
        keyState2 = new byte[15];
        currentMode = -2;
        pendingSwitch = false;
        random = null;
        randomValue = 0;
        startTime = System.currentTimeMillis();
        active = true;
        exitRequested = false;
        soundOn = false;
        displayTimer = 0;
        mirrored = false;
        bannerSprite = new Actor();
        buttonSprite = new Actor();
        effects = new Actor();
        hudLayer = new Actor();
        barSprite = new Actor();
        alertSprite = new Actor();
        endMenu = new Actor();
        exitRequested2 = false;
        soundOn = false;
        levelParams = new int[12];
        savedMusicIds = new int[8];
        savedSelections = new int[8];
        infoLines = new String[4];
        vibrate = true;
        useMetric = true;
        gear = 1;
        scores = new int[28];
        cellOwners = new int[6];
        cellMasks = new int[6];
        cellCounts = new int[6];
        money = 10000000;
        availableCount = 6;
        ammo2 = 6;
        difficulty = 4;
        moveCount = 0;
        bonus = 0;
        flagMask = 0;
        animOffset = 0;
        blinkVisible = false;
        for (int cell = 0; cell < 6; cell++) {
            cellOwners[cell] = -1;
            cellCounts[cell] = 0;
            for (int bit = 0; bit < 32; bit += 4) {
                // Sets bits 0, 4, 8 ... 28, so each mask starts as 0x11111111.
                cellMasks[cell] |= 1 << bit;
            }
        }
        frameTicks = 0;
        initResources();
        initializing = false;
        random = new Random((long)System.currentTimeMillis());
        Object placeholder = null;
        setFullScreenMode(true);
    }
    
    public static final void requestSwitch() {
        if (currentMode == 44 || currentMode == 45) {
            // Modes 44 and 45 are remembered in previousState before switching to 46.
            previousState = currentMode;
            currentMode = 46;
            level = 0;
        }
        pendingSwitch = true;
        clearKeyStates();
        stopMusic();
    }
    
    private static void advanceTrack() {
        // Walks the scan position around the circular track until it passes actorKind[0];
        // comparing against half the track length decides which side of the wrap point counts as
        // behind, and equal positions keep the loop going.
        while ((actorKind[0]) >= ticksSincePickup && (actorKind[0]) - ticksSincePickup < trackLength / 2
                || ticksSincePickup - (actorKind[0]) > trackLength / 2) {
            // The stage only advances when the scan wraps back to cell 0.
            if (ticksSincePickup == 0 && stage <= countdownSpeed) {
                stage++;
                bannerTimer = 3000;
            }
            short cell;
            // A high nibble of 0x6000 marks a spawn cell, whose low 11 bits index frameIndexes and
            // keyIndices; on the final stage no spawns happen within 50 cells of the track end.
            if (((cell = cellTypes[ticksSincePickup]) & 0xf000) == 24576
                    && (stage != countdownSpeed || ticksSincePickup + 50 < trackLength)) {
                int spawnPos = ticksSincePickup;  // position of track piece on the game path
                int entry = cell & 0x7ff;
                short frame = frameIndexes[entry];
                int enemyType = keyIndices[entry] & 0xff;
                // Kinds 1 and 4 are skipped unless the draw from randomRange(0, 5) is below stage,
                // so at stage 1 most are dropped and from stage 5 up none are; the final stage
                // never drops them.
                if ((enemyTable[enemyType][2] == 4 || enemyTable[enemyType][2] == 1) && stage != countdownSpeed && randomRange(0, 5) >= stage) {
                    // The continue skips the increment at the bottom of the loop, so the position
                    // must advance and wrap here or the same cell would be examined forever.
                    ticksSincePickup++;
                    if (ticksSincePickup == trackLength) {
                        ticksSincePickup = 0;
                    }
                    continue;
                }
                int slot = 0;
                // Put the new car into the first free slot
                while (slot < crashCars.length) {
                    if (!crashCars[slot].inUse) {
                        crashCars[slot].inUse = true;
                        crashCars[slot].state = 0;
                        crashCars[slot].speed = 0;
                        // Spawns 20 cells ahead, wrapped once: with trackLength 300 and spawnPos
                        // 290 the car starts at 10. If every slot is in use the car is not
                        // spawned.
                        crashCars[slot].position = spawnPos + 20;
                        if (crashCars[slot].position >= trackLength) {
                            crashCars[slot].position -= trackLength;
                        }
                        crashCars[slot].progress = 0;
                        crashCars[slot].frameIndex = frame;
                        crashCars[slot].setKind(5 + enemyType);
                        crashCars[slot].kind = enemyTable[enemyType][2];
                        crashCars[slot].spawnIndex = spawnPos;
                        break;
                    }
                    slot++;
                }
            } else if ((cell & 0xf000) == 28672 && stage == 2 && levelParams[2] != 3 && levelParams[2] != 1) {
                triggerEvent(8);
            }
            ticksSincePickup++;
            if (ticksSincePickup == trackLength) {
                ticksSincePickup = 0;
            }
        }
        int checkPos = actorKind[10];
        short checkCell;
        if (((checkCell = cellTypes[checkPos]) & 0xf000) == 28672 && stage == 2 && levelParams[2] != 3 && levelParams[2] != 1) {
            triggerEvent(7);
        }
    }
    
    private static void initResources() {
        frameImages = new Image[112][];
        for (int idx = 0; idx < 112; idx++) {
            frameImages[idx] = new Image[4];
        }
        frameData = new byte[112][];
        sprites = new SpriteBank[32];
        initSineTable();
        loadFont();
    }
    
    public static final int randomRange(int min, int max) {
        if (max != min) {
            randomValue = random.nextInt();
            if (randomValue < 0) {
                randomValue *= -1;
            }
            // Result lies in [min, max) when they differ, for example 0..255 for randomRange(0,
            // 256); equal bounds return max. random is only set at the end of the constructor, so
            // this cannot be used earlier.
            return min + randomValue % (max - min);
        }
        return max;
    }
    
    private static void initSpawnPoints() {
        for (int idx = 0; idx < 12; idx++) {
            rivalPositions[idx][0] = randomRange(0, 256);
            rivalPositions[idx][1] = randomRange(0, 50);
        }
    }
    
    private static void drawProgressBar(int x, int y, int value, int maxValue) {
        x -= 25;
        y -= 1;
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 51, 3);
        graphics.setColor(4737096);
        fillClippedRect(x, y, 50, 2);
        if (value > 0) {
            graphics.setColor(16711680);
            // Fill width is value * 50 / maxValue pixels, for example 30 of 60 gives 25; maxValue
            // must be nonzero whenever value is positive.
            fillClippedRect(x, y, value * 100 / maxValue / 2, 2);
        }
    }
    
    // Draws a horizontally wrapping strip of the image, split in two where it crosses the image's right edge
    private static void drawTiledImage(Image image, int scrollX, int srcY, int destX, int destY, int regionWidth, int regionHeight) {
        int imgHeight = image.getHeight();
        int imgWidth = image.getWidth();
        while (regionWidth < 0) {
            regionWidth += imgWidth;
        }
        int firstWidth = regionWidth;
        int secondWidth = regionWidth;
        int drawHeight = regionHeight;
        int srcX;
        // Reduces a non-negative start column modulo the image width: width 100, scrollX 250,
        // destX 0 gives srcX 50; a regionWidth of 80 is then drawn as 50 columns plus 30 from
        // column 0.
        for (srcX = scrollX + destX; srcX >= imgWidth; srcX -= imgWidth) {
            ;
        }
        if (imgWidth < srcX + regionWidth) {
            firstWidth = imgWidth - srcX;
            secondWidth = regionWidth - firstWidth;
        }
        if (imgHeight < srcY + regionHeight) {
            drawHeight = imgHeight - srcY;
        }
        drawClippedRegion(image, srcX, srcY, firstWidth, drawHeight, 0, destX, destY, 20);
        if (firstWidth != regionWidth) {
            drawClippedRegion(image, 0, srcY, secondWidth, drawHeight, 0, destX + firstWidth, destY, 20);
        }
    }
    
    // Converts a mutable image to gray, a chunk of rows at a time through the pixel buffer
    private static void grayscaleImage(Image image) {
        Graphics g;
        g = image.getGraphics();
        // pixelBuffer must hold at least one row of the image, otherwise rowsPerChunk is 0 and the
        // loop never advances.
        int rowsPerChunk = GameCanvas.pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int chunkEnd = 0;
        for (int row = 0; row < height; row = chunkEnd) {
            if ((chunkEnd += rowsPerChunk) > height) {
                chunkEnd = height;
            }
            image.getRGB(GameCanvas.pixelBuffer, 0, width, 0, row, width, chunkEnd - row);
            for (int idx = 0; idx < (chunkEnd - row) * width; idx++) {
                int gray = ((GameCanvas.pixelBuffer[idx] & 0xFF) + (GameCanvas.pixelBuffer[idx] >> 8 & 0xFF)
                        + (GameCanvas.pixelBuffer[idx] >> 16 & 0xFF)) / 3;
                // R, G and B are averaged equally; alpha ends up 0, which drawRGB ignores because
                // processAlpha is false. The image must be mutable for getGraphics.
                GameCanvas.pixelBuffer[idx] = (gray + (gray << 8) + (gray << 16));
            }
            g.drawRGB(GameCanvas.pixelBuffer, 0, width, 0, row, width, chunkEnd - row, false);
        }
    }
    
    private static int scaleToScreen(int value) {
        if (value == 0) {
            return 0;
        }
        int result;
        if (GameCanvas.useMetric) {
            // The half step added before dividing rounds the scaled value: 1280 gives 18 here and
            // 11 in the other branch.
            result = (value * 36 + 18) / 2560;
        } else {
            result = (value * 22 + 11) / 2560;
        }
        return result;
    }
    
    // Inserts a space before the last three digits
    private static String formatNumber(int value) {
        String digits;
        String result = digits = value + "";
        if (digits.length() > 3) {
            result = digits.substring(0, digits.length() - 3) + " " + digits.substring(digits.length() - 3, digits.length());
        }
        return result;
    }
    
    private static boolean canAdvance() {
        // Advancing is allowed once stage exceeds countdownSpeed, or earlier only when
        // carStats[0][4] is not positive and comboType is 18.
        if (stage <= countdownSpeed && (Car.carStats[0][4] > 0 || comboType != 18)) {
            return false;
        }
        return true;
    }
}
