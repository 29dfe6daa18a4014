import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Screen state machine: splash screens, menus, shop, help, credits, the race view and the result
// screens, advanced once per frame.
public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Graphics graphics;
    public static InputStream inputStream;
    public static int animFrame;
    public static long frameStart;
    public static long startTime;
    public static long elapsedTime;
    public static int frameDelta;
    public static int currentLap;
    public static boolean active;
    public static boolean exitRequested;
    public static byte[] buffer = null;
    public static byte[] dataBuffer = null;
    public static int scrollX = 0;
    public static int cheatStep;
    public static int phase;
    public static int animStep;
    public static int level;
    public static int cursor;
    public static int lapCount;
    public static boolean scrollUp;
    public static boolean refreshTuning;
    public static int[] levelParams;
    public static int[] savedMusicIds;
    public static int[] savedSelections;
    public static int[][][] carData;
    public static String[] infoLines;
    public static Image[] icons;
    public static int variantBits;
    public static boolean isNewGame;
    public static int[] scores;
    public static boolean quickRace;
    public static boolean soundOn;
    public static boolean vibrate;
    public static boolean useMetric;
    public static int gear;
    public static int money;
    public static int unlockedCars;
    public static int unlockedDrivers;
    public static int difficulty;
    public static int[] ownedParts;
    public static int newCarsMask;
    public static int newDriversMask;
    public static int newModesMask;
    public static int[] newPartsMask;
    public static int distance;
    public static int lapTimer;
    public static int roadTicks;
    public static int crashTimer;
    public static int crashTimer2;
    public static int level2;
    public static int ammo;
    public static int boostLevel;
    public static int boostTimer;
    public static int driftTimer;
    public static int driftScore;
    public static int distanceTimer;
    public static int comboType;
    public static byte stage;
    public static long idleTime;
    public static int comboTimer;
    public static int comboTimer2;
    public static boolean hasShield;
    public static short bonusAmount;
    public static Image fontImage;
    public static boolean restoreSnapshot;
    public static byte[] saveData;
    public static String statusText;
    public static SpriteSheet[] sprites;
    public static Image[][] frameImages;
    public static int[][] layoutTable;
    public static SpriteRenderer bannerSprite;
    public static SpriteRenderer buttonSprite;
    public static SpriteRenderer leftArrow;
    public static SpriteRenderer opponentSprite;
    public static SpriteRenderer fontImage2;
    public static SpriteRenderer hudLayer;
    public static SpriteRenderer alertSprite;
    public static byte carLane;
    public static int raceClock;
    public static int bonusCurrent;
    public static int bonusTarget;
    public static int bonusMax;
    public static int phaseTimer;
    public static boolean mirrored;
    public static int displayFrom;
    public static int displayTo;
    public static short[][] cellMetrics;
    public static byte[][] messages;
    public static int cameraX;
    public static int cameraY;
    public static int baseSpeed;
    public static int cameraZoom;
    public static int clipLeft;
    public static int clipBottom;
    public static int[] lineY;
    public static Image background;
    public static int fadeTimer;
    public static int cloudY;
    public static int bannerHeight;
    public static int fadeStep;
    public static int fadeDirection;
    public static int colorA;
    public static int colorB;
    public static int colorC;
    public static int colorLane;
    public static int colorOther;
    public static int accentColor;
    public static int trackLength;
    public static int firstSegment;
    public static int sliceCount;
    public static short[] actorHits;
    public static short[][] actorParams;
    public static int[][] actorPaths;
    public static int bottomRow;
    public static int perspectiveA;
    public static int checkpointCount;
    public static int heightDen;
    public static int[] cellMode;
    public static int[] boxLeft;
    public static int[] angles;
    public static int[] boxTop;
    public static int[] boxBottom;
    public static int[] zoomPresets;
    public static int[] cameraYPresets;
    public static int[] fadePresets;
    public static Car player;
    public static Car[] enemies;
    public static Car chaseCar;
    public static Car bgScene;
    public static Car[] effectScenes;
    public static Car bonusCar;
    public static Car[] crashCars;
    public static byte nextRank;
    public static int fuel;
    public static boolean nightMode;
    public static boolean paused;
    public static boolean warningShown;
    public static byte endState;
    public static int timeLimit;
    public static int bonusPoints;
    public static int countdownSpeed;
    /**
     * Driver index to stat text offset, read as messages[80 + value].
     */
    public static byte[] tuneIndices = {0, 0, 0, 1, 1, 2};
    /**
     * Price per car index. Cars 0 and 1 cost nothing.
     */
    public static int[] engineCosts = {0, 0, 50000, 120000, 200000, 400000};
    /**
     * Race type 0 prize by finishing rank 0 to 2.
     */
    public static int[] bonusTable = {5000, 2500, 1000};
    /**
     * Stake amounts for race type 1, indexed by levelParams[3].
     */
    public static int[] rewardLevels = {10000, 20000, 50000};
    /**
     * Image slot ids per car. Entry 0 is drawn in the chosen paint; entries 2 and 3 come from
     * tuning categories 3 and 2.
     */
    public static byte[][] carImageIds = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {76, 77, 78}, {79, 80}, {81, 82}};
    /**
     * Read at index car * 2 + 1 to choose the car's caption text.
     */
    public static byte[] carTypeMap = {0, 1, 1, 0, 2, 4, 3, 3, 4, 2, 5, 5};
    public static byte shakeCount = 0;
    public static long stateDeadline = 0L;
    /**
     * A negative entry is treated as a key press in this frame.
     */
    public static byte[] keyState;
    public static int currentMode;
    public static int previousState;
    public static int animOffset;
    public static boolean blinkVisible;
    /**
     * Twelve speed lines, each holding an angle and a length jitter.
     */
    public static int[][] rivalPositions = new int[12][2];
    public static int rivalOffset = 0;

    /**
     * Advances one frame. frameDelta is the real time in ms since the previous call; the active
     * state is handled by the switch.
     */
    private static void tick() {
        active = !active;
        elapsedTime = startTime;
        startTime = System.currentTimeMillis();
        frameDelta = (int) (startTime - elapsedTime);
        frameStart += (long) frameDelta;
        animFrame++;
        // currentLap works as a frame countdown that stops at -1. Screens set it to 11 or 2 to run
        // a short animation, then test for 10, 1, or below 0.
        if (currentLap >= 0) {
            currentLap--;
        }
        // Menu states from 5 to 39, apart from the car and tuning group (11 to 16) and the unlock
        // screens (31, 32), keep track 0 playing. The group keeps track 1. A switch happens only
        // after the screen's animation counter has run out.
        if (currentMode < 40 && currentMode > 4 && (currentMode < 11 || currentMode > 16) && currentMode != 31
                && currentMode != 32
                && (!anyTrackPlaying() && currentTrack() != 0 && currentLap < 0
                        || anyTrackPlaying() && currentTrack() == 1 && currentLap < 0)) {
            playTrack(0, 1);
        }
        if (currentMode >= 11 && currentMode <= 16
                && (!anyTrackPlaying() && currentTrack() != 1 && currentLap < 0
                        || anyTrackPlaying() && currentTrack() == 0 && currentLap < 0)) {
            playTrack(1, 1);
        }
        // Init states set up their screen and fall through into the matching draw state.
        switch (currentMode) {
            case -2:
                currentMode = -1;
                stateDeadline = System.currentTimeMillis() + 1500L;
                animStep = 0;
            case -1:
                try {
                    if (stateDeadline > System.currentTimeMillis()) {
                        // The first splash shows for 1500 ms. A failed image load is swallowed, so
                        // the loading steps still advance.
                        Image image = Image.createImage("/mov.png");
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 204);
                        graphics.drawImage(image, 38, 66, 0);
                    } else {
                        currentMode = 0;
                        stateDeadline = System.currentTimeMillis() + 1000L;
                    }
                    if (animStep < 4) {
                        runLoadStep(animStep++, true);
                    }
                } catch (Exception error) {
                    error.getMessage();
                }
                break;
            case 0:
                try {
                    if (stateDeadline > System.currentTimeMillis()) {
                        Image image = Image.createImage("/sina.png");
                        graphics.setColor(16777215);
                        // The second splash is painted only in the last 100 ms before its
                        // deadline.
                        if (stateDeadline - 100L < System.currentTimeMillis()) {
                            graphics.fillRect(0, 0, 176, 204);
                            graphics.drawImage(image, 38, 54, 0);
                        }
                    } else {
                        currentMode = 48;
                        System.gc();
                        stateDeadline = System.currentTimeMillis() + 1000L;
                    }
                    if (animStep < 5) {
                        runLoadStep(animStep++, true);
                    }
                } catch (Exception error) {
                }
                break;
            case 1:
            case 2:
            case 3: {
                if (exitRequested) {
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 204);
                }
                if (animStep < 19) {
                    if (currentMode == 3) {
                        // State 3 (back from help) runs the steps with false; states 1 and 2 pass
                        // true.
                        runLoadStep(animStep++, false);
                    } else {
                        runLoadStep(animStep++, true);
                    }
                    if (currentMode == 1) {
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 176, 204);
                        graphics.setColor(16777215);
                        graphics.drawString("\u8bfb\u53d6\u4e2d...", 58, 102, 0);
                    }
                    // Steps 8 to 18 fill the 11-part bar, so the offset of 8 covers the steps
                    // already done behind the splashes.
                    drawProgressBar(88, 192, animStep - 8, 11);
                }
                if (currentMode == 1 && animStep == 7) {
                    phase = 1000;
                    break;
                }
                // State 1 waits until phase drops below zero before leaving, counting down by real
                // frame time.
                if (currentMode == 1 && phase >= 0) {
                    phase -= frameDelta;
                    break;
                }
                if (animStep == 19) {
                    int startLevel = 0;
                    if (currentMode == 1) {
                        currentMode = 4;
                        level = 0;
                    } else if (currentMode == 3) {
                        currentMode = 7;
                        // Coming back from help, the main menu opens with row 4 (help)
                        // highlighted.
                        startLevel = 4;
                    } else if (currentMode == 2) {
                        bannerSprite.sheet = sprites[1];
                        bannerSprite.palette = 0;
                        // After a race, isNewGame leads to the result screen for the race type in
                        // levelParams[2]: 23, 25, 27 or 29.
                        if (isNewGame) {
                            if (levelParams[2] == 0) {
                                currentMode = 23;
                            } else if (levelParams[2] == 1) {
                                currentMode = 25;
                            } else if (levelParams[2] == 2) {
                                currentMode = 27;
                            } else if (levelParams[2] == 3) {
                                currentMode = 29;
                            }
                            currentLap = 1;
                        } else if (!quickRace) {
                            currentMode = 7;
                            pushMenuState();
                            lapCount = 0;
                            savedMusicIds[lapCount] = currentMode;
                            savedSelections[lapCount] = 0;
                            currentMode = 9;
                            pushMenuState();
                            // levelParams holds 12 entries: 0 car, 1 driver, 2 race type, 3 stake,
                            // and 4 to 11 the choice in each part category (4 is the paint
                            // colour).
                            for (int index = 0; index < 12; index++) {
                                levelParams[index] = 0;
                            }
                            loadImage(1, 1, 1);
                        } else {
                            currentMode = 7;
                        }
                        isNewGame = false;
                    }
                    clearImageSlots(0);
                    System.gc();
                    if (currentMode == 7) {
                        level = startLevel;
                        lapCount = 0;
                        savedMusicIds[lapCount] = currentMode;
                        savedSelections[lapCount] = 0;
                        for (int index = 0; index < 12; index++) {
                            levelParams[index] = 0;
                        }
                        loadImage(1, 1, 1);
                    }
                }
                break;
            }
            case 4:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                graphics.setColor(16777215);
                drawTextBytes(messages[90], 0, 88, 51, 17);
                drawSidePortraits(-1, 87);
                for (int row = 0; row < 2; row++) {
                    drawTextBytes(messages[86 - row], 0, 78, 102 + 18 * row, 20);
                    if (row == level) {
                        drawTextBytes(messages[1], 0, 73, 102 + 18 * row, 24);
                    }
                }
                if (keyState[1] < 0) {
                    // With two rows, both up and down simply swap level between 0 and 1.
                    level = level == 0 ? 1 : level - 1;
                    break;
                }
                if (keyState[2] < 0) {
                    level = level == 1 ? 0 : level + 1;
                    break;
                }
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                // Row 0 sets gear to 1 and row 1 sets it to 0.
                if (level == 0) {
                    gear = 1;
                } else {
                    gear = 0;
                }
                currentMode = 5;
                level = 0;
                break;
            case 5:
                loadImage(1, 0, 1);
                clearKeyStates2();
                currentMode = 6;
            case 6:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 6);
                fillClippedRect(0, 180, 176, 24);
                drawImageAt(frameImages[1][0], 88, 3, 17);
                drawDivider(0, 182);
                // animFrame & 2 blinks the prompt every two frames. Drawing it again 1 px to the
                // side makes it bold.
                if ((animFrame & 2) != 0) {
                    graphics.setColor(16777215);
                    drawTextBytes(messages[91], 1, 88, 184, 17);
                    drawTextBytes(messages[91], 1, 87, 184, 17);
                }
                if (anyKeyPressed()) {
                    playTrack(3, 1);
                    currentMode = 7;
                    level = 0;
                    lapCount = 0;
                    savedMusicIds[lapCount] = currentMode;
                    for (int index = 0; index < 12; index++) {
                        levelParams[index] = 0;
                    }
                    clearImageSlots(1);
                    System.gc();
                    loadImage(1, 1, 1);
                }
                break;
            case 7: {
                // Icons 0 to 6 hold the item labels, and 7 to 13 the same labels in red for the
                // highlighted row.
                icons = new Image[14];
                graphics.setColor(0);
                for (int item = 0; item < 7; item++) {
                    icons[item] = renderUtf8Image(messages[2 + item], 0, 20);
                }
                graphics.setColor(16711680);
                for (int item = 7; item < 14; item++) {
                    icons[item] = renderUtf8Image(messages[2 + item - 7], 0, 20);
                }
                clearKeyStates2();
                currentMode = 8;
                // Starts the 11-frame slide-in; the highlight bar waits until it is done.
                currentLap = 11;
                quickRace = false;
            }
            case 8: {
                // main menu
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 179, 176, 26);
                drawImageAt(frameImages[1][0], 88, 3, 17);
                drawDivider(0, 181);
                drawSidePortraits(-1, 87);
                if (currentLap < 1) {
                    drawRowHighlight(27, 47, 20, true);
                }
                for (int item = 0; item < 7; item++) {
                    int imageIndex = item == level ? item + 7 : item;
                    drawImageAt(icons[imageIndex], 38 + scrollOffsetFor(item) + 15, 60 + 20 * item - 11, 6);
                }
                int selection;
                if ((selection = handleNavigation(7, 1)) > 0) {
                    switch (level) {
                        case 0:
                            currentMode = 40;
                            break;
                        case 1:
                            currentMode = 9;
                            break;
                        case 2:
                            currentMode = 11;
                            break;
                        case 3:
                            currentMode = 21;
                            break;
                        case 4:
                            currentMode = 33;
                            break;
                        case 5:
                            currentMode = 37;
                            break;
                        case 6:
                            currentMode = 39;
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (selection == 0) {
                    // key sequence on the main menu unlocks everything or adds money
                    switch (cheatStep) {
                        case 0:
                            if (keyState[5] < 0) {
                                cheatStep++;
                                break;
                            }
                            if (keyState[6] >= 0 && keyState[6] >= 0 && keyState[5] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 1:
                            if (keyState[6] < 0) {
                                cheatStep++;
                                break;
                            }
                            if (keyState[5] >= 0 && keyState[6] >= 0 && keyState[5] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 2:
                            if (keyState[6] < 0) {
                                cheatStep++;
                                break;
                            }
                            if (keyState[5] >= 0 && keyState[6] >= 0 && keyState[5] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 3:
                            if (keyState[5] < 0) {
                                cheatStep++;
                                break;
                            }
                            if (keyState[5] >= 0 && keyState[6] >= 0 && keyState[6] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 4:
                            if (keyState[5] < 0) {
                                playTrack(3, 1);
                                cheatStep = 0;
                                money = 10000000;
                                unlockedCars = 6;
                                unlockedDrivers = 6;
                                difficulty = 4;
                                for (int car = 0; car < 6; car++) {
                                    // -1 sets every part bit, so every part of every car is owned.
                                    ownedParts[car] = -1;
                                }
                                saveProgress();
                                break;
                            }
                            if (keyState[6] < 0) {
                                playTrack(3, 1);
                                cheatStep = 0;
                                money += 10000;
                                saveProgress();
                                break;
                            }
                            if (keyState[5] >= 0 && keyState[6] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 9: {
                icons = new Image[13];
                for (int mode = 0; mode < 4; mode++) {
                    // Only the first difficulty modes are unlocked. Locked ones are drawn grey
                    // with a "~  " prefix, and navigation is limited to the unlocked count.
                    if (mode < difficulty) {
                        graphics.setColor(0);
                    } else {
                        bannerSprite.sheet = sprites[0];
                        bannerSprite.palette = 1;
                        graphics.setColor(5592456);
                    }
                    int textIndex = 10 + mode;
                    if (mode < difficulty) {
                        icons[mode] = renderUtf8Image(messages[textIndex], 0, 20);
                    } else {
                        try {
                            String text = "~  " + new String(messages[textIndex], "UTF-8");
                            icons[mode] = renderTextImage(text, 0, 20);
                        } catch (Exception error) {
                            error.getMessage();
                        }
                    }
                }
                graphics.setColor(16711680);
                for (int mode = 4; mode < 8; mode++) {
                    icons[mode] = renderUtf8Image(messages[10 + mode - 4], 0, 20);
                }
                graphics.setColor(0);
                int slot;
                // The loop leaves slot at 12, which then receives the screen title.
                for (slot = 8; slot < 12; slot++) {
                    icons[slot] = renderUtf8Image(messages[42 + slot - 8], 1, 17);
                }
                graphics.setColor(0);
                icons[slot] = renderUtf8Image(messages[9], 0, 20);
                clearKeyStates2();
                currentMode = 10;
                currentLap = 11;
            }
            case 10: {
                // race mode selection
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 179, 176, 26);
                drawImageAt(frameImages[1][0], 88, 3, 17);
                drawDivider(0, 163);
                fillClippedRect(0, 165, 176, 26);
                drawDivider(0, 184);
                drawSidePortraits(83, 87);
                drawImageAt(icons[12], 88, 38, 17);
                if (currentLap < 1) {
                    drawRowHighlight(27, 68, 20, true);
                    // The description scrolls left 3 px per frame. Wrapping at its width plus 176
                    // lets it leave the screen fully before it comes back.
                    int scrollWidth = icons[8 + level].getWidth() + 176;
                    scrollX += 3;
                    scrollX %= scrollWidth;
                    drawImageAt(icons[8 + level], 176 - scrollX, 164, 20);
                }
                // A mode stops being marked new as soon as it is highlighted. Other new modes
                // blink a marker.
                if ((newModesMask & 1 << level) != 0) {
                    newModesMask &= ~(1 << level);
                }
                for (int mode = 0; mode < 4; mode++) {
                    int imageIndex = mode == level ? mode + 4 : mode;
                    if ((newModesMask & 1 << mode) != 0 && (animFrame & 2) != 0) {
                        buttonSprite.sheet = sprites[3];
                        buttonSprite.setFrame(14);
                        buttonSprite.draw(28, 78 + 20 * mode - 13);
                    }
                    drawImageAt(icons[imageIndex], 38 + scrollOffsetFor(mode) - (mode < difficulty ? 0 : 9) + 16,
                            78 + 20 * mode - 8, 6);
                }
                int selection;
                if ((selection = handleNavigation(difficulty, 3)) > 0) {
                    switch (level) {
                        case 0:
                            currentMode = 17;
                            levelParams[2] = 0;
                            break;
                        case 1:
                            currentMode = 19;
                            levelParams[2] = 1;
                            // Modes 1 and 3 pick a random driver. Mode 3 skips car selection and
                            // goes straight to loading (41).
                            levelParams[1] = randomRange(0, unlockedDrivers);
                            break;
                        case 2:
                            currentMode = 17;
                            levelParams[2] = 2;
                            break;
                        case 3:
                            currentMode = 41;
                            levelParams[2] = 3;
                            levelParams[1] = randomRange(0, unlockedDrivers);
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (selection < 0) {
                    popMenuState();
                }
                break;
            }
            case 11: {
                icons = new Image[13];
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(16777215);
                for (int car = 0; car < 6; car++) {
                    if (car < unlockedCars) {
                        icons[car] = renderUtf8Image(messages[94 + car], 0, 20);
                    } else {
                        try {
                            // A locked car shows messages[93] with its price from engineCosts,
                            // indexed by car.
                            String text = new String(messages[93], "UTF-8") + " " + engineCosts[car] + " $";
                            icons[car] = renderTextImage(text, 0, 20);
                        } catch (Exception error) {
                            System.out.println("STATE_CAR_MENU_INIT:");
                        }
                    }
                }
                graphics.setColor(0);
                for (int slot = 6; slot < 9; slot++) {
                    int textIndex;
                    // The fourth label switches from 103 to 104 when imperial units are chosen.
                    if ((textIndex = 100 + slot - 6) == 103 && !useMetric) {
                        textIndex++;
                    }
                    icons[slot] = renderUtf8Image(messages[textIndex], 1, 20);
                }
                graphics.setColor(16777215);
                icons[12] = renderTextImage(new String(money + " $"), 2, 20);
                unpackSelection();
                level = levelParams[0];
                cursor = levelParams[4];
                drawSlotImages();
                clearKeyStates2();
                currentMode = 12;
            }
            case 12: {
                // car selection
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 13, 17);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 42);
                fillClippedRect(0, 169, 176, 35);
                drawDivider(0, 184);
                if (level < unlockedCars) {
                    drawSidePortraits(83, 87);
                } else {
                    drawSidePortraits(83, -1);
                }
                drawDivider(0, 13);
                drawDivider(0, 32);
                drawDivider(0, 42);
                drawDivider(0, 74);
                drawDivider(0, 137);
                drawDivider(0, 168);
                graphics.setColor(2894892);
                fillClippedRect(0, 44, 176, 29);
                if (level < unlockedCars) {
                    // carData[car][0][6] is the number of paint colours, and carData[car][33]
                    // holds their RGB values.
                    for (int color = 0; color < carData[level][0][6]; color++) {
                        graphics.setColor(carData[level][33][color]);
                        fillClippedRect(130, 44 + 8 * color, 26, 6);
                        if (color == cursor) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(130, 44 + 8 * color, 25, 5);
                    }
                }
                drawImageAt(icons[level], 22, 23, 6);
                drawSelectionIcons(level, 58, 58);
                if (level < unlockedCars) {
                    buttonSprite.sheet = sprites[5 + level];
                    buttonSprite.setFrame(1);
                    buttonSprite.draw(0, 23);
                }
                buttonSprite.sheet = sprites[3];
                int previous = level == 0 ? 5 : level - 1;
                // A neighbour arrow blinks when that car is new, and uses palette 2 when the car
                // is locked.
                if ((newCarsMask & 1 << previous) != 0 && (animFrame & 2) != 0 || (newCarsMask & 1 << previous) == 0) {
                    buttonSprite.palette = (byte) (previous < unlockedCars ? 0 : 2);
                    buttonSprite.setFrame(0);
                    buttonSprite.draw(10, 58);
                }
                int next = level == 5 ? 0 : level + 1;
                if ((newCarsMask & 1 << next) != 0 && (animFrame & 2) != 0 || (newCarsMask & 1 << next) == 0) {
                    buttonSprite.palette = (byte) (next < unlockedCars ? 0 : 2);
                    buttonSprite.setFrame(1);
                    buttonSprite.draw(108, 58);
                }
                buttonSprite.palette = 0;
                // A null first line means the stats must be rendered again. Clearing infoLines
                // forces that on the next frame.
                if (infoLines[0] == null) {
                    updateStatText(level);
                    graphics.setColor(0);
                    for (int slot = 9; slot < 12; slot++) {
                        icons[slot] = renderTextImage(infoLines[0 + slot - 9], 1, 20);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    drawImageAt(icons[6 + row], 91, 86 + 18 * row + 4, 10);
                    drawImageAt(icons[9 + row], 116 + cellMetrics[0][2] - 20 - 10, 86 + 18 * row + 4, 6);
                }
                drawImageAt(icons[12], 176, 167, 24);
                // This block runs when neither left nor right is held. Up and down change the
                // paint, confirm takes the car, key 9 goes back.
                if (keyState[3] >= 0 && keyState[4] >= 0) {
                    if (keyState[1] < 0) {
                        if (level >= unlockedCars) {
                            break;
                        }
                        cursor = cursor == 0 ? carData[level][0][6] - 1 : cursor - 1;
                        levelParams[4] = cursor;
                        loadImage(carImageIds[level][0], cursor, 1);
                        break;
                    }
                    if (keyState[2] < 0) {
                        if (level >= unlockedCars) {
                            break;
                        }
                        cursor = cursor == carData[level][0][6] - 1 ? 0 : cursor + 1;
                        levelParams[4] = cursor;
                        loadImage(carImageIds[level][0], cursor, 1);
                        break;
                    }
                    if (keyState[7] >= 0 && keyState[8] >= 0) {
                        if (keyState[9] < 0) {
                            // A locked car must not stay selected when leaving, so the choice
                            // falls back to car 0.
                            if (levelParams[0] >= unlockedCars) {
                                levelParams[0] = 0;
                            }
                            for (int index = 0; index < carImageIds[level].length; index++) {
                                clearImageSlots(carImageIds[level][index]);
                            }
                            System.gc();
                            popMenuState();
                            playTrack(3, 1);
                        }
                        break;
                    }
                    if (level >= unlockedCars) {
                        break;
                    }
                    // Reached from the main menu (state 7 below this screen), the car goes
                    // straight to tuning (15). Otherwise it reaches the tune-or-race choice (13).
                    if (savedMusicIds[lapCount - 1] == 7) {
                        currentMode = 15;
                    } else {
                        currentMode = 13;
                    }
                    newCarsMask &= ~(1 << level);
                    saveSelection();
                    pushMenuState();
                    playTrack(3, 1);
                    break;
                }
                // Left or right changes the car. The current one is remembered only if unlocked,
                // and its images are unloaded first.
                if (level < unlockedCars) {
                    levelParams[0] = level;
                    levelParams[4] = cursor;
                    saveSelection();
                }
                if ((newCarsMask & 1 << level) != 0) {
                    newCarsMask &= ~(1 << level);
                }
                for (int index = 0; index < carImageIds[level].length; index++) {
                    clearImageSlots(carImageIds[level][index]);
                }
                if (keyState[3] < 0) {
                    level = level == 0 ? 5 : level - 1;
                } else {
                    level = level == 5 ? 0 : level + 1;
                }
                levelParams[0] = level;
                unpackSelection();
                cursor = levelParams[4];
                drawSlotImages();
                for (int index = 0; index < infoLines.length; index++) {
                    infoLines[index] = null;
                }
                System.gc();
                break;
            }
            case 13: {
                icons = new Image[12];
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(0);
                for (int item = 0; item < 2; item++) {
                    icons[item] = renderUtf8Image(messages[105 + item], 0, 20);
                }
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 2;
                graphics.setColor(16711680);
                for (int item = 2; item < 4; item++) {
                    icons[item] = renderUtf8Image(messages[105 + item - 2], 0, 20);
                }
                graphics.setColor(0);
                icons[4] = renderUtf8Image(messages[94 + levelParams[0]], 0, 20);
                graphics.setColor(0);
                for (int slot = 5; slot < 8; slot++) {
                    int textIndex;
                    if ((textIndex = 100 + slot - 5) == 103 && !useMetric) {
                        textIndex++;
                    }
                    icons[slot] = renderUtf8Image(messages[textIndex], 1, 20);
                }
                icons[11] = renderTextImage(new String(money + " $"), 2, 20);
                clearKeyStates2();
                currentMode = 14;
            }
            case 14: {
                // chosen car: tune it or start the race
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 13, 17);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 42);
                fillClippedRect(0, 183, 176, 21);
                drawDivider(0, 184);
                drawSidePortraits(83, 87);
                drawDivider(0, 9);
                drawDivider(0, 30);
                drawDivider(0, 40);
                drawDivider(0, 72);
                drawDivider(0, 129);
                graphics.setColor(2894892);
                fillClippedRect(0, 42, 176, 29);
                drawSelectionIcons(levelParams[0], 78, 56);
                buttonSprite.sheet = sprites[5 + levelParams[0]];
                buttonSprite.setFrame(1);
                buttonSprite.draw(0, 21);
                drawImageAt(icons[4], 22, 20, 6);
                drawRowHighlight(39, 139, 18, true);
                for (int row = 0; row < 2; row++) {
                    int imageIndex = row == level ? row + 2 : row;
                    drawImageAt(icons[imageIndex], 50, 138 + 18 * row + 5 - 2, 6);
                }
                if (infoLines[0] == null) {
                    updateStatText(levelParams[0]);
                    graphics.setColor(0);
                    for (int slot = 8; slot < 11; slot++) {
                        icons[slot] = renderTextImage(infoLines[0 + slot - 8], 1, 20);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    drawImageAt(icons[5 + row], 91, 86 + 18 * row - 3, 10);
                    drawImageAt(icons[8 + row], 116 + cellMetrics[0][2] - 30 - 3, 86 + 18 * row - 3, 6);
                }
                drawImageAt(icons[11], 176, 167, 24);
                int selection;
                if ((selection = handleNavigation(2, 3)) > 0) {
                    switch (level) {
                        case 0:
                            currentMode = 15;
                            break;
                        case 1:
                            currentMode = 41;
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (selection < 0) {
                    popMenuState();
                }
                break;
            }
            case 15: {
                icons = new Image[22];
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 2;
                graphics.setColor(16711680);
                for (int item = 0; item < 8; item++) {
                    icons[item] = renderUtf8Image(messages[107 + item], 0, 20);
                }
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(0);
                icons[8] = renderUtf8Image(messages[94 + levelParams[0]], 0, 20);
                bannerSprite.sheet = sprites[1];
                bannerSprite.palette = 0;
                for (int slot = 13; slot < 17; slot++) {
                    int textIndex;
                    if ((textIndex = 100 + slot - 13) == 103 && !useMetric) {
                        textIndex++;
                    }
                    icons[slot] = renderUtf8Image(messages[textIndex], 1, 20);
                }
                bannerSprite.sheet = sprites[2];
                bannerSprite.palette = 0;
                icons[21] = renderTextImage(new String(money + " $"), 2, 20);
                clearKeyStates2();
                cursor = levelParams[4];
                scrollUp = false;
                refreshTuning = true;
                currentMode = 16;
                currentLap = 11;
                exitRequested = true;
            }
            case 16: {
                // tuning shop
                setClipRect(0, 0, 176, 204);
                // Most frames only repaint the strip behind the part name. A full redraw happens
                // on the first animation frame (10), on exitRequested, or after a change.
                if (currentLap != 10 && !exitRequested && !refreshTuning) {
                    drawImageRegion(frameImages[1][0], 90, 67, 86, 21, 0, 90, 80, 20);
                } else {
                    drawImageAt(frameImages[1][0], 88, 13, 17);
                }
                if (currentLap == 10 || exitRequested || refreshTuning) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 22);
                    fillClippedRect(0, 183, 176, 21);
                    drawDivider(0, 184);
                    if (savedMusicIds[lapCount - 1] == 13) {
                        drawSidePortraits(83, 89);
                    } else {
                        drawSidePortraits(83, -1);
                    }
                    drawDivider(0, 22);
                    drawDivider(0, 54);
                    drawDivider(0, 62);
                    drawDivider(0, 78);
                    drawDivider(0, 101);
                    drawDivider(0, 175);
                    graphics.setColor(2894892);
                    fillClippedRect(0, 23, 176, 30);
                    drawSelectionIcons(levelParams[0], 54, 38);
                    buttonSprite.sheet = sprites[5 + levelParams[0]];
                    buttonSprite.setFrame(1);
                    buttonSprite.draw(0, 10);
                    drawImageAt(icons[8], 22, 9, 6);
                    buttonSprite.sheet = sprites[3];
                    for (int part = 0; part < 8; part++) {
                        if (part == level) {
                            buttonSprite.palette = 0;
                        } else if (carData[levelParams[0]][part * 4 + 1 + 0][0] != 65535) {
                            buttonSprite.palette = 1;
                        } else {
                            buttonSprite.palette = 2;
                        }
                        buttonSprite.setFrame(4 + part);
                        buttonSprite.draw(11 + part * 22, 70);
                    }
                    drawImageAt(icons[level], 14, 90, 6);
                    buttonSprite.palette = 0;
                    buttonSprite.setFrame(0);
                    buttonSprite.draw(24 - cellMetrics[0][2] - 11, 89);
                    buttonSprite.setFrame(1);
                    buttonSprite.draw(24 + icons[level].getWidth() + cellMetrics[0][2] - 11, 89);
                    if (icons[9] == null && carData[levelParams[0]][level * 4 + 1 + 0][0] != 65535) {
                        bannerSprite.sheet = sprites[1];
                        bannerSprite.palette = 0;
                        graphics.setColor(0);
                        int textIndex;
                        for (int slot = 9; slot < 13
                                && (textIndex = carData[levelParams[0]][level * 4 + 1 + slot - 9][0]) != 65535; slot++) {
                            int car = levelParams[0];
                            // ownedParts[car] has one bit per option at part * 4 + k. Owned
                            // options show their name; the rest show a price of [1] * 1000.
                            if ((ownedParts[car] & 1 << level * 4 + (slot - 9)) != 0) {
                                icons[slot] = renderUtf8Image(messages[textIndex], 1, 20);
                            } else {
                                int price = carData[levelParams[0]][level * 4 + 1 + slot - 9][1] * 1000;
                                try {
                                    String text = new String(messages[93], "UTF-8") + " " + price + " $";
                                    icons[slot] = renderTextImage(text, 1, 20);
                                } catch (Exception error) {
                                    System.out.println("state_TUNING_Menu");
                                }
                            }
                        }
                    }
                }
                graphics.setColor(16776960);
                graphics.drawLine(85, 83, 85, 83);
                graphics.drawLine(85, 93, 85, 93);
                graphics.drawLine(84, 84, 86, 84);
                graphics.drawLine(84, 92, 86, 92);
                graphics.drawLine(83, 85, 87, 85);
                graphics.drawLine(83, 91, 87, 91);
                graphics.setColor(16711680);
                graphics.drawLine(82, 86, 88, 86);
                graphics.drawLine(82, 90, 88, 90);
                graphics.drawLine(82, 86, 85, 82);
                graphics.drawLine(88, 86, 85, 82);
                graphics.drawLine(82, 90, 85, 94);
                graphics.drawLine(88, 90, 85, 94);
                for (int part = 0; part < 4 && icons[9 + part] != null; part++) {
                    // Only the option under the cursor is drawn; a new one blinks once the
                    // animation has ended.
                    if ((currentLap >= 0 || (animFrame & 2) == 0
                            || (newPartsMask[levelParams[0]] & 1 << level * 4 + part) == 0) && part == cursor) {
                        drawImageAt(icons[9 + part], 24 + scrollOffsetFor(part) + 64, 80, 20);
                    }
                }
                if (currentLap == 10 || exitRequested || refreshTuning) {
                    if (infoLines[0] == null) {
                        updateStatText(levelParams[0]);
                        bannerSprite.sheet = sprites[1];
                        bannerSprite.palette = 0;
                        graphics.setColor(0);
                        for (int slot = 17; slot < 21; slot++) {
                            icons[slot] = renderTextImage(infoLines[0 + slot - 17], 1, 20);
                        }
                    }
                    for (int row = 0; row < 4; row++) {
                        drawImageAt(icons[13 + row], 82, 138 + 18 * row - 36, 24);
                        drawImageAt(icons[17 + row], 82 + cellMetrics[0][2], 138 + 18 * row - 36, 20);
                    }
                    drawImageAt(icons[21], 176, 36, 24);
                }
                refreshTuning = false;
                // Input waits until the slide animation has run out.
                if (currentLap >= 0) {
                    break;
                }
                if (keyState[3] >= 0 && keyState[4] >= 0 && keyState[7] >= 0) {
                    if (keyState[1] >= 0 && keyState[2] >= 0) {
                        // Key 8 starts the race only when this screen was reached from the
                        // tune-or-race choice (13).
                        if (keyState[8] < 0) {
                            if (savedMusicIds[lapCount - 1] == 13) {
                                currentMode = 41;
                                saveSelection();
                                pushMenuState();
                                playTrack(3, 1);
                            }
                            break;
                        }
                        if (keyState[9] < 0) {
                            saveSelection();
                            popMenuState();
                            playTrack(3, 1);
                        }
                        break;
                    }
                    int car = levelParams[0];
                    choosePart: {
                        if (keyState[1] < 0) {
                            // Moving up wraps to the highest present and owned option. The scan
                            // relies on at least one owned option in the category.
                            if (cursor <= 0 || (ownedParts[car] & 1 << level * 4 + cursor - 1) == 0) {
                                // wrap to the highest owned part
                                cursor = 3;
                                while (true) {
                                    if (carData[levelParams[0]][level * 4 + 1 + cursor][0] != 65535
                                            && (ownedParts[car] & 1 << level * 4 + cursor) != 0) {
                                        break choosePart;
                                    }
                                    cursor--;
                                }
                            }
                            cursor--;
                        } else {
                            if (keyState[2] >= 0) {
                                break;
                            }
                            // Moving down takes the next option only if it is present and owned;
                            // otherwise it wraps to 0.
                            if (cursor < 3 && carData[levelParams[0]][level * 4 + 1 + cursor + 1][0] != 65535
                                    && (ownedParts[car] & 1 << level * 4 + cursor + 1) != 0) {
                                cursor++;
                            } else {
                                cursor = 0;
                            }
                        }
                    }
                    // Paint (category 0) reloads the car image. Categories 2 and 3 load option
                    // cursor - 1, and option 0 loads nothing.
                    levelParams[4 + level] = cursor;
                    newPartsMask[car] &= ~(1 << level * 4 + cursor);
                    if (level == 0) {
                        loadImage(carImageIds[car][0], cursor, 1);
                    } else if (level == 2 && cursor != 0) {
                        loadImage(carImageIds[car][3], cursor - 1, 1);
                    } else if (level == 3 && cursor != 0) {
                        loadImage(carImageIds[car][2], cursor - 1, 1);
                    }
                    refreshTuning = true;
                    for (int index = 0; index < infoLines.length; index++) {
                        infoLines[index] = null;
                    }
                    System.gc();
                    break;
                }
                // Reached when key 3, 4 or 7 is down. Key 3 steps back and any other steps
                // forward, skipping categories whose first option is absent.
                if (keyState[3] < 0) {
                    level = level == 0 ? 7 : level - 1;
                    while (carData[levelParams[0]][level * 4 + 1 + 0][0] == 65535) {
                        level = level == 0 ? 7 : level - 1;
                    }
                } else {
                    level = level == 7 ? 0 : level + 1;
                    while (carData[levelParams[0]][level * 4 + 1 + 0][0] == 65535) {
                        level = level == 7 ? 0 : level + 1;
                    }
                }
                cursor = levelParams[4 + level];
                currentLap = 11;
                for (int index = 0; index < infoLines.length; index++) {
                    infoLines[index] = null;
                }
                for (int slot = 9; slot < 13; slot++) {
                    icons[slot] = null;
                }
                System.gc();
                break;
            }
            case 17: {
                icons = new Image[31];
                // Icons 0 to 5 are driver names (locked ones blue with "~  "), 6 to 11 the
                // highlighted names, 12 to 17 the side captions, 18 to 23 and 24 to 29 the two
                // stat lines, and 30 the money.
                for (int driver = 0; driver < 6; driver++) {
                    if (driver < unlockedDrivers) {
                        graphics.setColor(0);
                    } else {
                        bannerSprite.sheet = sprites[0];
                        bannerSprite.palette = 1;
                        graphics.setColor(255);
                    }
                    int textIndex = 115 + driver;
                    if (driver < unlockedDrivers) {
                        icons[driver] = renderUtf8Image(messages[textIndex], 0, 20);
                    } else {
                        try {
                            String text = "~  " + new String(messages[textIndex], "UTF-8");
                            icons[driver] = renderTextImage(text, 0, 20);
                        } catch (Exception error) {
                            error.getMessage();
                        }
                    }
                }
                graphics.setColor(16711680);
                for (int item = 6; item < 12; item++) {
                    icons[item] = renderUtf8Image(messages[115 + item - 6], 0, 20);
                }
                graphics.setColor(16711680);
                for (int item = 12; item < 18; item++) {
                    icons[item] = renderUtf8Image(messages[123 + item - 12], 0, 20);
                }
                graphics.setColor(16777215);
                for (int item = 18; item < 24; item++) {
                    int textIndex;
                    if (useMetric) {
                        textIndex = 131 + item - 18;
                    } else {
                        textIndex = 139 + item - 18;
                    }
                    try {
                        String text = new String(messages[148], "UTF-8") + ":" + new String(messages[textIndex], "UTF-8");
                        icons[item] = renderTextImage(text, 1, 20);
                    } catch (Exception error) {
                        error.getMessage();
                    }
                }
                graphics.setColor(16777215);
                for (int item = 24; item < 30; item++) {
                    // tuneIndices maps each driver to one of messages 80 to 82.
                    int textIndex = 80 + tuneIndices[item - 24];
                    try {
                        String text = new String(messages[147], "UTF-8") + ":" + new String(messages[textIndex], "UTF-8");
                        icons[item] = renderTextImage(text, 1, 20);
                    } catch (Exception error) {
                        error.getMessage();
                    }
                }
                graphics.setColor(0);
                icons[30] = renderTextImage(new String(money + " $"), 2, 20);
                loadImage(44, 0, 1);
                clearKeyStates2();
                currentMode = 18;
            }
            case 18: {
                // driver selection
                setClipRect(0, 0, 176, 204);
                if (currentLap <= 0 || currentLap == 10 || exitRequested) {
                    drawImageAt(frameImages[1][0], 88, 13, 17);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 8);
                    fillClippedRect(0, 167, 176, 37);
                    drawDivider(0, 184);
                    drawSidePortraits(83, 87);
                    drawDivider(0, 9);
                    drawDivider(0, 43);
                    drawDivider(0, 165);
                }
                if (currentLap <= 0) {
                    drawImageAt(frameImages[4 + level][0], 0, 11, 20);
                } else {
                    // slide between the previous and the new portrait
                    setClipRect(0, 11, 176, 31);
                    int offsetY;
                    int upperImage;
                    int lowerImage;
                    if (scrollUp) {
                        // The portrait slides 31 px over the 11 animation frames. Example:
                        // currentLap 5 gives 5 * 31 / 11 = 14 px.
                        offsetY = currentLap * 31 / 11;
                        upperImage = 4 + (level == 5 ? 0 : level + 1);
                        lowerImage = 4 + level;
                    } else {
                        offsetY = 31 - currentLap * 31 / 11;
                        upperImage = 4 + level;
                        lowerImage = 4 + (level == 0 ? 5 : level - 1);
                    }
                    drawImageAt(frameImages[upperImage][0], 0, 11 + offsetY, 36);
                    drawImageAt(frameImages[lowerImage][0], 0, 11 + offsetY, 20);
                    setClipRect(0, 0, 176, 204);
                }
                drawImageAt(icons[12 + level], 172, 34, 10);
                if (currentLap <= 0 || currentLap == 10 || exitRequested) {
                    drawHighlightAt(12, 36, 18, true);
                    drawImageAt(icons[30], 176, 147, 24);
                    drawImageAt(icons[24 + level], 2, 166, 20);
                    drawImageAt(icons[18 + level], 178, 166, 24);
                    int row = 0;
                    int driver = level;
                    while (row < 4) {
                        driver %= 6;
                        if (keyState[1] < 0) {
                            driver = driver == 0 ? 5 : driver - 1;
                        }
                        if (keyState[2] < 0) {
                            driver = driver == 5 ? 0 : driver + 1;
                        }
                        int imageIndex = driver == level && driver < unlockedDrivers ? driver + 6 : driver;
                        if ((newDriversMask & 1 << driver) != 0 && (animFrame & 2) != 0) {
                            buttonSprite.sheet = sprites[3];
                            buttonSprite.setFrame(14);
                            buttonSprite.draw(13, 56 + 18 * driver);
                        }
                        if (row < 4) {
                            drawImageAt(icons[imageIndex], 23 - (driver < unlockedDrivers ? 0 : 9) + 5, 56 + 18 * row, 6);
                            row++;
                        }
                        driver++;
                    }
                    if (level < unlockedDrivers) {
                        buttonSprite.sheet = sprites[3];
                        buttonSprite.setFrame(15 + level);
                        buttonSprite.draw(170, 59);
                    }
                }
                int previousLevel = level;
                int selection;
                // Only an unlocked driver can be confirmed. Race type 3 then goes to loading, and
                // the other types go to car selection.
                if ((selection = handleNavigation(6, 3)) > 0 && level < unlockedDrivers) {
                    levelParams[1] = level;
                    if (levelParams[2] == 3) {
                        currentMode = 41;
                    } else {
                        currentMode = 11;
                    }
                    newDriversMask &= ~(1 << level);
                    pushMenuState();
                    break;
                }
                if (selection < 0) {
                    clearImageSlots(44 + previousLevel);
                    System.gc();
                    popMenuState();
                    break;
                }
                if (keyState[1] >= 0 && keyState[2] >= 0) {
                    break;
                }
                // A move restarts the slide and swaps the portrait image; scrollUp keeps the
                // direction for the slide.
                currentLap = 11;
                clearImageSlots(44 + previousLevel);
                loadImage(44 + level, 0, 1);
                System.gc();
                if (keyState[1] < 0) {
                    scrollUp = true;
                    break;
                }
                scrollUp = false;
                break;
            }
            case 19: {
                icons = new Image[7];
                graphics.setColor(0);
                for (int reward = 0; reward < 3; reward++) {
                    String text = "" + rewardLevels[reward] + " $";
                    icons[reward] = renderTextImage(text, 0, 20);
                }
                graphics.setColor(16711680);
                int slot;
                for (slot = 3; slot < 6; slot++) {
                    String text = "" + rewardLevels[slot - 3] + " $";
                    icons[slot] = renderTextImage(text, 0, 20);
                }
                graphics.setColor(16777215);
                icons[slot] = renderUtf8Image(messages[38], 0, 20);
                clearKeyStates2();
                currentMode = 20;
                currentLap = 11;
            }
            case 20: {
                // stake selection
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 181, 176, 24);
                drawImageAt(frameImages[1][0], 88, 5, 17);
                drawDivider(0, 184);
                drawSidePortraits(83, 87);
                if (currentLap < 1) {
                    drawRowHighlight(27, 78, cellMetrics[0][1] + 6, true);
                }
                drawImageAt(icons[6], 88, 49, 17);
                for (int row = 0; row < 3; row++) {
                    int imageIndex = row == level ? row + 3 : row;
                    drawImageAt(icons[imageIndex], 38 + scrollOffsetFor(row) + 15, 78 + (cellMetrics[0][1] + 6) * row + 2, 6);
                }
                int selection;
                if ((selection = handleNavigation(3, 3)) > 0) {
                    currentMode = 11;
                    // The stake index chooses the rewardLevels entry paid for a first place.
                    levelParams[3] = level;
                    pushMenuState();
                    break;
                }
                if (selection < 0) {
                    popMenuState();
                }
                break;
            }
            case 21: {
                icons = new Image[22];
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(0);
                for (int item = 0; item < 11; item++) {
                    icons[item] = renderUtf8Image(messages[14 + item], 0, 20);
                }
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 2;
                graphics.setColor(16711680);
                for (int item = 11; item < 22; item++) {
                    icons[item] = renderUtf8Image(messages[14 + item - 11], 0, 20);
                }
                clearKeyStates2();
                currentMode = 22;
            }
            case 22: {
                // options
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 3, 17);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 181, 176, 24);
                drawDivider(0, 184);
                drawSidePortraits(83, 87);
                drawRowHighlight(9, 70, 20, false);
                for (int row = 0; row < 3; row++) {
                    int imageIndex = row == level ? row + 11 : row;
                    drawImageAt(icons[imageIndex], 20, 72 + 20 * row, 6);
                    switch (row) {
                        case 0:
                            // Each value has a plain icon and a highlighted one 11 slots later:
                            // units 9/10, value 5 to 8, vibrate 3/4.
                            imageIndex = (row == level ? 20 : 9) + (useMetric ? 0 : 1);
                            break;
                        case 1:
                            imageIndex = (row == level ? 16 : 5) + gear;
                            break;
                        case 2:
                            imageIndex = (row == level ? 14 : 3) + (vibrate ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    if (row != level) {
                        drawImageAt(icons[imageIndex], 156, 72 + 20 * row, 10);
                    } else {
                        buttonSprite.sheet = sprites[3];
                        buttonSprite.setFrame(1);
                        buttonSprite.draw(156, 72 + 20 * row);
                        buttonSprite.measureFrame(0);
                        // The value is right-aligned just inside the right arrow, and the left
                        // arrow goes just before it.
                        int valueX = 156 - (buttonSprite.frameWidth - cellMetrics[0][2]);
                        drawImageAt(icons[imageIndex], valueX, 72 + 20 * row, 10);
                        int arrowX = valueX - (icons[imageIndex].getWidth() + cellMetrics[0][2]);
                        buttonSprite.setFrame(0);
                        buttonSprite.draw(arrowX, 72 + 20 * row);
                    }
                }
                int selection;
                if ((selection = handleNavigation(3, 2)) < 0) {
                    popMenuState();
                    break;
                }
                // Nothing happens unless confirm, left or right was pressed.
                if (selection <= 0 && keyState[3] >= 0 && keyState[4] >= 0) {
                    break;
                }
                switch (level) {
                    case 0:
                        useMetric = !useMetric;
                        break;
                    case 1: {
                        int oldGear = gear;
                        if (keyState[3] < 0) {
                            gear = gear == 0 ? 3 : gear - 1;
                        } else {
                            gear = gear == 3 ? 0 : gear + 1;
                        }
                        // Changing the value stops the music; the track logic at the top then
                        // starts the right track again.
                        if (oldGear != gear) {
                            stopMusic();
                        }
                        break;
                    }
                    case 2:
                        vibrate = !vibrate;
                        if (vibrate) {
                            // Turning vibration on gives a 500 ms buzz as feedback.
                            Display.getDisplay(cMIDlet.instance).vibrate(500);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 23:
            case 27:
            case 29: {
                level = 0;
                lapCount = 0;
                savedMusicIds[lapCount] = currentMode;
                icons = new Image[32];
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(16711680);
                icons[0] = renderUtf8Image(messages[49], 0, 20);
                graphics.setColor(16777215);
                icons[2] = renderUtf8Image(messages[52], 0, 20);
                if (currentMode != 29) {
                    int rank = scores[22];
                    graphics.setColor(16711680);
                    try {
                        icons[1] = renderTextImage(new String(messages[50], "UTF-8") + " "
                                + new String(messages[73 + rank], "UTF-8"), 1, 20);
                    } catch (Exception error) {
                        error.getMessage();
                    }
                } else {
                    graphics.setColor(16711680);
                    icons[1] = renderUtf8Image(messages[55], 1, 20);
                }
                graphics.setColor(16777215);
                icons[3] = renderTextImage(new String(scores[23] + " $"), 2, 20);
                bannerSprite.sheet = sprites[1];
                bannerSprite.palette = 0;
                for (int item = 0; item < 8; item++) {
                    // scores[0] to [15] hold count and amount pairs for eight items, [16] to [20]
                    // five amounts, and [21] the penalty. Each becomes a label icon at 4 + item *
                    // 2 and a value icon next to it.
                    if (scores[item * 2] != 0) {
                        int textIndex;
                        if (currentMode == 29 && item == 0) {
                            textIndex = 70;
                        } else if (currentMode == 29 && item == 5) {
                            textIndex = 71;
                        } else {
                            textIndex = 56 + item;
                        }
                        try {
                            String text = new String(messages[textIndex], "UTF-8") + " X " + scores[item * 2] + " :";
                            icons[4 + item * 2] = renderTextImage(text, 1, 20);
                            icons[4 + item * 2 + 1] = renderTextImage(scores[item * 2 + 1] + " $", 1, 20);
                        } catch (Exception error) {
                            error.getMessage();
                        }
                    }
                }
                for (int item = 8; item < 13; item++) {
                    if (scores[16 + (item - 8)] != 0) {
                        int textIndex;
                        if (currentMode == 29 && item == 12) {
                            textIndex = 72;
                        } else {
                            textIndex = 64 + item - 8;
                        }
                        try {
                            String text = new String(messages[textIndex], "UTF-8") + " :";
                            icons[4 + item * 2] = renderTextImage(text, 1, 20);
                            icons[4 + item * 2 + 1] = renderTextImage(scores[16 + item - 8] + " $", 1, 20);
                        } catch (Exception error) {
                            error.getMessage();
                        }
                    }
                }
                if (scores[21] != 0) {
                    try {
                        String text = new String(messages[69], "UTF-8") + " :";
                        icons[30] = renderTextImage(text, 1, 20);
                        icons[31] = renderTextImage("-" + scores[21] + " $", 1, 20);
                    } catch (Exception error) {
                        error.getMessage();
                    }
                }
                System.gc();
                if (currentMode == 27) {
                    // Mode 27 never shows the first item.
                    icons[4] = null;
                    icons[5] = null;
                }
                // Starts on the first line present. This relies on at least one nonzero score, or
                // the loop never ends.
                while (icons[4 + level * 2] == null) {
                    level = level == 13 ? 0 : level + 1;
                }
                // One of two backgrounds (images 53 and 54) is picked at random; the sprite frame
                // 1 + variantBits matches it.
                variantBits = randomRange(0, 1);
                loadImage(1, 1, 1);
                System.gc();
                loadImage(53 + variantBits, 0, 1);
                System.gc();
                if (currentMode != 29) {
                    drawSlotImages();
                    System.gc();
                } else {
                    loadImage(111, 0, 1);
                    System.gc();
                }
                clearKeyStates2();
                if (currentMode == 23) {
                    currentMode = 24;
                } else if (currentMode == 27) {
                    currentMode = 28;
                } else if (currentMode == 29) {
                    currentMode = 30;
                }
            }
            case 24:
            case 28:
            case 30:
                // race result list
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, -4, 17);
                buttonSprite.sheet = sprites[4];
                buttonSprite.setFrame(1 + variantBits);
                buttonSprite.draw(88, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 27);
                fillClippedRect(0, 146, 176, 58);
                drawDivider(0, 184);
                drawSidePortraits(-1, 84);
                graphics.setColor(2894892);
                fillClippedRect(0, 118, 176, 29);
                drawDivider(0, 28);
                drawDivider(0, 117);
                drawDivider(0, 146);
                drawDivider(0, 165);
                drawImageAt(icons[0], 35, 7, 17);
                drawImageAt(icons[1], 113, 8, 17);
                drawImageAt(icons[2], 86, 174, 10);
                drawImageAt(icons[3], 90, 175, 6);
                if (currentMode != 30) {
                    drawSelectionIcons(levelParams[0], 88, 130);
                } else {
                    buttonSprite.sheet = sprites[31];
                    buttonSprite.setFrame(1);
                    buttonSprite.draw(88, 136);
                }
                buttonSprite.sheet = sprites[3];
                buttonSprite.setFrame(0);
                buttonSprite.draw(9, 156);
                buttonSprite.setFrame(1);
                buttonSprite.draw(167, 156);
                drawImageAt(icons[4 + level * 2], 15, 156, 6);
                drawImageAt(icons[4 + level * 2 + 1], 161, 156, 10);
                if (keyState[3] < 0) {
                    level = level == 0 ? 13 : level - 1;
                    while (icons[4 + level * 2] == null) {
                        level = level == 0 ? 13 : level - 1;
                    }
                    break;
                }
                if (keyState[4] < 0) {
                    level = level == 13 ? 0 : level + 1;
                    while (icons[4 + level * 2] == null) {
                        level = level == 13 ? 0 : level + 1;
                    }
                    break;
                }
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                // scores[24] to [27] count the unlocks. With none, the result leads back to the
                // main menu (and to mode select unless quickRace); otherwise to the unlock screen.
                if (scores[24] == 0 && scores[26] == 0 && scores[27] == 0 && scores[25] == 0) {
                    buttonSprite.frameCache = null;
                    buttonSprite.sheet = null;
                    clearImageSlots(54 + levelParams[0] * 2);
                    clearImageSlots(53 + variantBits);
                    clearImageSlots(111);
                    currentMode = 7;
                    pushMenuState();
                    lapCount = 0;
                    savedMusicIds[lapCount] = currentMode;
                    savedSelections[lapCount] = 0;
                    if (!quickRace) {
                        currentMode = 9;
                        pushMenuState();
                    }
                    break;
                }
                currentMode = 31;
                pushMenuState();
                lapCount = 0;
                savedMusicIds[lapCount] = currentMode;
                savedSelections[lapCount] = 0;
                break;
            case 25: {
                level = 0;
                lapCount = 0;
                savedMusicIds[lapCount] = currentMode;
                icons = new Image[5];
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(16711680);
                icons[0] = renderUtf8Image(messages[49], 0, 20);
                graphics.setColor(16777215);
                icons[2] = renderUtf8Image(messages[53], 0, 20);
                icons[4] = renderUtf8Image(messages[54], 0, 20);
                int rank = scores[22];
                graphics.setColor(16711680);
                try {
                    icons[1] = renderTextImage(new String(messages[50], "UTF-8") + " "
                            + new String(messages[73 + rank], "UTF-8"), 1, 20);
                    graphics.setColor(16777215);
                    icons[3] = renderTextImage(new String(scores[23] + " $"), 2, 20);
                } catch (Exception error) {
                    error.getMessage();
                }
                variantBits = randomRange(0, 1);
                loadImage(1, 1, 1);
                System.gc();
                loadImage(53 + variantBits, 0, 1);
                System.gc();
                drawSlotImages();
                System.gc();
                clearKeyStates2();
                currentMode = 26;
            }
            case 26:
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, -4, 17);
                buttonSprite.sheet = sprites[4];
                buttonSprite.setFrame(1 + variantBits);
                buttonSprite.draw(88, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 27);
                fillClippedRect(0, 156, 176, 48);
                drawDivider(0, 184);
                drawSidePortraits(-1, 84);
                graphics.setColor(2894892);
                fillClippedRect(0, 145, 176, 19);
                drawDivider(0, 28);
                drawDivider(0, 145);
                drawDivider(0, 165);
                drawImageAt(icons[0], 33, 9, 17);
                drawImageAt(icons[1], 108, 9, 17);
                drawImageAt(icons[2], 86, 175, 10);
                drawImageAt(icons[3], 90, 176, 6);
                drawSelectionIcons(levelParams[0], 88, 124);
                drawImageAt(icons[4], 88, 147, 17);
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                if (scores[24] == 0 && scores[26] == 0 && scores[27] == 0 && scores[25] == 0) {
                    buttonSprite.frameCache = null;
                    buttonSprite.sheet = null;
                    clearImageSlots(54 + levelParams[0] * 2);
                    clearImageSlots(53 + variantBits);
                    currentMode = 7;
                    pushMenuState();
                    lapCount = 0;
                    savedMusicIds[lapCount] = currentMode;
                    savedSelections[lapCount] = 0;
                    if (!quickRace) {
                        currentMode = 9;
                        pushMenuState();
                    }
                    break;
                }
                currentMode = 31;
                pushMenuState();
                lapCount = 0;
                savedMusicIds[lapCount] = currentMode;
                savedSelections[lapCount] = 0;
                break;
            case 31: {
                icons = new Image[7];
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(16777215);
                icons[0] = renderUtf8Image(messages[49], 0, 20);
                icons[1] = renderUtf8Image(messages[51], 0, 20);
                bannerSprite.sheet = sprites[2];
                bannerSprite.palette = 0;
                icons[2] = renderTextImage(new String(money + " $"), 2, 20);
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 2;
                graphics.setColor(16711680);
                for (int item = 0; item < 4; item++) {
                    int count;
                    if ((count = scores[24 + item]) != 0) {
                        String text = "\u83b7\u5f97" + count + " ";
                        try {
                            text = text + new String(messages[76 + item], "UTF-8");
                        } catch (Exception error) {
                            System.out.println("line 3067,STATE_UNLOCKED_ITEMS_INIT");
                        }
                        icons[3 + item] = renderTextImage(text, 0, 20);
                    }
                }
                playTrack(2, 1);
                clearKeyStates2();
                currentMode = 32;
            }
            case 32: {
                // unlocked items
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, -14, 17);
                buttonSprite.sheet = sprites[4];
                buttonSprite.setFrame(1 + variantBits);
                buttonSprite.draw(88, 66);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 17);
                fillClippedRect(0, 156, 176, 48);
                drawDivider(0, 184);
                drawSidePortraits(-1, 84);
                graphics.setColor(2894892);
                fillClippedRect(0, 115, 176, 68);
                drawDivider(0, 18);
                drawDivider(0, 113);
                drawDivider(0, 166);
                drawImageAt(icons[0], 88, 1, 17);
                if ((animFrame & 2) != 0) {
                    int row = 0;
                    // Lines are packed by row, so unlock counts of zero leave no gap.
                    for (int item = 0; item < 4; item++) {
                        if (icons[3 + item] != null) {
                            drawImageAt(icons[3 + item], 88, 121 + 18 * row + 1, 3);
                            row++;
                        }
                    }
                }
                drawImageAt(icons[1], 86, 175, 10);
                drawImageAt(icons[2], 90, 176, 6);
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                playTrack(3, 1);
                buttonSprite.frameCache = null;
                buttonSprite.sheet = null;
                clearImageSlots(54 + levelParams[0] * 2);
                clearImageSlots(53 + variantBits);
                clearImageSlots(111);
                currentMode = 7;
                pushMenuState();
                lapCount = 0;
                savedMusicIds[lapCount] = currentMode;
                savedSelections[lapCount] = 0;
                if (!quickRace) {
                    currentMode = 9;
                    pushMenuState();
                }
                break;
            }
            case 33:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                bannerSprite.sheet = sprites[0];
                bannerSprite.palette = 0;
                graphics.setColor(16777215);
                drawTextBytes(messages[0], 0, 88, 102, 17);
                drawProgressBar(88, 192, 0, 14);
                beginLoading(false);
                animStep = 0;
                currentMode = 34;
                break;
            case 34:
                // A redraw request during help loading restarts loading from the beginning.
                if (exitRequested) {
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 204);
                    resetLoader();
                    animStep = 0;
                    unloadLevel();
                    currentMode = 33;
                    break;
                }
                loadHelpStep(animStep++);
                drawProgressBar(88, 192, animStep, 14);
                // All 14 help steps are done; the first page is 0 with its demo sprite set up for
                // later pages.
                if (animStep == 14) {
                    clearKeyStates2();
                    currentMode = 36;
                    level = 0;
                    currentLap = 2;
                    leftArrow.sheet = sprites[13];
                    leftArrow.setFrame(32);
                    opponentSprite.hidden = true;
                }
                break;
            case 35:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                graphics.setColor(16777215);
                drawTextBytes(messages[0], 0, 88, 102, 17);
                unloadLevel();
                animStep = 0;
                currentMode = 3;
                break;
            case 36: {
                // help pages
                setClipRect(0, 0, 176, 204);
                // Text is drawn only on the frame after a page change (currentLap 1) or on a
                // redraw; the demo area is painted every frame.
                if (currentLap == 1 || exitRequested) {
                    drawImageAt(frameImages[1][0], 88, 5, 17);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 5);
                    fillClippedRect(0, 181, 176, 24);
                    drawDivider(0, 184);
                    graphics.setColor(16777215);
                    drawSidePortraits(83, -1);
                    // Pages 3 to 11 have a demo area from row 109 to 156, with the text above it.
                    // The other pages show the text lower down.
                    if (level > 2 && level < 12) {
                        drawDivider(0, 107);
                        drawDivider(0, 157);
                    }
                    bannerSprite.sheet = sprites[1];
                    bannerSprite.palette = 0;
                    graphics.setColor(16777215);
                    byte[] pageText = wrapText(messages[25 + level], 142);
                    if (level > 2 && level < 12) {
                        // Four black copies offset by 1 px and a white one on top give the text an
                        // outline.
                        graphics.setColor(0);
                        drawTextBytes(pageText, 1, 87, 68, 3);
                        drawTextBytes(pageText, 1, 88, 67, 3);
                        drawTextBytes(pageText, 1, 88, 69, 3);
                        drawTextBytes(pageText, 1, 89, 68, 3);
                        graphics.setColor(16777215);
                        drawTextBytes(pageText, 1, 88, 68, 3);
                    } else {
                        graphics.setColor(0);
                        drawTextBytes(pageText, 1, 87, 113, 3);
                        drawTextBytes(pageText, 1, 89, 113, 3);
                        drawTextBytes(pageText, 1, 88, 112, 3);
                        drawTextBytes(pageText, 1, 88, 114, 3);
                        graphics.setColor(16777215);
                        drawTextBytes(pageText, 1, 88, 113, 3);
                    }
                }
                graphics.setColor(16777215);
                drawSidePortraits(83, -1);
                setClipRect(0, 109, 176, 47);
                graphics.setColor(6579300);
                if (level > 2 && level < 12) {
                    fillClippedRect(0, 109, 176, 47);
                }
                if (level > 2 && level < 12) {
                    if (level != 7 && level != 8) {
                        if (!leftArrow.hidden) {
                            leftArrow.draw(88, 133);
                        }
                        if (!opponentSprite.hidden) {
                            opponentSprite.draw(88, 133);
                        }
                    } else {
                        if (!leftArrow.hidden) {
                            leftArrow.draw(106, 133);
                        }
                        if (!opponentSprite.hidden) {
                            opponentSprite.draw(106, 133);
                        }
                    }
                }
                if (currentLap == 1 || exitRequested) {
                    setClipRect(0, 0, 176, 204);
                    buttonSprite.sheet = sprites[3];
                    int arrowY = 70;
                    if (level <= 2 || level >= 12) {
                        arrowY += 30;
                    }
                    if (level != 0) {
                        buttonSprite.setFrame(0);
                        buttonSprite.draw(15, arrowY);
                    }
                    if (level != 12) {
                        buttonSprite.setFrame(1);
                        buttonSprite.draw(161, arrowY);
                    }
                }
                if (keyState[3] >= 0 && keyState[4] >= 0) {
                    if (keyState[9] < 0) {
                        currentMode = 35;
                        playTrack(3, 1);
                    }
                    break;
                }
                currentLap = 2;
                if (keyState[3] < 0) {
                    // Pages stop at 0 and 12 instead of wrapping.
                    level = level == 0 ? 0 : level - 1;
                } else {
                    level = level == 12 ? 12 : level + 1;
                }
                switch (level) {
                    case 3:
                        leftArrow.sheet = sprites[13];
                        leftArrow.setFrame(32);
                        opponentSprite.hidden = true;
                        break;
                    case 4:
                        leftArrow.sheet = sprites[13];
                        leftArrow.setFrame(33);
                        opponentSprite.sheet = sprites[12];
                        opponentSprite.setFrame(6);
                        break;
                    case 5:
                        leftArrow.sheet = sprites[13];
                        leftArrow.setFrame(34);
                        opponentSprite.sheet = sprites[11];
                        opponentSprite.setFrame(24);
                        break;
                    case 6:
                        leftArrow.sheet = sprites[13];
                        leftArrow.setFrame(35);
                        opponentSprite.sheet = sprites[11];
                        opponentSprite.setFrame(23);
                        break;
                    case 7:
                        leftArrow.sheet = sprites[22];
                        leftArrow.setFrame(5);
                        opponentSprite.hidden = true;
                        break;
                    case 8:
                        leftArrow.sheet = sprites[23];
                        leftArrow.setFrame(39);
                        opponentSprite.sheet = sprites[23];
                        opponentSprite.setFrame(40);
                        break;
                    case 9:
                        leftArrow.sheet = sprites[23];
                        leftArrow.setFrame(41);
                        opponentSprite.hidden = true;
                        break;
                    case 10:
                        leftArrow.sheet = sprites[23];
                        leftArrow.setFrame(42);
                        opponentSprite.sheet = sprites[23];
                        opponentSprite.setFrame(43);
                        break;
                    case 11:
                        leftArrow.sheet = sprites[11];
                        leftArrow.setFrame(25);
                        opponentSprite.hidden = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 37: {
                releaseTextData();
                System.gc();
                messages = readTextTable(1);
                int lineCount;
                // One slot per text line fits in the 130 px window, plus one for the line entering
                // at the bottom.
                icons = new Image[lineCount = 130 / cellMetrics[1][1] + 1];
                lineY = new int[lineCount];
                animStep = 0;
                bannerSprite.sheet = sprites[1];
                bannerSprite.palette = 0;
                graphics.setColor(0);
                String[] paragraphs = new String[99];
                for (int index = 0; index < 99; index++) {
                    try {
                        // Paragraph 1 gets the MIDlet-Version property of the application
                        // appended.
                        if (index == 1) {
                            paragraphs[index] = new String(messages[0 + index], "UTF-8") + " "
                                    + ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version");
                        } else if (messages[0 + index][0] != 10) {
                            paragraphs[index] = new String(wrapText(messages[0 + index], 166), "UTF-8");
                        } else {
                            paragraphs[index] = null;
                        }
                    } catch (Exception error) {
                        error.getMessage();
                    }
                }
                int totalLines = 0;
                // Each paragraph counts its newlines plus one line; a null paragraph counts one.
                for (int index = 0; index < paragraphs.length; index++) {
                    int lines = 1;
                    if (paragraphs[index] != null) {
                        for (int pos = 0; pos < paragraphs[index].length(); pos++) {
                            if (paragraphs[index].charAt(pos) == 10) {
                                lines++;
                            }
                        }
                    }
                    totalLines += lines;
                }
                infoLines = new String[totalLines];
                int lineIndex = 0;
                for (int index = 0; index < paragraphs.length; index++) {
                    if (paragraphs[index] == null) {
                        infoLines[lineIndex++] = null;
                    } else {
                        int start;
                        int end;
                        for (start = 0; (end = paragraphs[index].indexOf(10, start)) != -1; start = end + 1) {
                            infoLines[lineIndex++] = paragraphs[index].substring(start, end);
                        }
                        // The last piece is added only when not empty. A paragraph ending in a
                        // newline leaves a spare null, drawn as a blank line.
                        if (start < paragraphs[index].length()) {
                            int length = paragraphs[index].length();
                            infoLines[lineIndex++] = paragraphs[index].substring(start, length);
                        }
                    }
                }
                for (int index = 0; index < paragraphs.length; index++) {
                    paragraphs[index] = null;
                }
                System.gc();
                for (int slot = 0; slot < icons.length; slot++) {
                    if (slot == 0) {
                        // The first line starts at 174, the bottom of the 44 to 174 window, so the
                        // credits rise in from below.
                        lineY[slot] = 174;
                    } else if (icons[slot - 1] != null) {
                        lineY[slot] = lineY[slot - 1] + icons[slot - 1].getHeight() + 1;
                    } else {
                        lineY[slot] = lineY[slot - 1] + cellMetrics[1][1] + 1;
                    }
                    if (infoLines[animStep] != null) {
                        icons[slot] = renderTextImage(infoLines[animStep], 1, 17);
                    } else {
                        icons[slot] = null;
                    }
                    animStep++;
                }
                clearKeyStates2();
                currentMode = 38;
            }
            case 38:
                // scrolling credits
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 5, 17);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 181, 176, 24);
                drawDivider(0, 184);
                drawSidePortraits(100, -1);
                bannerSprite.sheet = sprites[1];
                bannerSprite.palette = 0;
                graphics.setColor(0);
                setClipRect(0, 44, 176, 130);
                for (int slot = 0; slot < icons.length; slot++) {
                    if (icons[slot] != null) {
                        drawImageAt(icons[slot], 88, lineY[slot], 17);
                    }
                    lineY[slot]--;
                    int bottom;
                    if (icons[slot] != null) {
                        bottom = lineY[slot] + icons[slot].getHeight() + 1;
                    } else {
                        bottom = lineY[slot] + cellMetrics[1][1] + 1;
                    }
                    // Slots are refilled in order, so the slot before this one holds the lowest
                    // line, and the reused slot goes just below it.
                    if (bottom < 44) {
                        // line scrolled out: reuse its slot below the last line
                        int previous = slot == 0 ? icons.length - 1 : slot - 1;
                        if (icons[previous] != null) {
                            lineY[slot] = lineY[previous] + icons[previous].getHeight() + 1;
                        } else {
                            lineY[slot] = lineY[previous] + cellMetrics[1][1] + 1;
                        }
                        if (infoLines[animStep] != null) {
                            icons[slot] = renderTextImage(infoLines[animStep], 1, 17);
                        } else {
                            icons[slot] = null;
                        }
                        // The credits start again from the first line after the last one.
                        animStep = animStep == infoLines.length - 1 ? 0 : animStep + 1;
                    }
                }
                if (keyState[9] < 0) {
                    // The main text table is reloaded before returning to the menu.
                    releaseTextData();
                    messages = readTextTable(0);
                    lineY = null;
                    popMenuState();
                    playTrack(3, 1);
                }
                break;
            case 39: {
                // quit confirmation
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 5, 17);
                drawDivider(0, 184);
                drawSidePortraits(83, 87);
                drawTextBytes(messages[92], 0, 88, 51, 17);
                drawRowHighlight(37, 92, 18, true);
                for (int row = 0; row < 2; row++) {
                    if (row == level) {
                        bannerSprite.sheet = sprites[0];
                        bannerSprite.palette = 2;
                        graphics.setColor(16711680);
                    } else {
                        bannerSprite.sheet = sprites[0];
                        bannerSprite.palette = 0;
                        graphics.setColor(16777215);
                    }
                    drawTextBytes(messages[85 + row], 0, 78, 92 + 18 * row, 6);
                }
                int selection;
                if ((selection = handleNavigation(2, 3)) > 0) {
                    if (level == 1) {
                        currentMode = -3;
                        break;
                    }
                    popMenuState();
                    break;
                }
                if (selection < 0) {
                    popMenuState();
                }
                break;
            }
            case 40:
                quickRace = true;
                levelParams[2] = 0;
                levelParams[0] = randomRange(0, unlockedCars);
                levelParams[1] = randomRange(0, unlockedDrivers);
                unpackSelection();
                currentMode = 41;
            case 41:
                // A redraw request repaints the loading screen from buffer and dataBuffer, the
                // texts kept on the first pass.
                if (exitRequested) {
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 204);
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 39);
                    fillClippedRect(0, 167, 176, 37);
                    try {
                        Image image = Image.createImage("/baby.png");
                        for (int row = 0; row < 124; row++) {
                            int y = row + 40;
                            // The gradient goes from 204940 to black over 124 rows. Example: row
                            // 62 blends at 62 * 255 / 124 = 127.
                            int color = blendColors(204940, 0, row * 255 / 124);
                            graphics.setColor(color);
                            graphics.drawLine(0, y, 176, y);
                        }
                        graphics.drawImage(image, 88, 40, 0);
                        Image line = Image.createImage("/line.png");
                        graphics.drawImage(line, 0, 38, 0);
                        graphics.drawImage(line, 0, 165, 0);
                        graphics.setColor(16777215);
                        drawTextBytes(buffer, 1, 88, 147, 17);
                        drawTextBytes(dataBuffer, 1, 57, 87, 3);
                    } catch (Exception error) {
                        error.getMessage();
                    }
                    exitRequested = false;
                } else {
                    int variant = randomRange(0, 1);
                    loadImage(53 + variant, 0, 1);
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 39);
                    fillClippedRect(0, 167, 176, 37);
                    for (int row = 0; row < 124; row++) {
                        int y = row + 40;
                        int color = blendColors(204940, 0, row * 255 / 124);
                        graphics.setColor(color);
                        graphics.drawLine(0, y, 176, y);
                    }
                    drawDivider(0, 38);
                    drawDivider(0, 165);
                    buttonSprite.sheet = sprites[4];
                    buttonSprite.setFrame(0 + variant);
                    buttonSprite.draw(176, 102);
                    graphics.setColor(11184810);
                    // The picked texts are kept so a later redraw shows the same ones.
                    buffer = messages[46 + variant + 2];
                    drawTextBytes(messages[46 + variant + 2], 1, 88, 146, 17);
                    int textIndex = variant;
                    // Race type 0 picks one of the general hints at random; types 1 to 3 each have
                    // a fixed one.
                    if (levelParams[2] == 0) {
                        textIndex = 39 + randomRange(0, 4);
                    } else if (levelParams[2] == 1) {
                        textIndex = 43;
                    } else if (levelParams[2] == 2) {
                        textIndex = 44;
                    } else if (levelParams[2] == 3) {
                        textIndex = 45;
                    }
                    byte[] hint;
                    dataBuffer = hint = wrapText(messages[textIndex], 104);
                    graphics.setColor(16777215);
                    drawTextBytes(hint, 1, 57, 81, 3);
                }
                drawProgressBar(88, 135, 0, 24);
                playTrack(0, 1);
                beginLoading(true);
                animStep = 0;
                currentMode = 42;
                break;
            case 42:
                if (exitRequested) {
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 204);
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 39);
                    fillClippedRect(0, 167, 176, 37);
                    try {
                        Image image = Image.createImage("/baby.png");
                        for (int row = 0; row < 124; row++) {
                            int y = row + 40;
                            int color = blendColors(204940, 0, row * 255 / 124);
                            graphics.setColor(color);
                            graphics.drawLine(0, y, 176, y);
                        }
                        graphics.drawImage(image, 88, 40, 0);
                        Image line = Image.createImage("/line.png");
                        graphics.drawImage(line, 0, 38, 0);
                        graphics.drawImage(line, 0, 165, 0);
                        graphics.setColor(16777215);
                        drawTextBytes(buffer, 1, 88, 147, 17);
                        drawTextBytes(dataBuffer, 1, 57, 87, 3);
                    } catch (Exception error) {
                        error.getMessage();
                    }
                    exitRequested = false;
                } else if (!runLoadStepBool(animStep++)) {
                    currentMode = 45;
                    bannerSprite.sheet = sprites[0];
                    bannerSprite.palette = 0;
                    for (int index = 0; index < scores.length; index++) {
                        scores[index] = 0;
                    }
                    clearKeyStates2();
                }
                drawProgressBar(88, 135, animStep, 24);
                break;
            case 43:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                graphics.setColor(11184895);
                drawTextBytes(messages[0], 0, 88, 102, 17);
                releaseAll();
                drawProgressBar(88, 192, 0, 19);
                animStep = 0;
                // State 2 runs the 19 menu loading steps, then picks the result screen or the
                // menu.
                currentMode = 2;
                break;
            case 44:
            case 45:
            case 46:
            case 47: {
                // race: 44 running, 45 countdown, 46 pause menu, 47 quit confirmation
                buffer = null;
                dataBuffer = null;
                int menuOpen = currentMode != 46 && currentMode != 47 ? 0 : 1;
                int raceType = levelParams[2];
                // The race is over only when it has finished (stage past countdownSpeed, or
                // canAdvance for race type 3) and the player has come to a stop.
                if (menuOpen == 0 && (raceType == 3 && canAdvance() || raceType != 3 && stage > countdownSpeed)
                        && player.speed == 0) {
                    // Payout waits for both result jingles to end and for 5000 ms of idle time.
                    // idleTime only grows while the finish condition holds.
                    if (!isTrackPlaying(4) && !isTrackPlaying(5) && idleTime > 5000L) {
                        // race over: pay out the prize
                        if (raceType == 1) {
                            if (nextRank + 1 == 1) {
                                isNewGame = true;
                                roadTicks = rewardLevels[levelParams[3]];
                                money += roadTicks;
                                // scores[23] holds the total paid, scores[20] the prize part and
                                // scores[22] the rank; the result screens read exactly these
                                // slots.
                                scores[23] = roadTicks;
                            } else {
                                isNewGame = false;
                            }
                        } else if (raceType == 2) {
                            // Race type 2 pays by carLane thresholds: 10 or more gives 10000 and
                            // rank 0, 8 or more gives 5000 and rank 1, 6 or more gives 2500 and
                            // rank 2. Below 6 nothing is paid and no result screen follows.
                            if (carLane >= 10) {
                                roadTicks += 10000;
                                money += roadTicks;
                                isNewGame = true;
                                scores[20] = 10000;
                                scores[23] = roadTicks;
                                scores[22] = 0;
                            } else if (carLane >= 8) {
                                roadTicks += 5000;
                                money += roadTicks;
                                isNewGame = true;
                                scores[20] = 5000;
                                scores[23] = roadTicks;
                                scores[22] = 1;
                            } else if (carLane >= 6) {
                                roadTicks += 2500;
                                money += roadTicks;
                                isNewGame = true;
                                scores[20] = 2500;
                                scores[23] = roadTicks;
                                scores[22] = 2;
                            } else {
                                isNewGame = false;
                            }
                        } else if (raceType == 0) {
                            // Race type 0 pays bonusTable[nextRank] for the top three on top of
                            // roadTicks. Example: second place with roadTicks 3200 adds 3200 +
                            // 2500 = 5700 to money.
                            if (nextRank + 1 <= 3) {
                                roadTicks += bonusTable[nextRank];
                                money += roadTicks;
                                scores[22] = nextRank;
                                scores[23] = roadTicks;
                                scores[20] = bonusTable[nextRank];
                                isNewGame = true;
                            } else {
                                isNewGame = false;
                            }
                        } else if (raceType == 3) {
                            // Race type 3 is won when Car.tuneLevels[0][4] has dropped to zero or
                            // below, worth a flat 5000 on top of roadTicks.
                            if (Car.tuneLevels[0][4] <= 0) {
                                roadTicks += 5000;
                                money += roadTicks;
                                scores[22] = 0;
                                scores[23] = roadTicks;
                                scores[20] = 5000;
                                isNewGame = true;
                            } else {
                                isNewGame = false;
                            }
                        } else {
                            isNewGame = false;
                        }
                        // Mode 43 reloads the menus. isNewGame decides there whether a result
                        // screen is shown or the menu opens directly.
                        currentMode = 43;
                        break;
                    }
                    idleTime += (long) frameDelta;
                }
                // Handling for the paused (off-road) state. It also runs on a redraw frame while a
                // menu is open, so the overlay is drawn again.
                if ((menuOpen == 0 || exitRequested) && paused) {
                    // The warning track starts only once other tracks are silent and only within
                    // the first 2000 ms of the pause.
                    if (warningShown && !anyTrackPlaying() && timeLimit <= 2000) {
                        playTrack(18, 1);
                    }
                    if (endState != 2) {
                        tickBonus();
                        applyOffset(0, -36);
                    }
                    timeLimit += frameDelta;
                    // The pause lasts at least 3500 ms. It ends when track 18 has finished, or at
                    // the latest after 5000 ms.
                    if (timeLimit >= 3500 && (!isTrackPlaying(18) || timeLimit >= 5000)) {
                        stopMusic();
                        applyOffset(0, 0);
                        graphics.setColor(0);
                        setClipRect(0, 0, 176, 204);
                        fillClippedRect(0, 0, 176, 204);
                        keyState[7] = 0;
                        // The player is put back at its current segment and offset with distance
                        // cleared, and the chase, background and bonus actors are switched off.
                        player.moveTo(player.segment, player.offset);
                        distance = 0;
                        chaseCar.active = false;
                        bgScene.active = false;
                        bonusCar.active = false;
                        paused = false;
                        // Half of roadTicks is lost, and that half is logged as the penalty in
                        // scores[21]. Example: 8000 becomes 4000, and 4000 is added to scores[21].
                        roadTicks /= 2;
                        scores[21] += roadTicks;
                        // Forces a full redraw on the frame that follows the pause.
                        exitRequested = true;
                        for (int index = 0; index < 2; index++) {
                            // Only effect actors of kinds other than 3 and 4 that are within 10000
                            // of the player are pulled back to the player's position. This stops
                            // them being left behind by the reset.
                            if (effectScenes[index].active && effectScenes[index].life() > 0
                                    && effectScenes[index].kind != 4 && effectScenes[index].kind != 3
                                    && Math.abs(Car.gapBetween(player, effectScenes[index])) < 10000) {
                                effectScenes[index].snapTo(player.segment, player.offset, 10000);
                                effectScenes[index].cooldown = 0;
                                if (effectScenes[index].kind == 2) {
                                    effectScenes[index].kind = 0;
                                }
                            }
                        }
                        if (raceType == 1 && stage < 2) {
                            bonusPoints += 30;
                            triggerEvent(26);
                        }
                    } else {
                        // While paused the frame time is zeroed, so everything below that uses
                        // frameDelta or step stands still.
                        frameDelta = 0;
                    }
                }
                int step = frameDelta;
                // phaseTimer drives slow motion and counts down only while no menu is open.
                if (phaseTimer > 0 && menuOpen == 0) {
                    phaseTimer -= step;
                    if (phaseTimer <= 0) {
                        // When slow motion ends, a full redraw is requested. If animOffset is
                        // positive the bonus bars gain 30 each, capped at 119.
                        exitRequested = true;
                        mirrored = false;
                        if (animOffset > 0) {
                            bonusCurrent += 30;
                            bonusMax += 30;
                            bonusTarget += 30;
                            if (bonusCurrent > 119) {
                                bonusCurrent = 119;
                            }
                            if (bonusMax > 119) {
                                bonusMax = 119;
                            }
                            if (bonusTarget > 119) {
                                bonusTarget = 119;
                            }
                            graphics.setColor(accentColor);
                            fillClippedRect(1, 193, 12, 10);
                            buttonSprite.setFrame(5 + level2);
                            buttonSprite.draw(88, 102);
                            // The alert frame is shown only when ammo actually rises to level2.
                            if (ammo < level2) {
                                alertSprite.setFrame(3);
                            }
                            ammo = level2;
                        }
                    } else {
                        // slow motion: scale the frame time down
                        int scale = 8192;
                        if (phaseTimer >= 1300) {
                            // Slow motion. Scale is a 10-bit divisor, so step becomes step * 1024
                            // / scale. At phaseTimer 1800 the scale is 2048 and time runs at half
                            // speed. It climbs to 8192 (one eighth speed) by 1300 and holds there
                            // down to 500. From 500 it eases back to 2048 at 0. Example:
                            // phaseTimer 1550 gives 2048 + (250 << 10) / 500 * 6 = 2048 + 512 * 6
                            // = 5120.
                            scale = 2048 + (1800 - phaseTimer << 10) / 500 * 6;
                        }
                        if (phaseTimer <= 500) {
                            scale = 2048 + (phaseTimer << 10) / 500 * 6;
                        }
                        // The 1024 floor keeps the divisor positive if phaseTimer starts above
                        // 1800, and at worst leaves step at full speed.
                        if (scale < 1024) {
                            scale = 1024;
                        }
                        // Only step is scaled; frameDelta stays real time, so the HUD timers and
                        // the camera transition below keep normal speed during slow motion.
                        step = (step << 10) / scale;
                        mirrored = true;
                    }
                }
                if (menuOpen == 0 && !paused && comboTimer2 > 0) {
                    comboTimer2 -= step;
                }
                if (menuOpen == 0 && !paused && crashTimer2 > 0) {
                    crashTimer2 -= step;
                }
                Graphics screenGraphics = graphics;
                int savedZoom = cameraZoom;
                if (menuOpen != 0) {
                    frameDelta = 0;
                    step = 0;
                } else {
                    // During the countdown the race clock and the simulation stand still. Step is
                    // restored to frameDelta further down so the countdown itself (fuel) keeps
                    // counting real time.
                    if (currentMode == 45) {
                        step = 0;
                    }
                    raceClock += step;
                    if (distanceTimer > -3000) {
                        distanceTimer -= step;
                        if (distanceTimer < 0 && comboType != 18) {
                            comboType = 18;
                        }
                    }
                    if (comboTimer > 0) {
                        comboTimer -= step;
                    }
                    // A zero step still calls advanceState once, so paused or countdown frames
                    // still refresh state that depends on it.
                    if (step == 0) {
                        advanceState(0);
                    } else {
                        // The simulation runs in slices of at most 80 ms, so a long frame cannot
                        // move cars far enough to skip collisions. Example: a 190 ms step runs as
                        // 80, 80 and 30.
                        for (; step > 80; step -= 80) {
                            advanceState(80);
                        }
                        if (step != 0) {
                            advanceState(step);
                        }
                    }
                    if (!paused) {
                        advanceTrack();
                        for (int index = 0; index < crashCars.length; index++) {
                            crashCars[index].update();
                        }
                    }
                    // This frame is drawn into the offscreen fontImage instead of the screen. The
                    // translate maps the image onto a window centred on x 88 whose bottom edge
                    // sits 30 px above row 180.
                    if (hasShield) {
                        // render this frame into the snapshot image
                        graphics.setColor(16777215);
                        fillClippedRect(0, 36, 176, 144);
                        graphics = fontImage.getGraphics();
                        graphics.translate(-(88 - fontImage.getWidth() / 2), -(180 - fontImage.getHeight() - 30));
                        // Zoom 46080 is 180 in 8.8 fixed point; baseSpeed keeps the integer part
                        // in step with it.
                        cameraZoom = 46080;
                        baseSpeed = cameraZoom >> 8;
                    }
                    // The snapshot taken last frame is turned grey before it is shown in the combo
                    // panel.
                    if (restoreSnapshot) {
                        grayscaleImage(fontImage);
                        restoreSnapshot = false;
                    }
                    // Restores real frame time for the countdown counter after the simulation was
                    // frozen above.
                    if (currentMode == 45) {
                        step = frameDelta;
                    }
                    buildRoadSpans();
                    projectSprites();
                    updateTimers(frameDelta);
                }
                if (menuOpen == 0 || exitRequested) {
                    resetClip();
                    intersectClip(0, clipLeft, 176, clipBottom - clipLeft);
                    graphics.setColor(colorB);
                    int skyBottom;
                    // The sky ends at cloudY + bannerHeight, clamped to no lower than bottomRow
                    // and no higher than row 36, the top of the race view.
                    if ((skyBottom = cloudY + bannerHeight) > bottomRow) {
                        skyBottom = bottomRow;
                    }
                    if (skyBottom < 36) {
                        skyBottom = 36;
                    }
                    int belowSky;
                    if ((belowSky = 180 - skyBottom) > 0) {
                        // fade bands between sky and ground colour
                        for (int band = 0; band < 4; band++) {
                            graphics.setColor(blendColors(colorB, colorC, (band + 1) * 256 / 4));
                            fillClippedRect(0, skyBottom, 176, 3 << band);
                            skyBottom += 3 << band;
                        }
                    }
                    fillClippedRect(0, skyBottom, 176, 180 - skyBottom);
                    graphics.setColor(colorA);
                    resetClip();
                    intersectClip(0, 36, 176, 144);
                    if (cloudY > clipLeft) {
                        fillClippedRect(0, clipLeft, 176, cloudY - clipLeft + 5);
                    }
                    drawRoad();
                    resetClip();
                    int gapLeftEnd = 176;
                    int gapRightStart = 0;
                    int visibleBottom = bottomRow;
                    int fullBottom = bottomRow;
                    if (bottomRow > cloudY + bannerHeight) {
                        fullBottom = visibleBottom = cloudY + bannerHeight;
                    }
                    int left = 0;
                    int right = 176;
                    int top = cloudY;
                    background.getWidth();
                    background.getHeight();
                    background.getWidth();
                    // draw the background only where the road slices leave it visible
                    for (int slice = 0; slice < sliceCount; slice++) {
                        if ((cellMode[slice] & 3) != 0) {
                            if ((cellMode[slice] & 3) == 2) {
                                if (angles[slice] < right) {
                                    right = angles[slice];
                                }
                                if (boxLeft[slice] > left) {
                                    left = boxLeft[slice];
                                }
                                if (boxBottom[slice] > top) {
                                    top = boxBottom[slice];
                                }
                            } else if ((cellMode[slice] & 3) == 1) {
                                int sliceLeft = boxLeft[slice];
                                int sliceRight = angles[slice];
                                int sliceTop = boxTop[slice];
                                int sliceBottom = boxBottom[slice];
                                int spreadX = (sliceRight - sliceLeft) * perspectiveA / 1000;
                                int spreadY = (sliceTop - sliceBottom) * checkpointCount / heightDen;
                                int outerLeft = sliceLeft - spreadX;
                                int outerRight = sliceRight + spreadX;
                                int outerTop = sliceTop - spreadY;
                                if (outerRight > 0) {
                                    gapRightStart = outerRight;
                                }
                                if (outerLeft < 176) {
                                    gapLeftEnd = outerLeft;
                                }
                                if (outerTop < visibleBottom) {
                                    visibleBottom = outerTop;
                                }
                                if (left < gapLeftEnd) {
                                    drawTiledImage(background, fadeTimer, top - cloudY, left, top, gapLeftEnd - left,
                                            fullBottom - top);
                                }
                                if (right > gapRightStart) {
                                    drawTiledImage(background, fadeTimer, top - cloudY, gapRightStart, top,
                                            right - gapRightStart, fullBottom - top);
                                }
                                if (top < visibleBottom) {
                                    drawTiledImage(background, fadeTimer, top - cloudY, left, top, right - left,
                                            visibleBottom - top);
                                }
                                if (angles[slice] < right) {
                                    right = angles[slice];
                                }
                                if (boxLeft[slice] > left) {
                                    left = boxLeft[slice];
                                }
                                if (boxBottom[slice] > top) {
                                    top = boxBottom[slice];
                                }
                                gapLeftEnd = 176;
                                gapRightStart = 0;
                                visibleBottom = bottomRow;
                                if (bottomRow > cloudY + bannerHeight) {
                                    visibleBottom = cloudY + bannerHeight;
                                }
                            }
                        }
                    }
                    // Whatever window is still open after the last slice is filled with the
                    // background here.
                    if (top < visibleBottom) {
                        drawTiledImage(background, fadeTimer, top - cloudY, left, top, right - left, visibleBottom - top);
                    }
                    // collect the visible actors per road slice
                    if (!paused) {
                        for (int index = 0; index < crashCars.length; index++) {
                            if (crashCars[index].active) {
                                int row;
                                // A segment behind firstSegment wraps around the track length.
                                // Actors outside the drawn slices, or in a slice whose list is
                                // already full, are skipped.
                                if ((row = crashCars[index].segment - firstSegment) < 0) {
                                    row = crashCars[index].segment + trackLength - firstSegment;
                                }
                                short count;
                                if (row >= 0 && row < sliceCount && (count = actorHits[row]) < actorParams[row].length) {
                                    // The entry packs the sprite index into the low 12 bits and
                                    // the actor's array index above them. The sprite index must
                                    // stay below 4096, and the array index must stay small enough
                                    // to fit a short.
                                    actorParams[row][count] = (short) (crashCars[index].spriteIndex + (index << 12));
                                    actorPaths[row][count] = crashCars[index].offset;
                                    actorHits[row]++;
                                }
                            }
                        }
                    }
                    // The bonus, chase and background actors are drawn only until the race is
                    // finished.
                    if (stage <= countdownSpeed && bonusCar.active) {
                        int row;
                        if ((row = bonusCar.segment - firstSegment) < 0) {
                            row = bonusCar.segment + trackLength - firstSegment;
                        }
                        short count;
                        if (row >= 0 && row < sliceCount && (count = actorHits[row]) < actorParams[row].length) {
                            actorParams[row][count] = (short) bonusCar.spriteIndex;
                            actorPaths[row][count] = bonusCar.offset;
                            actorHits[row]++;
                        }
                    }
                    for (int index = 0; index < enemies.length; index++) {
                        if (enemies[index].active) {
                            int row;
                            if ((row = enemies[index].segment - firstSegment) < 0) {
                                row = enemies[index].segment + trackLength - firstSegment;
                            }
                            short count;
                            if (row >= 0 && row < sliceCount && (count = actorHits[row]) < actorParams[row].length) {
                                actorParams[row][count] = (short) (enemies[index].spriteIndex + (index << 12));
                                actorPaths[row][count] = enemies[index].offset;
                                actorHits[row]++;
                            }
                        }
                    }
                    for (int index = 0; index < effectScenes.length; index++) {
                        if (effectScenes[index].active) {
                            int row;
                            if ((row = effectScenes[index].segment - firstSegment) < 0) {
                                row = effectScenes[index].segment + trackLength - firstSegment;
                            }
                            short count;
                            if (row >= 0 && row < sliceCount && (count = actorHits[row]) < actorParams[row].length) {
                                actorParams[row][count] = (short) (effectScenes[index].spriteIndex + (index << 12));
                                actorPaths[row][count] = effectScenes[index].offset;
                                actorHits[row]++;
                            }
                        }
                    }
                    if (stage <= countdownSpeed && chaseCar.active) {
                        int row;
                        if ((row = chaseCar.segment - firstSegment) < 0) {
                            row = chaseCar.segment + trackLength - firstSegment;
                        }
                        short count;
                        if (row >= 0 && row < sliceCount && (count = actorHits[row]) < actorParams[row].length) {
                            actorParams[row][count] = (short) chaseCar.spriteIndex;
                            actorPaths[row][count] = chaseCar.offset;
                            actorHits[row]++;
                        }
                    }
                    if (stage <= countdownSpeed && bgScene.active) {
                        int row;
                        if ((row = bgScene.segment - firstSegment) < 0) {
                            row = bgScene.segment + trackLength - firstSegment;
                        }
                        short count;
                        if (row >= 0 && row < sliceCount && (count = actorHits[row]) < actorParams[row].length) {
                            actorParams[row][count] = (short) bgScene.spriteIndex;
                            // The background actor always sorts with offset 0.
                            actorPaths[row][count] = 0;
                            actorHits[row]++;
                        }
                    }
                    int playerRow;
                    if ((playerRow = player.segment - firstSegment) < 0) {
                        playerRow = player.segment + trackLength - firstSegment;
                    }
                    short playerCount;
                    if (playerRow >= 0 && playerRow < sliceCount
                            && (playerCount = actorHits[playerRow]) < actorParams[playerRow].length) {
                        // Entry 0 stands for the player. It is added last, so the player can land
                        // after other actors with the same offset.
                        actorParams[playerRow][playerCount] = 0;
                        actorPaths[playerRow][playerCount] = player.offset;
                        actorHits[playerRow] = (short) (playerCount + 1);
                    }
                    // sort each slice so farther actors are drawn first
                    for (int row = 0; row < sliceCount; row++) {
                        // The exchange sort orders entries by descending offset, and the swaps
                        // leave no set order among equal offsets.
                        if (actorHits[row] > 1) {
                            for (int first = 0; first < actorHits[row] - 1; first++) {
                                for (int second = first + 1; second < actorHits[row]; second++) {
                                    if (actorPaths[row][first] < actorPaths[row][second]) {
                                        short sprite = actorParams[row][first];
                                        actorParams[row][first] = actorParams[row][second];
                                        actorParams[row][second] = (short) sprite;
                                        int path = actorPaths[row][first];
                                        actorPaths[row][first] = actorPaths[row][second];
                                        actorPaths[row][second] = path;
                                    }
                                }
                            }
                        }
                    }
                    drawSprites();
                    // Speed lines are drawn only above player.limits[1].
                    if (!paused && player.speed > player.limits[1]) {
                        // speed lines
                        resetClip();
                        intersectClip(1, 37, 174, 142);
                        for (int line = 0; line < 12; line++) {
                            // dx and dy are 8.8 fixed-point direction values, so >> 8 turns a
                            // radius into pixels. Each line runs from radius 20 out to radius (60
                            // - fadeStep + jitter) / 10.
                            int dx = -sinLookup(rivalPositions[line][0]);
                            int dy = fixedCos(rivalPositions[line][0]);
                            int length = (60 - fadeStep + rivalPositions[line][1]) / 10;
                            // Angles from 78 to 177 use the lane colour; all other angles use the
                            // other colour.
                            if (rivalPositions[line][0] >= 78 && rivalPositions[line][0] <= 177) {
                                graphics.setColor(colorLane);
                            } else {
                                graphics.setColor(colorOther);
                            }
                            graphics.drawLine(88 + (dx * 20 >> 8), 112 + fadeStep + (dy * 20 >> 8),
                                    88 + rivalOffset + (dx * length >> 8), 112 + fadeStep + (dy * length >> 8));
                        }
                        drawHud2();
                    }
                    // Ends the offscreen render. graphics, zoom and baseSpeed must be restored
                    // here, before the combo panel and HUD, or those would draw into the snapshot.
                    if (hasShield) {
                        // The grey conversion is deferred to the next frame, after the snapshot
                        // has been drawn in full.
                        restoreSnapshot = true;
                        graphics.translate(88 - fontImage.getWidth() / 2, 180 - fontImage.getHeight() - 30);
                        graphics.setColor(16777215);
                        drawDigits(scaleToScreen(player.speed), 0, 0, 0, 20, 4);
                        graphics = screenGraphics;
                        cameraZoom = savedZoom;
                        baseSpeed = cameraZoom >> 8;
                    }
                    if (comboTimer2 > 0 && !hasShield && !paused) {
                        resetClip();
                        int slideIn = 0;
                        int slideOut = 0;
                        // comboTimer2 counts down. Above 3000 the panel drops in from above, and
                        // below 1000 it slides out to the right. Example: 3500 draws it 50 px
                        // higher, and 400 draws it 60 px to the right.
                        if (comboTimer2 < 1000) {
                            slideIn = (1000 - comboTimer2) / 10;
                        } else if (comboTimer2 > 3000) {
                            slideOut = (comboTimer2 - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillClippedRect(98 + slideIn, 38 - slideOut, fontImage.getWidth() + 4, fontImage.getHeight() + 4);
                        drawImageAt(fontImage, 100 + slideIn, 40 - slideOut, 20);
                        fillClippedRect(98 + slideIn, 38 - slideOut + fontImage.getHeight() + 4, 74, 12);
                        drawDigits(bonusAmount, 0, 98 + (4 + fontImage.getWidth() >> 1) + slideIn,
                                38 + fontImage.getHeight() + 2 + 12 - slideOut, 33, 2);
                    }
                    // Every capture lasts a single frame; setting hasShield again is needed to
                    // take another.
                    hasShield = false;
                    // Camera easing runs outside the countdown, once the briefing has been
                    // acknowledged or on a normal frame. Otherwise the title and briefing or
                    // countdown are drawn.
                    if (currentMode != 45 && (nightMode || !exitRequested)) {
                        // camera transition after a gear change
                        if (animOffset >= 0) {
                            // Zero moves straight to -1, which turns the transition off without
                            // touching the camera.
                            if (animOffset == 0) {
                                animOffset--;
                            } else if (animOffset > 3500) {
                                int span;
                                // Each frame covers frameDelta / span of the remaining distance,
                                // so the move ends exactly as the span runs out. The floor of
                                // frameDelta stops overshoot and division by zero. Example: zoom
                                // 76800, target 60000, span 500 and frame 50 gives a drop of 1680.
                                if ((span = animOffset - 3500) < frameDelta) {
                                    span = frameDelta;
                                }
                                cameraZoom -= frameDelta * (cameraZoom - zoomPresets[player.previousGear - 1 + 1]) / span;
                                cameraY -= frameDelta * (cameraY - cameraYPresets[player.previousGear - 1 + 1]) / span;
                                fadeDirection -= frameDelta * (fadeDirection - fadePresets[player.previousGear - 1 + 1])
                                        / span;
                            } else if (animOffset < 1500) {
                                int span;
                                if ((span = animOffset) < frameDelta) {
                                    span = frameDelta;
                                }
                                cameraZoom += frameDelta * (zoomPresets[0] - cameraZoom) / span;
                                cameraY += frameDelta * (cameraYPresets[0] - cameraY) / span;
                                fadeDirection += frameDelta * (fadePresets[0] - fadeDirection) / span;
                            } else {
                                cameraZoom = zoomPresets[player.previousGear - 1 + 1];
                                cameraY = cameraYPresets[player.previousGear - 1 + 1];
                                fadeDirection = fadePresets[player.previousGear - 1 + 1];
                            }
                            animOffset -= frameDelta;
                            // When the transition ends the defaults return. 76800 is 300 << 8,
                            // matching baseSpeed 300.
                            if (animOffset < 0) {
                                baseSpeed = 300;
                                cameraZoom = 76800;
                                cameraX = 128;
                                fadeStep = 0;
                                player.previousGear = 0;
                            } else {
                                // The camera values are 8.8 fixed point, and the integer parts
                                // feed the renderer.
                                baseSpeed = cameraZoom >> 8;
                                cameraX = cameraY >> 8;
                                fadeStep = fadeDirection >> 8;
                            }
                        }
                    } else {
                        // Quick races use title index 4; all others use their race type.
                        int titleIndex;
                        if (quickRace) {
                            titleIndex = 4;
                        } else {
                            titleIndex = raceType - 0;
                        }
                        resetClip();
                        try {
                            String title = new String(messages[56 + titleIndex], "UTF-8");
                            graphics.setColor(255);
                            drawText(" -- " + title + " -- ", 0, 87, 47, 3);
                            drawText(" -- " + title + " -- ", 0, 88, 46, 3);
                            drawText(" -- " + title + " -- ", 0, 89, 47, 3);
                            drawText(" -- " + title + " -- ", 0, 88, 48, 3);
                            graphics.setColor(16777215);
                            drawText(" -- " + title + " -- ", 0, 88, 47, 3);
                        } catch (Exception error) {
                            error.getMessage();
                        }
                        if (!nightMode) {
                            // race briefing, waiting for a key
                            animOffset = -1;
                            int tipCount = 0;
                            int tipStart = 0;
                            if (raceType == 0) {
                                tipCount = 3;
                                tipStart = 80;
                            }
                            if (raceType == 2) {
                                tipCount = 5;
                                tipStart = 69;
                            } else if (raceType == 1) {
                                tipCount = 3;
                                tipStart = 77;
                            } else if (raceType == 3) {
                                tipCount = 3;
                                tipStart = 74;
                            }
                            resetClip();
                            int tipY = 70;
                            for (int tip = 0; tip < tipCount; tip++) {
                                try {
                                    String text;
                                    // Each newline in a tip pushes it 20 px lower. Comparing the
                                    // first and last newline positions detects a second line
                                    // break.
                                    if ((text = "- " + new String(messages[tipStart + tip], "UTF-8")).indexOf(10) != -1) {
                                        tipY += 20;
                                    }
                                    if (text.lastIndexOf(10) != text.indexOf(10)) {
                                        tipY += 20;
                                    }
                                    graphics.setColor(255);
                                    drawText(text, 0, 19, tipY + 10 - 5, 36);
                                    drawText(text, 0, 20, tipY - 1 + 10 - 5, 36);
                                    drawText(text, 0, 21, tipY + 10 - 5, 36);
                                    drawText(text, 0, 20, tipY + 1 + 10 - 5, 36);
                                    graphics.setColor(16777215);
                                    drawText(text, 0, 20, tipY + 10 - 5, 36);
                                } catch (Exception error) {
                                    error.getMessage();
                                }
                                tipY += 18;
                            }
                            if (animFrame % 4 < 2 && !exitRequested || exitRequested && blinkVisible) {
                                graphics.setColor(16777215);
                                drawTextBytes(messages[68], 0, 88, 172, 33);
                                blinkVisible = true;
                            } else {
                                blinkVisible = false;
                            }
                            // The briefing is acknowledged only on a fresh key press, with key 10
                            // not held, and never from the pause menu.
                            if (keyState[10] == 0 && anyKeyPressed() && currentMode != 46) {
                                nightMode = true;
                            }
                        } else {
                            // start countdown
                            int countdownFrame = -1;
                            // During the first 1000 ms of the countdown the zoom eases in
                            // quadratically. eased = (1 - fuel/1000)^2 in 10-bit fixed point, so
                            // baseSpeed runs from 1100 down to 300. Example: fuel 500 gives
                            // inverse 512, eased 256, baseSpeed 500 and cameraZoom 128000.
                            if (fuel < 1000) {
                                baseSpeed = 300;
                                int inverse;
                                int eased = (inverse = 1024 - (fuel << 10) / 1000) * inverse >> 10;
                                baseSpeed += 800 * eased >> 10;
                                cameraZoom = baseSpeed << 8;
                            } else if (fuel >= 1200) {
                                if (fuel < 2300) {
                                    playTrack(6, 1);
                                    countdownFrame = 11;
                                } else if (fuel < 3400) {
                                    countdownFrame = 12;
                                } else if (fuel < 4500) {
                                    countdownFrame = 13;
                                } else if (fuel < 5600) {
                                    countdownFrame = 14;
                                } else {
                                    stopTrack(18);
                                    if (currentMode != 46) {
                                        currentMode = 44;
                                    }
                                    soundOn = true;
                                }
                            }
                            if (countdownFrame != -1) {
                                resetClip();
                                hudLayer.setFrame(countdownFrame);
                                hudLayer.draw(88, 112);
                            }
                            // Below 1200 ms no prize text is shown. The two lines blink every two
                            // frames.
                            if (fuel >= 1200) {
                                if (raceType == 3) {
                                    if (animFrame % 4 < 2) {
                                        resetClip();
                                        graphics.setColor(16777215);
                                        drawText(" $$ " + formatNumber(10000) + " $$ ", 0, 88, 145, 3);
                                    }
                                } else if (raceType == 1 && animFrame % 4 < 2) {
                                    resetClip();
                                    try {
                                        // carTypeMap is read at odd indices only, one per car.
                                        // Example: car 2 reads carTypeMap[5] = 4, which gives
                                        // messages[65].
                                        drawText(new String(messages[52], "UTF-8") + "\n"
                                                + new String(messages[61 + carTypeMap[levelParams[0] * 2 + 1]], "UTF-8"),
                                                0, 88, 140, 3);
                                    } catch (Exception error) {
                                        error.getMessage();
                                    }
                                }
                            }
                            // fuel counts milliseconds since the countdown began; during mode 45
                            // step equals frameDelta here.
                            fuel += step;
                        }
                    }
                    if (paused) {
                        // The pause text shows when shakeCount is -36 or endState is 2, and then
                        // also allows the warning track to play. endState 2 uses a taller layout.
                        if (shakeCount == -36 || endState == 2) {
                            warningShown = true;
                            applyOffset(0, 0);
                            try {
                                String penaltyText;
                                if (raceType == 1) {
                                    penaltyText = "";
                                } else {
                                    // The text names half of roadTicks, matching what the resume
                                    // above takes away. Race type 1 shows no amount.
                                    String prefix = new String(messages[46], "UTF-8") + "" + roadTicks / 2 + " ";
                                    String suffix = new String(messages[47], "UTF-8");
                                    penaltyText = prefix + suffix;
                                }
                                if (endState != 2) {
                                    setClipRect(0, 0, 176, 204);
                                    graphics.setColor(0);
                                    fillClippedRect(0, 0, 176, 55);
                                    fillClippedRect(0, 144, 176, 204);
                                    graphics.setColor(16777215);
                                    drawTextBytes(messages[45], 0, 88, 28, 3);
                                    drawText(penaltyText, 0, 88, 176, 3);
                                } else {
                                    setClipRect(0, 0, 176, 204);
                                    graphics.setColor(0);
                                    fillClippedRect(0, 0, 176, 42);
                                    fillClippedRect(0, 172, 176, 32);
                                    graphics.setColor(16777215);
                                    drawTextBytes(messages[45], 0, 88, 22, 3);
                                    drawText(penaltyText, 0, 88, 188, 3);
                                }
                            } catch (Exception error) {
                                error.getMessage();
                            }
                        }
                        buttonSprite.sheet = sprites[23];
                        buttonSprite.setFrame(38);
                        buttonSprite.draw(88, 102);
                    }
                    if (mirrored) {
                        setClipRect(0, 0, 176, 204);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 176, 38);
                        fillClippedRect(0, 164, 176, 204);
                        graphics.setColor(16777215);
                        drawTextBytes(messages[comboType], 0, 88, 24, 3);
                        drawText("\u6c2e\u6c14 + 2", 0, 88, 180, 3);
                        if (startTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(160, 45, 10, 10, 0, 360);
                        }
                        buttonSprite.sheet = sprites[23];
                        buttonSprite.setFrame(38);
                        buttonSprite.draw(88, 102);
                        buttonSprite.setFrame(44);
                        buttonSprite.draw(88, 102);
                        // The bar fill grows with the time spent in slow motion: (1800 -
                        // phaseTimer) * range / 1800 px beyond displayFrom.
                        int barRange = displayTo - displayFrom;
                        int filled;
                        if ((filled = (1800 - phaseTimer) * barRange / 1800) > 0) {
                            setClipRect(13, 164, displayFrom + filled, 40);
                            buttonSprite.setFrame(45);
                            buttonSprite.draw(88, 102);
                        }
                    }
                    // Same finish test as the payout above. This banner starts the moment the race
                    // ends, while the payout waits for the stop.
                    if (stage > countdownSpeed || raceType == 3 && canAdvance()) {
                        // finish banner
                        int won = 0;
                        if (raceType == 1) {
                            won = nextRank == 0 ? 1 : 0;
                        } else if (raceType == 2) {
                            won = carLane >= 6 ? 1 : 0;
                        } else if (raceType == 0) {
                            won = nextRank <= 2 ? 1 : 0;
                        } else if (raceType == 3) {
                            won = Car.tuneLevels[0][4] <= 0 ? 1 : 0;
                        }
                        // stage stops at countdownSpeed + 3, so the result jingle plays exactly
                        // once, on the frame it reaches countdownSpeed + 2.
                        if (stage == countdownSpeed + 2) {
                            if (won != 0) {
                                playTrack(5, 1);
                            } else {
                                playTrack(4, 1);
                            }
                        }
                        if (stage < countdownSpeed + 3) {
                            stage++;
                        }
                        resetClip();
                        if (won != 0) {
                            byte rank = nextRank;
                            // For race type 2 the rank shown comes from carLane with the payout
                            // thresholds. Frame 11 + (2 - rank) puts first place on frame 13.
                            if (raceType == 2) {
                                if (carLane >= 10) {
                                    rank = 0;
                                } else if (carLane >= 8) {
                                    rank = 1;
                                } else if (carLane >= 6) {
                                    rank = 2;
                                }
                            }
                            if (raceType != 3) {
                                fontImage2.setFrame(11 + (2 - rank));
                                fontImage2.draw(88, 105);
                            }
                        }
                        graphics.setColor(0);
                        for (int stripeY = 95; stripeY < 117; stripeY += 2) {
                            fillClippedRect(0, stripeY - 4, 176, 1);
                        }
                        if (won != 0) {
                            graphics.setColor(255);
                            drawTextBytes(messages[48], 0, 87, 100, 3);
                            drawTextBytes(messages[48], 0, 89, 100, 3);
                            drawTextBytes(messages[48], 0, 88, 99, 3);
                            drawTextBytes(messages[48], 0, 88, 101, 3);
                            graphics.setColor(16777215);
                            drawTextBytes(messages[48], 0, 88, 100, 3);
                        } else if (raceType == 1) {
                            graphics.setColor(255);
                            drawTextBytes(messages[51], 0, 87, 100, 3);
                            drawTextBytes(messages[51], 0, 89, 100, 3);
                            drawTextBytes(messages[51], 0, 88, 99, 3);
                            drawTextBytes(messages[51], 0, 88, 101, 3);
                            graphics.setColor(16777215);
                            drawTextBytes(messages[51], 0, 88, 100, 3);
                        } else {
                            graphics.setColor(255);
                            drawTextBytes(messages[49], 0, 87, 100, 3);
                            drawTextBytes(messages[49], 0, 89, 100, 3);
                            drawTextBytes(messages[49], 0, 88, 99, 3);
                            drawTextBytes(messages[49], 0, 88, 101, 3);
                            graphics.setColor(16777215);
                            drawTextBytes(messages[49], 0, 88, 100, 3);
                        }
                        if (player.speed == 0) {
                            if (raceType == 2) {
                                try {
                                    String text = carLane + " " + new String(messages[53], "UTF-8");
                                    graphics.setColor(16776960);
                                    drawText(text, 0, 88, 52, 3);
                                } catch (Exception error) {
                                    error.getMessage();
                                }
                            } else if (raceType == 3) {
                                int textIndex = 55;
                                if (won != 0) {
                                    textIndex = 54;
                                }
                                graphics.setColor(16777215);
                                drawTextBytes(messages[textIndex], 0, 88, 52, 3);
                                if (won != 0 && animFrame % 4 < 2) {
                                    graphics.setColor(16777215);
                                    drawText("$$ " + formatNumber(roadTicks) + " $$", 0, 88, 80, 3);
                                }
                            }
                        }
                    }
                    if (!paused && !mirrored) {
                        drawHud();
                    }
                    // The quit confirmation keeps the flag so its own branch can clear the screen
                    // once.
                    if (currentMode != 47) {
                        exitRequested = false;
                    }
                }
                if (currentMode == 46) {
                    // pause menu
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(2361969);
                    fillClippedRect(0, 0, 176, 204);
                    resetClip();
                    for (int row = 0; row < 125; row++) {
                        int y = row + 40;
                        int color = blendColors(7698565, 3356485, row * 255 / 125);
                        graphics.setColor(color);
                        graphics.drawLine(10, y, 166, y);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(9, 39, 158, 126);
                    graphics.drawLine(9, 141, 166, 141);
                    graphics.drawLine(9, 143, 166, 143);
                    graphics.setColor(16777215);
                    graphics.drawRect(8, 38, 160, 128);
                    graphics.drawLine(9, 142, 167, 142);
                    buttonSprite.sheet = sprites[23];
                    buttonSprite.setFrame(37);
                    buttonSprite.draw(165, 163);
                    drawRowFrame(47, 20);
                    graphics.setColor(16777215);
                    drawTextBytes(messages[18], 0, 153, 159, 40);
                    for (int item = 0; item < 5; item++) {
                        String label = null;
                        try {
                            switch (item) {
                                case 1:
                                    label = new String(messages[2 + item], "UTF-8") + " "
                                            + new String(messages[7 + gear], "UTF-8");
                                    break;
                                case 2:
                                    label = new String(messages[2 + item], "UTF-8") + " "
                                            + new String(messages[11 + (vibrate ? 1 : 0)], "UTF-8");
                                    break;
                                default:
                                    label = new String(messages[2 + item], "UTF-8");
                                    break;
                            }
                        } catch (Exception error) {
                            error.getMessage();
                        }
                        graphics.setColor(16777215);
                        drawText(label, 0, 88, 48 + 20 * item, 3);
                    }
                    int selection;
                    // A back press returns to the race state saved in previousState and asks for a
                    // full redraw. With nothing pressed, the frame ends.
                    if ((selection = handleNavigation(5, 0)) <= 0 && keyState[3] >= 0 && keyState[4] >= 0) {
                        if (selection < 0) {
                            currentMode = previousState;
                            exitRequested = true;
                        }
                        break;
                    }
                    switch (level) {
                        case 0:
                            if (selection > 0) {
                                currentMode = previousState;
                                exitRequested = true;
                            }
                            break;
                        // Left, right or confirm on row 1 cycles the value through 0 to 3 and
                        // stops the music.
                        case 1:
                            if (keyState[3] < 0) {
                                gear = gear == 0 ? 3 : gear - 1;
                            } else {
                                gear = gear == 3 ? 0 : gear + 1;
                            }
                            stopMusic();
                            break;
                        case 2:
                            vibrate = !vibrate;
                            if (vibrate) {
                                Display.getDisplay(cMIDlet.instance).vibrate(500);
                            }
                            break;
                        case 3:
                        case 4:
                            // Items 3 and 4 open the confirmation. The chosen item is kept in
                            // cursor so the confirmation knows what to do.
                            if (selection > 0) {
                                cursor = level;
                                level = 0;
                                currentMode = 47;
                                exitRequested = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (currentMode == 47) {
                    // quit or restart confirmation
                    if (exitRequested) {
                        setClipRect(0, 0, 176, 204);
                        graphics.setColor(2361969);
                        fillClippedRect(0, 0, 176, 204);
                        exitRequested = false;
                    }
                    resetClip();
                    for (int row = 0; row < 85; row++) {
                        int y = row + 60;
                        int color = blendColors(7698565, 3356485, row * 255 / 85);
                        graphics.setColor(color);
                        graphics.drawLine(10, y, 166, y);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(9, 59, 158, 86);
                    graphics.drawLine(9, 121, 166, 121);
                    graphics.drawLine(9, 123, 166, 123);
                    graphics.setColor(16777215);
                    graphics.drawRect(8, 58, 160, 88);
                    graphics.drawLine(9, 122, 167, 122);
                    buttonSprite.sheet = sprites[23];
                    buttonSprite.setFrame(37);
                    buttonSprite.draw(165, 143);
                    drawRowFrame(87, 19);
                    graphics.setColor(16777215);
                    drawTextBytes(messages[18], 0, 153, 139, 40);
                    graphics.setColor(16777215);
                    drawTextBytes(messages[13], 0, 88, 68, 3);
                    for (int row = 0; row < 2; row++) {
                        drawTextBytes(messages[14 + row], 0, 88, 84 + 19 * row + 4, 3);
                    }
                    int selection;
                    if ((selection = handleNavigation(2, 0)) > 0) {
                        // Item 3 leaves the race for the main menu. Mode 43 reloads the menus, and
                        // with isNewGame false and quickRace true, mode 2 goes straight to state
                        // 7. Item 4 goes to state -3, the same target as the main quit screen.
                        if (cursor == 3) {
                            if (level == 1) {
                                previousState = currentMode;
                                currentMode = 43;
                                isNewGame = false;
                                quickRace = true;
                            } else {
                                currentMode = 46;
                            }
                        } else if (level == 1) {
                            currentMode = -3;
                        } else {
                            currentMode = 46;
                        }
                    }
                    break;
                }
                // Key 8 opens the pause menu from any race state, remembering the state to return
                // to.
                if (keyState[8] < 0) {
                    previousState = currentMode;
                    currentMode = 46;
                }
                break;
            }
            case 48:
                if (stateDeadline > System.currentTimeMillis()) {
                    // The logo image is loaded only once, on the first frame it is missing.
                    if (frameImages[0][0] == null) {
                        loadPakImage("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 204);
                    drawImageAt(frameImages[0][0], 88, 102, 3);
                } else {
                    currentMode = 1;
                    System.gc();
                }
                // Loading steps continue behind the logo until step 8; state 1 carries on from
                // there.
                if (animStep < 8) {
                    runLoadStep(animStep++, true);
                }
                break;
            default:
                break;
        }
        // exitRequested is a one-frame request for a full redraw. The race states clear it
        // themselves, so here it is cleared for every other state.
        if (currentMode != 44 && currentMode != 47 && currentMode != 45) {
            exitRequested = false;
        }
    }
}
