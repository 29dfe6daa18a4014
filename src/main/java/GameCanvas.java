import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas holding the shared game state and the level loading steps.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Graphics graphics;
    public static InputStream dataStream;
    public static long frameStart;
    public static long startTime;
    public static long elapsedTime;
    public static int frameDelta;
    public static boolean active;
    public static boolean exitRequested;
    public static byte[] buffer = null;
    public static int scrollOffset = 0;
    public static int frameTicks;
    public static int animStep;
    public static int level;
    public static int lastSelection;
    public static int lapCount;
    public static int[] levelParams;
    public static boolean exitRequested2;
    public static boolean soundOn;
    public static int gear;
    public static int availableCount;
    public static int difficulty;
    public static int distance;
    public static int cursor;
    public static int bonusProgress;
    public static int cursor2;
    public static int level2;
    public static int bonusTimer;
    public static int cachedStat;
    public static int driftOffset;
    public static int bombTimer;
    public static int comboTimer;
    public static int comboType;
    public static byte stage;
    public static long idleTime;
    public static boolean hasShield;
    public static Image fontImage;
    public static SpriteBank[] sprites;
    public static Image[][] frameImages;
    public static byte[][] frameData;
    public static int[] pixelBuffer;
    public static int[][] imageHeights;
    public static Actor leftArrow;
    public static Actor opponentSprite;
    public static Actor effects;
    public static Actor barSprite;
    public static Actor hudLayer;
    public static Actor alertSprite;
    public static Actor endMenu;
    public static byte carLane;
    public static byte carTilt;
    public static int bonusCurrent;
    public static int bonusTarget;
    public static int bonusMax;
    public static byte[][] messages;
    public static int cameraX;
    public static int cameraY;
    public static int baseSpeed;
    public static int cameraZoom;
    public static int headingAccum;
    public static int offsetY;
    public static int currentSegment;
    public static int endX;
    public static int curX;
    public static int minX;
    public static int maxX;
    public static int finishDistance;
    public static int centerY;
    public static int[] lineY;
    public static int levelIndex;
    public static Image background;
    public static int fadeTimer;
    public static int cloudY;
    public static int bannerHeight;
    public static int fadeStep;
    public static int fadeDirection;
    public static byte[][] sectionBytes;
    public static int[] actorKind;
    public static int[] actorX;
    public static int[] actorY;
    public static int[] actorSpeed;
    public static int[] actorLane;
    public static int[] actorTimer;
    public static int[] actorFrame;
    public static int[] accel;
    public static short[] actorHits;
    public static short[][] actorParams;
    public static int[][] actorPaths;
    public static int[] screenX1;
    public static int[] delays;
    public static int[] flags;
    public static int[] screenX2;
    public static int[] owners;
    public static int[] ids;
    public static int[] cellMode;
    public static int[] boxLeft;
    public static int[] angles;
    public static int[] boxTop;
    public static int[] boxBottom;
    public static int sectionA;
    public static int sectionB;
    public static int sectionC;
    public static int sectionD;
    public static int loadIndex;
    public static Car player;
    public static Car[] enemies;
    public static boolean awaitingStart;
    public static Car chaseCar;
    public static Car bgScene;
    public static Car[] effectScenes;
    public static Car bonusCar;
    public static Car[] crashCars;
    public static int ticksSincePickup;
    public static byte nextRank;
    public static byte lastIcon;
    public static int lastPts;
    public static int fuel;
    public static boolean nightMode;
    public static boolean paused;
    public static int bonusPoints;
    public static int countdownSpeed;
    public static boolean[] sectionLoaded = null;
    public static boolean[] dirty = null;
    public static byte[] saveBuffer = null;
    public static boolean[] actorLoaded = null;
    public static Actor[][] actorSlots = (Actor[][]) null;
    public static byte[] carTypeMap = {0, 1, 1, 0, 2, 4, 3, 3, 4, 2, 5, 5};
    public static int animOffset;

    /**
     * Drops only the listed image sections and sprite banks; everything else stays loaded. Actor
     * fields are cleared first so released data is not kept reachable through them.
     */
    private static void unloadLevel() {
        if (leftArrow != null) {
            leftArrow.data = null;
            leftArrow.sprite = null;
        }
        if (opponentSprite != null) {
            opponentSprite.data = null;
            opponentSprite.sprite = null;
        }
        leftArrow = null;
        opponentSprite = null;

        clearImageSlots(85);
        clearImageSlots(86);
        clearImageSlots(87);
        clearImageSlots(100);
        clearImageSlots(101);
        clearImageSlots(1);
        clearImageSlots(2);
        clearImageSlots(43);
        clearImageSlots(40);
        clearImageSlots(41);

        if (sprites[11] != null) {
            sprites[11].release();
            sprites[11] = null;
        }
        if (sprites[12] != null) {
            sprites[12].release();
            sprites[12] = null;
        }
        if (sprites[13] != null) {
            sprites[13].release();
            sprites[13] = null;
        }
        if (sprites[22] != null) {
            sprites[22].release();
            sprites[22] = null;
        }
        if (sprites[23] != null) {
            sprites[23].release();
            sprites[23] = null;
        }

        System.gc();
    }

    /**
     * Reads head, tail and then the chosen frame, which is the order they follow in the stream,
     * and places the frame between head and tail. For example, head 100, frame 50, tail 20 and
     * frame 2 give a 170-byte buffer: tail at 150, then 100 bytes skipped, then the frame at 100.
     * Returns null on a short read or any exception.
     */
    private static Image loadPakImage(String fileName, int slot, int frame, int flags) {
        try {
            openResource(fileName);
            seekEntry(slot);
            int headLen = readUnsignedShort();
            int tailLen = readUnsignedShort();
            int bodyLen = readUnsignedShort();
            readUnsignedShort();
            byte[] bytes = new byte[headLen + bodyLen + tailLen];
            if (readBytes(bytes, headLen) != headLen) {
                return null;
            }
            if (readBytesAt(bytes, headLen + bodyLen, tailLen) != tailLen) {
                return null;
            }
            if (frame != 0) {
                skipBytes(frame * bodyLen);
            }
            if (readBytesAt(bytes, headLen, bodyLen) != bodyLen) {
                return null;
            }
            Image image = Image.createImage(bytes, 0, headLen + bodyLen + tailLen);
            // Bit 0 stores the image. With bit 1 clear it fills all four frame slots; with bit 1
            // set it fills only the slot for this frame, which must be below 4. Without bit 0 the
            // image is only returned.
            if ((flags & 0x1) != 0 && (flags & 0x2) == 0) {
                for (int k = 0; k < 4; k++) {
                    frameImages[slot][k] = image;
                }
            } else if ((flags & 0x1) != 0 && (flags & 0x2) != 0) {
                frameImages[slot][frame] = image;
            }
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Block layout: frame count, header length and frame length (16-bit little endian),
     * then all frames, the header, one frame slot and the tail.
     */
    private static void loadPakBlock(String fileName, int slot) {
        // Holds every frame so single images can later be decoded from memory. For example, count
        // 3, head 100, frame 50 and tail 20 give 326 bytes: frames at 6, head at 156, an empty
        // frame slot at 256 and the tail at 306. A short read returns before the store, leaving
        // frameData[slot] as it was. After an exception, whatever buffer was allocated so far, or
        // null, is stored.
        byte[] bytes = null;
        try {
            openResource(fileName);
            seekEntry(slot);
            int headLen = readUnsignedShort();
            int tailLen = readUnsignedShort();
            int bodyLen = readUnsignedShort();
            int count = readUnsignedShort();
            bytes = new byte[6 + headLen + bodyLen + tailLen + count * bodyLen];
            bytes[0] = (byte) (count & 0xFF);
            bytes[1] = (byte) (count >> 8 & 0xFF);
            bytes[2] = (byte) (headLen & 0xFF);
            bytes[3] = (byte) (headLen >> 8 & 0xFF);
            bytes[4] = (byte) (bodyLen & 0xFF);
            bytes[5] = (byte) (bodyLen >> 8 & 0xFF);
            // These three reads follow the stream order that loadPakImage also uses: head, tail,
            // then frames.
            if (readBytesAt(bytes, 6 + count * bodyLen, headLen) != headLen) {
                return;
            }
            if (readBytesAt(bytes, 6 + count * bodyLen + headLen + bodyLen, tailLen) != tailLen) {
                return;
            }
            if (readBytesAt(bytes, 6, count * bodyLen) != count * bodyLen) {
                return;
            }
        } catch (Exception e) {
        }
        frameData[slot] = bytes;
    }

    /**
     * Decodes slotA's head and tail around frame frameIndex of slotB, whose frame size may differ.
     * With bit 1 set the image goes to frame slot 0, not to frameIndex.
     */
    private static Image buildImageFromBlock(int slotA, int slotB, int frameIndex, int flags) {
        byte[] first = frameData[slotA];
        int count = (first[0] & 0xFF) | (first[1] & 0xFF) << 8;
        int headLen = (first[2] & 0xFF) | (first[3] & 0xFF) << 8;
        int rowSize = (first[4] & 0xFF) | (first[5] & 0xFF) << 8;
        byte[] second = frameData[slotB];
        int rowSizeB = (second[4] & 0xFF) | (second[5] & 0xFF) << 8;
        int start = 6 + count * rowSize;
        // first.length - start is head + one frame + tail of slotA, and the frame size is swapped
        // for slotB's. For example, head 100, frame 50 and tail 20 with a slotB frame of 60 give
        // 100 + 60 + 20 = 180 bytes.
        byte[] merged = new byte[first.length - start + (rowSizeB - rowSize)];
        System.arraycopy(first, start, merged, 0, headLen);
        System.arraycopy(second, 6 + frameIndex * rowSizeB, merged, headLen, rowSizeB);
        System.arraycopy(first, start + headLen + rowSize, merged, headLen + rowSizeB, first.length - (start + headLen + rowSize));
        Image image = Image.createImage(merged, 0, merged.length);
        if ((flags & 0x1) != 0 && (flags & 0x2) == 0) {
            for (int k = 0; k < 4; k++) {
                frameImages[slotA][k] = image;
            }
        } else if ((flags & 0x1) != 0 && (flags & 0x2) != 0) {
            frameImages[slotA][0] = image;
        }
        return image;
    }

    /**
     * Copies the chosen frame into the empty slot between head and tail, then decodes head, frame
     * and tail as one image, so the same block can later yield another frame. frameData[slot] must
     * come from loadPakBlock, and frame must be below its count.
     */
    private static Image buildImageInPlace(int slot, int frame, int flags) {
        byte[] bytes = frameData[slot];
        int count = (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
        int headLen = (bytes[2] & 0xFF) | (bytes[3] & 0xFF) << 8;
        int rowSize = (bytes[4] & 0xFF) | (bytes[5] & 0xFF) << 8;
        int start = 6 + count * rowSize;
        System.arraycopy(bytes, 6 + rowSize * frame, bytes, start + headLen, rowSize);
        Image image = Image.createImage(bytes, start, bytes.length - start);
        if ((flags & 0x1) != 0 && (flags & 0x2) == 0) {
            for (int k = 0; k < 4; k++) {
                frameImages[slot][k] = image;
            }
            // Once stored in frameImages the image is not returned, so callers passing bit 0 get
            // null and read frameImages instead.
            image = null;
        } else if ((flags & 0x1) != 0 && (flags & 0x2) != 0) {
            frameImages[slot][frame] = image;
            image = null;
        }
        return image;
    }

    private static void clearImageSlots(int slot) {
        for (int k = 0; k < 4; k++) {
            frameImages[slot][k] = null;
        }
    }

    /**
     * Reads from the stream the caller has already opened. Output holds width and height as single
     * bytes (values over 255 lose their high bits), a 256-entry, 768-byte palette at 2, then width
     * * height pixel bytes at 770.
     */
    private static byte[] readPakSprites(int slot) {
        byte[] result = null;
        seekEntry(slot);
        try {
            int skip = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int padCount = readUnsignedShort();
            int colorCount = readUnsignedShort();
            readUnsignedByte();
            skipBytes(4);
            int width = readUnsignedShort();
            int height = readUnsignedShort();
            readUnsignedByte();
            int mode = readUnsignedByte();
            if (skip != 0) {
                skipBytes(skip);
            }
            result = new byte[770 + width * height];
            int pos = 0;
            pos++;
            result[0] = (byte) (width & 255);
            pos++;
            result[1] = (byte) (height & 255);
            // Palette entries before the stored colours stay zero. padCount plus colorCount must
            // not exceed 256, or palette writes run into the pixel area.
            while (padCount != 0) {
                result[pos++] = 0;
                result[pos++] = 0;
                result[pos++] = 0;
                padCount--;
            }
            while (colorCount != 0) {
                int red = readUnsignedByte();
                int green = readUnsignedByte();
                int blue = readUnsignedByte();
                // Stored as blue, green, red, the reverse of the input order.
                result[pos++] = (byte) blue;
                result[pos++] = (byte) green;
                result[pos++] = (byte) red;
                colorCount--;
            }
            int rowPos;
            // With mode bit 0x20 clear, rows arrive bottom row first, so filling starts at the
            // last row and moves up. For example, width 4 and height 3 put the first row read at
            // 778, then 774, then 770.
            if ((mode & 32) == 0) {
                rowPos = (height - 1) * width + 768 + 2;
            } else {
                rowPos = 770;
            }
            while (height != 0) {
                readBytesAt(result, rowPos, width);
                if ((mode & 32) == 0) {
                    rowPos -= width;
                } else {
                    rowPos += width;
                }
                height--;
            }
        } catch (Exception e) {
            // Any read failure drops the whole result, so callers get null rather than a partial
            // bitmap.
            result = null;
        }
        return result;
    }

    /**
     * Only the first call per index counts, so a repeated mark, like 102 in step 10, changes
     * nothing. Non-dirty sections keep saveValue as the frame step 13 decodes. Dirty ones store -1
     * and are decoded by the later step that needs them.
     */
    private static void markSectionLoaded(int index, boolean isDirty, int saveValue) {
        if (!sectionLoaded[index]) {
            sectionLoaded[index] = true;
            dirty[index] = isDirty;
            if (!isDirty) {
                // The byte cast turns values above 127 negative, and step 13 then skips them.
                saveBuffer[index] = (byte) saveValue;
            } else {
                saveBuffer[index] = -1;
            }
        }
    }

    /**
     * Each actor slot holds at most four actors, and a fifth non-null entry would run past the
     * array. Adding null only creates the row, which step 14 then gives a SpriteBank.
     */
    private static void addActorSlot(int index, Actor actor) {
        if (!actorLoaded[index]) {
            actorSlots[index] = new Actor[4];
            actorLoaded[index] = true;
        }
        int free;
        // Finds the first empty position; a null added earlier leaves its position empty.
        for (free = 0; free < 4 && actorSlots[index][free] != null; free++) {
        }
        actorSlots[index][free] = actor;
    }

    /**
     * Runs one step of level loading; returns false once loading is finished.
     */
    private static boolean runLoadStep(int step) {
        // Steps rely on earlier ones. Step 2 allocates the tables, steps 4 to 11 mark sections and
        // actor slots, steps 12 and 13 load and decode them, and step 14 binds sprite banks to the
        // registered actors.
        switch (step) {
            case 1:
                messages = readTextTable(2);
                break;

            case 2:
                actorKind = new int[20];
                actorX = new int[20];
                actorY = new int[20];
                actorSpeed = new int[20];
                actorLane = new int[20];
                actorTimer = new int[20];
                actorFrame = new int[20];
                accel = new int[20];
                actorHits = new short[20];
                actorParams = new short[20][10];
                actorPaths = new int[20][10];
                screenX1 = new int[20];
                delays = new int[20];
                flags = new int[20];
                owners = new int[20];
                screenX2 = new int[20];
                ids = new int[20];
                cellMode = new int[8];
                boxLeft = new int[8];
                angles = new int[8];
                boxTop = new int[8];
                boxBottom = new int[8];
                fontImage = Image.createImage(70, 60);
                sectionLoaded = new boolean[112];
                saveBuffer = new byte[112];
                dirty = new boolean[112];
                actorLoaded = new boolean[32];
                // 112 sections and 32 actor slots match the index ranges used by steps 11 to 14.
                // Reallocating here drops any state from a previous level.
                actorSlots = new Actor[32][];
                cameraX = 128;
                cameraY = 32768;
                baseSpeed = 1100;
                // 1100 << 8 = 281600.
                cameraZoom = baseSpeed << 8;
                fadeStep = 0;
                fadeDirection = 0;
                exitRequested2 = false;
                break;

            case 3:
                loadTrack(levelParams[1]);
                levelIndex = lineY[0];
                break;

            case 4:
                // lineY[0] is marked non-dirty with frame 0, so step 13 decodes it and step 21 can
                // use it as the background.
                markSectionLoaded(lineY[0], false, 0);
                break;

            case 5:
                sectionBytes = new byte[2][];
                // ROAD.pak stays open for step 6, which reads the second section and closes it, so
                // these two steps must run back to back.
                openResource("/ROAD.pak");
                sectionBytes[0] = readPakSprites(lineY[1]);
                break;

            case 6:
                sectionBytes[1] = readPakSprites(lineY[2]);
                closeStream();
                break;

            case 7:
                buildHudImages();
                break;

            case 8:
                cacheTrackImages(false);
                break;

            case 9:
                markSectionLoaded(85, false, 0);
                markSectionLoaded(86, false, 0);
                break;

            case 10:
                markSectionLoaded(101, false, 0);
                markSectionLoaded(102, false, 0);
                markSectionLoaded(102, false, 0);
                addActorSlot(23, null);
                addActorSlot(24, effects);
                addActorSlot(24, barSprite);
                addActorSlot(24, hudLayer);
                break;

            case 11:
                int[] pair = new int[2];
                player = new Car(0, 5);
                if (levelParams[2] == 3) {
                    loadCar(6, player, pair, false);
                } else {
                    loadCar(levelParams[0], player, pair, true);
                }
                player.lane = 0;
                player.slot = 0;
                if (levelParams[2] == 3) {
                    int[] pair1 = new int[2];
                    loadCar(0, player, pair1, true);
                    // The pair arrays are read back after loadCar as a section index and an actor
                    // slot.
                    sectionA = pair1[0];
                    sectionB = pair1[1];
                    markSectionLoaded(sectionA, true, -1);
                    addActorSlot(sectionB, null);
                    markSectionLoaded(97, false, 0);
                    addActorSlot(19, player.parts[0]);
                } else {
                    sectionA = pair[0];
                    sectionB = pair[1];
                    markSectionLoaded(sectionA, true, -1);
                    addActorSlot(sectionB, player.parts[0]);
                }
                addActorSlot(11, player.parts[1]);
                addActorSlot(12, player.parts[2]);
                addActorSlot(12, player.parts[4]);
                // Each car type owns four consecutive sections from 12. For example, type 1 uses
                // 16 to 19.
                int slotBase = 12 + levelParams[0] * 4;
                int extraA;
                if ((extraA = levelParams[5]) > 0) {
                    markSectionLoaded(slotBase + extraA - 1, true, -1);
                }
                int extraB;
                if ((extraB = levelParams[6]) > 0) {
                    markSectionLoaded(slotBase + 3, true, -1);
                }
                int extraC;
                if ((extraC = levelParams[7]) > 0) {
                    markSectionLoaded(slotBase + 2, true, -1);
                }
                crashCars = new Car[6];
                for (int k = 0; k < 6; k++) {
                    crashCars[k] = new Car(4, 0);
                }
                markSectionLoaded(99, true, -1);
                addActorSlot(21, null);
                enemies = new Car[1];
                for (int k = 0; k < 1; k++) {
                    enemies[k] = new Car(2, 0);
                    enemies[k].stats = new short[10];
                    enemies[k].stats[5] = 250;
                    enemies[k].stats[6] = 350;
                }
                int typeIndex = levelParams[0];
                if (levelParams[2] == 1) {
                    // carTypeMap holds two entries per car type, and mode 1 uses the second. For
                    // example, levelParams[0] = 2 reads index 5, giving 4.
                    typeIndex = carTypeMap[typeIndex * 2 + 1];
                }
                if (levelParams[2] == 3) {
                    typeIndex = 0;
                }
                effectScenes = new Car[2];
                for (int m = 0; m < 2; m++) {
                    effectScenes[m] = new Car(1, 1);
                    // Both scenes write the same pair, so sectionC and sectionD take the values
                    // from the last call.
                    loadCar(typeIndex, effectScenes[m], pair, false);
                }
                if (levelParams[2] == 1 || levelParams[2] == 3) {
                    sectionC = pair[0];
                    sectionD = pair[1];
                    markSectionLoaded(sectionC, true, -1);
                    addActorSlot(sectionD, null);
                }
                chaseCar = new Car(3, 2);
                loadCar(6, chaseCar, pair, false);
                if (levelParams[2] != 3) {
                    markSectionLoaded(97, false, 0);
                    addActorSlot(19, chaseCar.parts[0]);
                }
                bgScene = new Car(5, 1);
                markSectionLoaded(98, false, 0);
                addActorSlot(20, bgScene.parts[0]);
                addActorSlot(11, endMenu);
                bonusCar = new Car(6, 0);
                bonusCar.stats = new short[10];
                bonusCar.stats[5] = 500;
                bonusCar.stats[6] = 350;
                markSectionLoaded(111, true, -1);
                addActorSlot(31, null);
                System.gc();
                loadIndex = 0;
                break;

            case 12:
                // Handles one section per call, with loadIndex keeping the position between calls.
                // animStep is stepped back until all 112 have been visited; then the stream is
                // closed and loadIndex reset for step 13.
                int index = loadIndex;
                if (sectionLoaded[index]) {
                    loadPakBlock("/SPRITE.pak", index);
                }
                loadIndex++;
                if (loadIndex >= 112) {
                    loadIndex = 0;
                    closeStream();
                    break;
                } else {
                    animStep--;
                }
                break;

            case 13:
                index = loadIndex;
                // Decodes only non-dirty sections that got a frame at mark time, and frees their
                // raw block. Dirty blocks stay in frameData for the later composition steps.
                if (sectionLoaded[index] && !dirty[index] && saveBuffer[index] >= 0) {
                    buildImageInPlace(index, saveBuffer[index], 1);
                    frameData[index] = null;
                    System.gc();
                }
                loadIndex++;
                if (loadIndex >= 112) {
                    loadIndex = 0;
                    break;
                } else {
                    animStep--;
                }
                break;

            case 14:
                // Every registered slot gets its own SpriteBank, and every actor in it starts at
                // frame 0.
                for (int slot = 0; slot < 32; slot++) {
                    if (actorLoaded[slot]) {
                        sprites[slot] = new SpriteBank(slot);
                        for (int part = 0; part < 4; part++) {
                            if (actorSlots[slot][part] != null) {
                                actorSlots[slot][part].sprite = sprites[slot];
                                actorSlots[slot][part].frame = 0;
                            }
                        }
                    }
                }
                closeStream();
                System.gc();
                break;

            case 15:
                // The range must hold a value other than levelParams[4], or the loop below does
                // not end.
                int seed;
                // Pick a value different from the current one
                for (seed = levelParams[4]; seed == levelParams[4]; seed = randomRange(0, player.spawnRange)) {
                }
                int[] spawnInfo = new int[3];
                spawnInfo[0] = 7;
                spawnInfo[1] = 6;
                spawnInfo[2] = 30;
                if (levelParams[2] != 1 && levelParams[2] != 3) {
                    buildImageInPlace(sectionA, seed, 1);
                    loadImageSet(1, sectionB, sectionA, spawnInfo, seed, 5);
                    for (int k = 0; k < 2; k++) {
                        effectScenes[k].bindImageSet(1);
                    }
                    // Only the decoded images are cleared; frameData[sectionA] is kept because
                    // step 16 decodes from it again.
                    clearImageSlots(sectionA);
                    System.gc();
                } else {
                    buildImageInPlace(sectionC, 0, 1);
                    loadImageSet(1, sectionD, sectionC, spawnInfo, 0, 5);
                    for (int k = 0; k < 2; k++) {
                        effectScenes[k].bindImageSet(1);
                    }
                    clearImageSlots(sectionC);
                    System.gc();
                }
                break;

            case 16:
                if (levelParams[2] == 3) {
                    buildImageInPlace(sectionA, 0, 1);
                } else {
                    buildImageInPlace(sectionA, levelParams[4], 1);
                    int width = frameImages[sectionA][0].getWidth();
                    int height = frameImages[sectionA][0].getHeight();
                    Image tempImage = Image.createImage(width, height);
                    // The shared graphics is pointed at the temporary image so fillClippedRect and
                    // drawImageAt draw into it. It is put back only after the pixel pass.
                    Graphics savedGraphics = graphics;
                    graphics = tempImage.getGraphics();
                    // -65281 is 0xFFFF00FF, opaque magenta, the colour later made transparent.
                    graphics.setColor(-65281);
                    fillClippedRect(0, 0, width, height);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. Overlays are drawn over this base
                    // in order: levelParams[7], then [6], then [5].
                    drawImageAt(frameImages[sectionA][0], 0, 0, 20);
                    clearImageSlots(sectionA);
                    System.gc();
                    // levelParams[5] values 1 to 4 pick one of the four sections, [7] uses base +
                    // 2 and [6] base + 3, matching the marks made in step 11.
                    slotBase = 12 + levelParams[0] * 4;
                    int slotA;
                    if ((extraA = levelParams[7]) > 0) {
                        buildImageInPlace(slotA = slotBase + 2, extraA - 1, 1);
                        drawImageAt(frameImages[slotA][0], 0, 0, 20);
                        clearImageSlots(slotA);
                        frameData[slotA] = null;
                        System.gc();
                    }
                    int slotB;
                    if ((extraB = levelParams[6]) > 0) {
                        buildImageInPlace(slotB = slotBase + 3, extraB - 1, 1);
                        drawImageAt(frameImages[slotB][0], 0, 0, 20);
                        clearImageSlots(slotB);
                        frameData[slotB] = null;
                        System.gc();
                    }
                    int slotC;
                    if ((extraC = levelParams[5]) > 0) {
                        // Merges the overlay's head and tail with frame levelParams[4] of
                        // sectionA, which is why frameData[sectionA] is released only after this
                        // block.
                        buildImageFromBlock(slotC = slotBase + extraC - 1, sectionA, levelParams[4], 1);
                        drawImageAt(frameImages[slotC][0], 0, 0, 20);
                        clearImageSlots(slotC);
                        frameData[slotC] = null;
                        System.gc();
                    }
                    // Turn the magenta background into transparent pixels
                    int[] pixels = new int[width * height];
                    tempImage.getRGB(pixels, 0, width, 0, 0, width, height);
                    System.gc();
                    // The display may store magenta with fewer colour bits, so pixels are compared
                    // with the value it actually shows.
                    int displayColor = graphics.getDisplayColor(16711935);
                    int total = width * height;
                    for (int px = 0; px < total; px++) {
                        if ((pixels[px] & 16777215) == displayColor) {
                            // 0x00FFFFFF has alpha zero, and createRGBImage is called with alpha
                            // processing on.
                            pixels[px] = 0xFFFFFF;
                        }
                    }
                    // Only index 0 receives the composite; the other frame slots of sectionA were
                    // cleared above.
                    frameImages[sectionA][0] = Image.createRGBImage(pixels, width, height, true);
                    graphics = savedGraphics;
                    System.gc();
                }
                frameData[sectionA] = null;
                break;

            case 17:
                cacheTrackImages(true);
                break;

            case 18:
                // Section 111 and actor slot 31 were marked in step 11 for bonusCar.
                buildImageInPlace(111, 0, 1);
                spawnInfo = new int[1];
                spawnInfo[0] = 0;
                loadImageSet(4, 31, 111, spawnInfo, 0, 3);
                bonusCar.bindImageSet(4);
                clearImageSlots(111);
                frameData[111] = null;
                System.gc();
                break;

            case 19:
                spawnInfo = new int[2];
                spawnInfo[0] = 2;
                spawnInfo[1] = 19;
                loadImageSet(0, 11, 85, spawnInfo, 0, 5);
                buildImageInPlace(99, 0, 1);
                int[] pair2 = new int[2];
                pair2[0] = 1;
                pair2[1] = 0;
                loadImageSet(2, 21, 99, pair2, 0, 4);
                for (int k = 0; k < 1; k++) {
                    enemies[k].bindImageSet(2);
                }
                frameData[99] = null;
                clearImageSlots(99);
                System.gc();
                System.gc();
                break;

            case 20:
                pixelBuffer = new int[4200];
                break;

            case 21:
                // Step 13 has decoded this section, since step 4 marked it with frame 0.
                background = frameImages[levelIndex][0];
                bannerHeight = background.getHeight();
                headingAccum = 0;
                offsetY = 0;
                currentSegment = 0;
                endX = 360;
                curX = 0;
                // Set after currentSegment, so minX starts at 0.
                minX = currentSegment;
                maxX = endX;
                fadeTimer = 0;
                cloudY = 58;
                finishDistance = 500;
                centerY = 116;
                nextRank = -1;
                lastIcon = -1;
                lastPts = -1;
                distance = 0;
                bonusTimer = 0;
                cachedStat = 0;
                bonusProgress = 0;
                level2 = 2;
                animOffset = 0;
                cursor2 = 0;
                stage = 0;
                fuel = 0;
                if (levelParams[2] == 0 && soundOn) {
                    nightMode = true;
                } else {
                    nightMode = false;
                }
                paused = false;
                // Overrides the 0 set above.
                curX = player.posX;
                carLane = 0;
                carTilt = 0;
                comboType = 18;
                comboTimer = 0;
                bonusCurrent = 0;
                bonusTarget = 0;
                bonusMax = 0;
                alertSprite.sprite = sprites[23];
                alertSprite.visible = true;
                awaitingStart = true;
                ticksSincePickup = 0;
                Car.resetAll();
                resetStage();
                idleTime = 0L;
                countdownSpeed = 3;
                if (levelParams[2] == 1) {
                    bonusPoints = 20;
                    countdownSpeed = 2;
                } else if (levelParams[2] == 3) {
                    cursor2 = 10000;
                    level2 = 8;
                }
                driftOffset = 1000;
                bombTimer = 1000;
                cachedStat = 1000;
                bonusTimer = 1000;
                hasShield = false;
                break;

            case 22:
                stopMusic();
                loadMusicBank(4);
                playTrack(6);
                break;

            case 23:
                // Drops every raw block but keeps the array; returning false ends the loading
                // sequence.
                if (frameData != null) {
                    for (int slot = 0; slot < frameData.length; slot++) {
                        frameData[slot] = null;
                    }
                }
                exitRequested = true;
                return false;

            default:
                break;
        }
        return true;
    }
}
