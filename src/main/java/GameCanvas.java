import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas holding the shared game state and the level loading steps.
 */
public final class GameCanvas extends FullCn implements Runnable {
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Graphics graphics;
    public static InputStream inputStream;
    public static long frameStart;
    public static long frameTime;
    public static long lastFrameTime;
    public static int frameDelta;
    public static boolean active;
    public static boolean fullRedraw;
    public static byte[] loadingCaption = null;
    public static int scrollOffset = 0;
    public static int frameTicks;
    public static int animStep;
    public static int selectedIndex;
    public static int lastSelection;
    public static int menuDepth;
    public static int[] levelParams;
    public static boolean raceWon;
    public static boolean briefingSeen;
    public static int soundLevel;
    public static int unlockedCars;
    public static int unlockedModes;
    public static int distance;
    public static int cursor;
    public static int bonusProgress;
    public static int hudWinnings;
    public static int nitroCount;
    public static int bonusTimer;
    public static int cachedStat;
    public static int driftOffset;
    public static int bombTimer;
    public static int comboTimer;
    public static int comboType;
    public static byte stage;
    public static long idleTime;
    public static boolean takeSnapshot;
    public static Image snapshotImage;
    public static SpriteBank[] sprites;
    public static Image[][] frameImages;
    public static byte[][] frameData;
    public static int[] pixelBuffer;
    public static int[][] imageHeights;
    public static Actor helpSprite;
    public static Actor helpOverlay;
    public static Actor directionArrow;
    public static Actor barSprite;
    public static Actor countdownSprite;
    public static Actor alertSprite;
    public static Actor resultSprite;
    public static byte racePoints;
    public static byte lastRacePoints;
    public static int bonusCurrent;
    public static int bonusTarget;
    public static int bonusMax;
    public static byte[][] messages;
    public static int cameraHeight;
    public static int cameraHeightFixed;
    public static int cameraDistance;
    public static int cameraDistanceFixed;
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
    public static int backgroundSection;
    public static Image background;
    public static int backgroundScroll;
    public static int backgroundY;
    public static int backgroundHeight;
    public static int speedLineDrop;
    public static int speedLineDropFixed;
    public static byte[][] sectionBytes;
    public static int[] sliceSegment;
    public static int[] sliceX;
    public static int[] sliceZ;
    public static int[] sliceY;
    public static int[] actorLane;
    public static int[] actorTimer;
    public static int[] actorFrame;
    public static int[] accel;
    public static short[] sliceCarCount;
    public static short[][] sliceCars;
    public static int[][] sliceCarOffsets;
    public static int[] screenX1;
    public static int[] delays;
    public static int[] flags;
    public static int[] screenX2;
    public static int[] owners;
    public static int[] ids;
    public static int[] cellMode;
    public static int[] boxLeft;
    public static int[] boxRight;
    public static int[] boxTop;
    public static int[] boxBottom;
    public static int bodySection;
    public static int bodyBank;
    public static int rivalSection;
    public static int rivalBank;
    public static int loadIndex;
    public static Car player;
    public static Car[] enemies;
    public static boolean awaitingStart;
    public static Car chaseCar;
    public static Car backgroundCar;
    public static Car[] rivals;
    public static Car bonusCar;
    public static Car[] trafficCars;
    public static int scanSegment;
    public static byte playerRank;
    public static byte lastIcon;
    public static int lastPts;
    public static int countdownTime;
    public static boolean briefingDone;
    public static boolean paused;
    public static int rivalLead;
    public static int stageCount;
    public static boolean[] sectionLoaded = null;
    public static boolean[] dirty = null;
    public static byte[] sectionFrames = null;
    public static boolean[] actorLoaded = null;
    public static Actor[][] actorSlots = null;
    /**
     * Read at index car * 2 + 1 to choose the car's caption text.
     */
    public static byte[] carTypeMap = {0, 1, 1, 0, 2, 4, 3, 3, 4, 2, 5, 5};
    public static int nitroAnimTimer;

    /**
     * Drops only the listed image sections and sprite banks; everything else stays loaded. Actor
     * fields are cleared first so released data is not kept reachable through them.
     */
    private static void unloadHelp() {
        if (helpSprite != null) {
            helpSprite.sheetData = null;
            helpSprite.sheet = null;
        }
        if (helpOverlay != null) {
            helpOverlay.sheetData = null;
            helpOverlay.sheet = null;
        }
        helpSprite = null;
        helpOverlay = null;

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
     * Decodes headSlot's head and tail around frame frameIndex of frameSlot, whose frame size may differ.
     * With bit 1 set the image goes to frame slot 0, not to frameIndex.
     */
    private static Image buildImageFromBlock(int headSlot, int frameSlot, int frameIndex, int flags) {
        byte[] first = frameData[headSlot];
        int count = (first[0] & 0xFF) | (first[1] & 0xFF) << 8;
        int headLen = (first[2] & 0xFF) | (first[3] & 0xFF) << 8;
        int rowSize = (first[4] & 0xFF) | (first[5] & 0xFF) << 8;
        byte[] second = frameData[frameSlot];
        int rowSizeB = (second[4] & 0xFF) | (second[5] & 0xFF) << 8;
        int start = 6 + count * rowSize;
        // first.length - start is head + one frame + tail of headSlot, and the frame size is swapped
        // for frameSlot's. For example, head 100, frame 50 and tail 20 with a frameSlot frame of 60 give
        // 100 + 60 + 20 = 180 bytes.
        byte[] merged = new byte[first.length - start + (rowSizeB - rowSize)];
        System.arraycopy(first, start, merged, 0, headLen);
        System.arraycopy(second, 6 + frameIndex * rowSizeB, merged, headLen, rowSizeB);
        System.arraycopy(first, start + headLen + rowSize, merged, headLen + rowSizeB, first.length - (start + headLen + rowSize));
        Image image = Image.createImage(merged, 0, merged.length);
        if ((flags & 0x1) != 0 && (flags & 0x2) == 0) {
            for (int k = 0; k < 4; k++) {
                frameImages[headSlot][k] = image;
            }
        } else if ((flags & 0x1) != 0 && (flags & 0x2) != 0) {
            frameImages[headSlot][0] = image;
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
    private static byte[] readPakBitmap(int slot) {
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
     * nothing. Non-dirty sections keep frame as the frame step 13 decodes. Dirty ones store -1
     * and are decoded by the later step that needs them.
     */
    private static void markSectionLoaded(int index, boolean isDirty, int frame) {
        if (!sectionLoaded[index]) {
            sectionLoaded[index] = true;
            dirty[index] = isDirty;
            if (!isDirty) {
                // The byte cast turns values above 127 negative, and step 13 then skips them.
                sectionFrames[index] = (byte) frame;
            } else {
                sectionFrames[index] = -1;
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
                sliceSegment = new int[20];
                sliceX = new int[20];
                sliceZ = new int[20];
                sliceY = new int[20];
                actorLane = new int[20];
                actorTimer = new int[20];
                actorFrame = new int[20];
                accel = new int[20];
                sliceCarCount = new short[20];
                sliceCars = new short[20][10];
                sliceCarOffsets = new int[20][10];
                screenX1 = new int[20];
                delays = new int[20];
                flags = new int[20];
                owners = new int[20];
                screenX2 = new int[20];
                ids = new int[20];
                cellMode = new int[20];
                boxLeft = new int[20];
                boxRight = new int[20];
                boxTop = new int[20];
                boxBottom = new int[20];
                snapshotImage = Image.createImage(70, 60);
                sectionLoaded = new boolean[112];
                sectionFrames = new byte[112];
                dirty = new boolean[112];
                actorLoaded = new boolean[32];
                // 112 sections and 32 actor slots match the index ranges used by steps 11 to 14.
                // Reallocating here drops any state from a previous level.
                actorSlots = new Actor[32][];
                cameraHeight = 128;
                cameraHeightFixed = 32768;
                cameraDistance = 1100;
                // 1100 << 8 = 281600.
                cameraDistanceFixed = cameraDistance << 8;
                speedLineDrop = 0;
                speedLineDropFixed = 0;
                initSpeedLines();
                raceWon = false;
                break;

            case 3:
                loadTrack(levelParams[1]);
                backgroundSection = lineY[0];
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
                sectionBytes[0] = readPakBitmap(lineY[1]);
                break;

            case 6:
                sectionBytes[1] = readPakBitmap(lineY[2]);
                closeStream();
                break;

            case 7:
                buildRoadStrips();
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
                addActorSlot(24, directionArrow);
                addActorSlot(24, barSprite);
                addActorSlot(24, countdownSprite);
                break;

            case 11:
                int[] pair = new int[2];
                player = new Car(0, 5);
                if (levelParams[2] == 3) {
                    loadCar(6, player, pair, false);
                } else {
                    loadCar(levelParams[0], player, pair, true);
                }
                player.turn = 0;
                player.slot = 0;
                if (levelParams[2] == 3) {
                    int[] tunedPair = new int[2];
                    loadCar(0, player, tunedPair, true);
                    // The pair arrays are read back after loadCar as a section index and an actor
                    // slot.
                    bodySection = tunedPair[0];
                    bodyBank = tunedPair[1];
                    markSectionLoaded(bodySection, true, -1);
                    addActorSlot(bodyBank, null);
                    markSectionLoaded(97, false, 0);
                    addActorSlot(19, player.parts[0]);
                } else {
                    bodySection = pair[0];
                    bodyBank = pair[1];
                    markSectionLoaded(bodySection, true, -1);
                    addActorSlot(bodyBank, player.parts[0]);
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
                trafficCars = new Car[6];
                for (int k = 0; k < 6; k++) {
                    trafficCars[k] = new Car(4, 0);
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
                rivals = new Car[2];
                for (int m = 0; m < 2; m++) {
                    rivals[m] = new Car(1, 1);
                    // Both rivals write the same pair, so rivalSection and rivalBank take the values
                    // from the last call.
                    loadCar(typeIndex, rivals[m], pair, false);
                }
                if (levelParams[2] == 1 || levelParams[2] == 3) {
                    rivalSection = pair[0];
                    rivalBank = pair[1];
                    markSectionLoaded(rivalSection, true, -1);
                    addActorSlot(rivalBank, null);
                }
                chaseCar = new Car(3, 2);
                loadCar(6, chaseCar, pair, false);
                if (levelParams[2] != 3) {
                    markSectionLoaded(97, false, 0);
                    addActorSlot(19, chaseCar.parts[0]);
                }
                backgroundCar = new Car(5, 1);
                markSectionLoaded(98, false, 0);
                addActorSlot(20, backgroundCar.parts[0]);
                addActorSlot(11, resultSprite);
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
                if (sectionLoaded[index] && !dirty[index] && sectionFrames[index] >= 0) {
                    buildImageInPlace(index, sectionFrames[index], 1);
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
                                actorSlots[slot][part].sheet = sprites[slot];
                                actorSlots[slot][part].palette = 0;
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
                int rivalPaint;
                // Pick a value different from the current one
                for (rivalPaint = levelParams[4]; rivalPaint == levelParams[4]; rivalPaint = randomRange(0, player.paintCount)) {
                }
                int[] frames = new int[3];
                frames[0] = 7;
                frames[1] = 6;
                frames[2] = 30;
                if (levelParams[2] != 1 && levelParams[2] != 3) {
                    buildImageInPlace(bodySection, rivalPaint, 1);
                    loadImageSet(1, bodyBank, bodySection, frames, rivalPaint, 5);
                    for (int k = 0; k < 2; k++) {
                        rivals[k].bindImageSet(1);
                    }
                    // Only the decoded images are cleared; frameData[bodySection] is kept because
                    // step 16 decodes from it again.
                    clearImageSlots(bodySection);
                    System.gc();
                } else {
                    buildImageInPlace(rivalSection, 0, 1);
                    loadImageSet(1, rivalBank, rivalSection, frames, 0, 5);
                    for (int k = 0; k < 2; k++) {
                        rivals[k].bindImageSet(1);
                    }
                    clearImageSlots(rivalSection);
                    System.gc();
                }
                break;

            case 16:
                if (levelParams[2] == 3) {
                    buildImageInPlace(bodySection, 0, 1);
                } else {
                    buildImageInPlace(bodySection, levelParams[4], 1);
                    int width = frameImages[bodySection][0].getWidth();
                    int height = frameImages[bodySection][0].getHeight();
                    Image tempImage = Image.createImage(width, height);
                    // The shared graphics is pointed at the temporary image so fillClippedRect and
                    // drawImageAt draw into it. It is put back only after the pixel pass.
                    Graphics savedGraphics = graphics;
                    graphics = tempImage.getGraphics();
                    // -65281 is 0xFFFF00FF, opaque magenta, the colour later made transparent.
                    graphics.setColor(-65281);
                    fillClippedRect(0, 0, width, height);
                    // Overlays are drawn over this base in order: levelParams[7], then [6], then
                    // [5].
                    drawImageAt(frameImages[bodySection][0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    clearImageSlots(bodySection);
                    System.gc();
                    // levelParams[5] values 1 to 4 pick one of the four sections, [7] uses base +
                    // 2 and [6] base + 3, matching the marks made in step 11.
                    slotBase = 12 + levelParams[0] * 4;
                    int slotA;
                    if ((extraA = levelParams[7]) > 0) {
                        buildImageInPlace(slotA = slotBase + 2, extraA - 1, 1);
                        drawImageAt(frameImages[slotA][0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        clearImageSlots(slotA);
                        frameData[slotA] = null;
                        System.gc();
                    }
                    int slotB;
                    if ((extraB = levelParams[6]) > 0) {
                        buildImageInPlace(slotB = slotBase + 3, extraB - 1, 1);
                        drawImageAt(frameImages[slotB][0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        clearImageSlots(slotB);
                        frameData[slotB] = null;
                        System.gc();
                    }
                    int slotC;
                    if ((extraC = levelParams[5]) > 0) {
                        // Merges the overlay's head and tail with frame levelParams[4] of
                        // bodySection, which is why frameData[bodySection] is released only after this
                        // block.
                        buildImageFromBlock(slotC = slotBase + extraC - 1, bodySection, levelParams[4], 1);
                        drawImageAt(frameImages[slotC][0], 0, 0, Graphics.TOP | Graphics.LEFT);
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
                    int displayColor = displayColor(16711935);
                    int total = width * height;
                    for (int px = 0; px < total; px++) {
                        if ((pixels[px] & 16777215) == displayColor) {
                            // 0x00FFFFFF has alpha zero, and createRGBImage is called with alpha
                            // processing on.
                            pixels[px] = 0xFFFFFF;
                        }
                    }
                    // Only index 0 receives the composite; the other frame slots of bodySection were
                    // cleared above.
                    frameImages[bodySection][0] = Image.createRGBImage(pixels, width, height, true);
                    graphics = savedGraphics;
                    System.gc();
                }
                frameData[bodySection] = null;
                break;

            case 17:
                cacheTrackImages(true);
                break;

            case 18:
                // Section 111 and actor slot 31 were marked in step 11 for bonusCar.
                buildImageInPlace(111, 0, 1);
                frames = new int[1];
                frames[0] = 0;
                loadImageSet(4, 31, 111, frames, 0, 3);
                bonusCar.bindImageSet(4);
                clearImageSlots(111);
                frameData[111] = null;
                System.gc();
                break;

            case 19:
                frames = new int[2];
                frames[0] = 2;
                frames[1] = 19;
                loadImageSet(0, 11, 85, frames, 0, 5);
                buildImageInPlace(99, 0, 1);
                int[] enemyFrames = new int[2];
                enemyFrames[0] = 1;
                enemyFrames[1] = 0;
                loadImageSet(2, 21, 99, enemyFrames, 0, 4);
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
                background = frameImages[backgroundSection][0];
                backgroundHeight = background.getHeight();
                headingAccum = 0;
                offsetY = 0;
                currentSegment = 0;
                endX = 360;
                curX = 0;
                // Set after currentSegment, so minX starts at 0.
                minX = currentSegment;
                maxX = endX;
                backgroundScroll = 0;
                backgroundY = 58;
                finishDistance = 500;
                centerY = 116;
                playerRank = -1;
                lastIcon = -1;
                lastPts = -1;
                distance = 0;
                bonusTimer = 0;
                cachedStat = 0;
                bonusProgress = 0;
                nitroCount = 2;
                nitroAnimTimer = 0;
                hudWinnings = 0;
                stage = 0;
                countdownTime = 0;
                if (levelParams[2] == 0 && briefingSeen) {
                    briefingDone = true;
                } else {
                    briefingDone = false;
                }
                paused = false;
                // Overrides the 0 set above.
                curX = player.posX;
                racePoints = 0;
                lastRacePoints = 0;
                comboType = 18;
                comboTimer = 0;
                bonusCurrent = 0;
                bonusTarget = 0;
                bonusMax = 0;
                alertSprite.sheet = sprites[23];
                alertSprite.hidden = true;
                awaitingStart = true;
                scanSegment = 0;
                Car.resetAll();
                resetStage();
                idleTime = 0L;
                stageCount = 3;
                if (levelParams[2] == 1) {
                    rivalLead = 20;
                    stageCount = 2;
                } else if (levelParams[2] == 3) {
                    hudWinnings = 10000;
                    nitroCount = 8;
                }
                driftOffset = 1000;
                bombTimer = 1000;
                cachedStat = 1000;
                bonusTimer = 1000;
                takeSnapshot = false;
                break;

            case 22:
                stopMusic();
                loadMusicBank(4);
                playTrack(6, 1);
                break;

            case 23:
                // Drops every raw block but keeps the array; returning false ends the loading
                // sequence.
                if (frameData != null) {
                    for (int slot = 0; slot < frameData.length; slot++) {
                        frameData[slot] = null;
                    }
                }
                fullRedraw = true;
                return false;

            default:
                break;
        }
        return true;
    }

	public static int[][][] carData;
	public static int menuIndex;
	public static int unlockedDrivers;

	public static int[][] imageWidths;
	public static int[][] imageOffsetX;
	public static int[][] imageOffsetY;
	public static int[][] cellOffsets;

	public static int[][][] layers;
	public static Image[][][] spriteImages;

	public static Actor glyphSprite;
	public static Actor buttonSprite;


	public static Image[][] roadStrips;

	public static byte[] channelSettings;
	public static byte[] curvature;
	public static byte[] elevation;
	public static byte[] segmentFlags;
	public static byte[] shapePartCounts;
	public static short[][][] shapeParts;

	public static int[] shapeOffsets;

	public static byte[][] entitySprites;
	public static byte[][] enemyTable;

	public static int[] entityHeight;
	public static int[] entityScale;
	public static int[] entityZ;
	public static byte[] objectFlags;
	public static byte[] colorData;

	public static byte[] cellEntities;
	public static short[] frameIndexes;
	public static short[] cellTypes;


	public static int[] counts;
	public static short[] dropTable;
	public static short[] extraHeights;
	public static int[] detailScales;
	public static int[] detailHeights;
	public static int[] detailOffsets;


	public static byte[] bannerOffsets = new byte[]{15, 16, 25, 22, 9, 11};


	/**
	 * Frees every per-session array and image, keeping only sprite bank 0, image slot 40 and the
	 * frameData and sprites arrays themselves.
	 */
	private static void releaseAll()
	{
		lineY = null;
		clearAllMusic();
		snapshotImage = null;
		sectionLoaded = null;
		sectionFrames = null;
		dirty = null;
		actorLoaded = null;
		if (actorSlots != null)
		{
			for (int i1 = 0; i1 < actorSlots.length; ++i1)
			{
				actorSlots[i1] = null;
			}
			actorSlots = null;
		}
		sliceSegment = null;
		sliceX = null;
		sliceZ = null;
		sliceY = null;
		actorLane = null;
		actorTimer = null;
		actorFrame = null;
		accel = null;
		sliceCarCount = null;
		if (sliceCars != null)
		{
			for (int i1 = 0; i1 < sliceCars.length; ++i1)
			{
				sliceCars[i1] = null;
			}
			sliceCars = null;
		}
		if (sliceCarOffsets != null)
		{
			for (int i1 = 0; i1 < sliceCarOffsets.length; ++i1)
			{
				sliceCarOffsets[i1] = null;
			}
			sliceCarOffsets = null;
		}
		screenX1 = null;
		delays = null;
		flags = null;
		owners = null;
		screenX2 = null;
		ids = null;
		cellMode = null;
		boxLeft = null;
		boxRight = null;
		boxTop = null;
		boxBottom = null;
		background = null;
		curvature = null;
		elevation = null;
		segmentFlags = null;
		channelSettings = null;
		counts = null;
		dropTable = null;
		extraHeights = null;
		entityHeight = null;
		entityScale = null;
		entityZ = null;
		objectFlags = null;
		colorData = null;
		if (entitySprites != null)
		{
			for (int i1 = 0; i1 < entitySprites.length; ++i1)
			{
				entitySprites[i1] = null;
			}
			entitySprites = null;
		}
		if (enemyTable != null)
		{
			for (int i1 = 0; i1 < enemyTable.length; ++i1)
			{
				enemyTable[i1] = null;
			}
			enemyTable = null;
		}
		cellEntities = null;
		frameIndexes = null;
		cellTypes = null;
		int i1;
		if (roadStrips != null)
		{
			for (i1 = 0; i1 < roadStrips.length; ++i1)
			{
				if (roadStrips[i1] != null)
				{
					for (int i2 = 0; i2 < roadStrips[i1].length; ++i2)
					{
						roadStrips[i1][i2] = null;
					}
				}
				roadStrips[i1] = null;
			}
			roadStrips = null;
		}
		shapeOffsets = null;
		shapePartCounts = null;
		int i2;
		if (shapeParts != null)
		{
			for (i1 = 0; i1 < shapeParts.length; ++i1)
			{
				if (shapeParts[i1] != null)
				{
					for (i2 = 0; i2 < shapeParts[i1].length; ++i2)
					{
						shapeParts[i1][i2] = null;
					}
					shapeParts[i1] = null;
				}
			}
			shapeParts = null;
		}
		detailScales = null;
		detailHeights = null;
		detailOffsets = null;
		if (glyphSprite != null)
		{
			glyphSprite.sheetData = null;
			glyphSprite.sheet = null;
		}
		if (buttonSprite != null)
		{
			buttonSprite.sheetData = null;
			buttonSprite.sheet = null;
		}
		if (directionArrow != null)
		{
			directionArrow.sheetData = null;
			directionArrow.sheet = null;
		}
		if (barSprite != null)
		{
			barSprite.sheetData = null;
			barSprite.sheet = null;
		}
		if (countdownSprite != null)
		{
			countdownSprite.sheetData = null;
			countdownSprite.sheet = null;
		}
		if (alertSprite != null)
		{
			alertSprite.sheetData = null;
			alertSprite.sheet = null;
		}
		if (resultSprite != null)
		{
			resultSprite.sheetData = null;
			resultSprite.sheet = null;
		}
		pixelBuffer = null;
		if (player != null)
		{
			// Each Car is released before its reference is dropped so its own buffers go too.
			player.release();
			player = null;
		}
		if (bonusCar != null)
		{
			bonusCar.release();
			bonusCar = null;
		}
		if (backgroundCar != null)
		{
			backgroundCar.release();
			backgroundCar = null;
		}

		if (chaseCar != null)
		{
			chaseCar.release();
			chaseCar = null;
		}
		if (enemies != null)
		{
			for (i1 = 0; i1 < enemies.length; ++i1)
			{
				if (enemies[i1] != null)
				{
					enemies[i1].release();
					enemies[i1] = null;
				}
			}
			enemies = null;
		}
		if (rivals != null)
		{
			for (i1 = 0; i1 < rivals.length; ++i1)
			{
				if (rivals[i1] != null)
				{
					rivals[i1].release();
					rivals[i1] = null;
				}
			}
			rivals = null;
		}
		if (trafficCars != null)
		{
			for (i1 = 0; i1 < trafficCars.length; ++i1)
			{
				if (trafficCars[i1] != null)
				{
					trafficCars[i1].release();
					trafficCars[i1] = null;
				}
			}
			trafficCars = null;
		}
		if (Car.shapes != null)
		{
			for (i1 = 0; i1 < Car.shapes.length; ++i1)
			{
				Car.shapes[i1] = null;
			}
			Car.shapes = null;
		}
		if (layers != null)
		{
			for (i1 = 0; i1 < layers.length; ++i1)
			{
				if (layers[i1] != null)
				{
					for (i2 = 0; i2 < layers[i1].length; ++i2)
					{
						layers[i1][i2] = null;
					}
					layers[i1] = null;
				}
			}
			layers = null;
		}
		if (imageWidths != null)
		{
			for (i1 = 0; i1 < imageWidths.length; ++i1)
			{
				imageWidths[i1] = null;
			}
			imageWidths = null;
		}
		if (imageHeights != null)
		{
			for (i1 = 0; i1 < imageHeights.length; ++i1)
			{
				imageHeights[i1] = null;
			}
			imageHeights = null;
		}
		if (imageOffsetX != null)
		{
			for (i1 = 0; i1 < imageOffsetX.length; ++i1)
			{
				imageOffsetX[i1] = null;
			}
			imageOffsetX = null;
		}
		if (imageOffsetY != null)
		{
			for (i1 = 0; i1 < imageOffsetY.length; ++i1)
			{
				imageOffsetY[i1] = null;
			}
			imageOffsetY = null;
		}
		if (cellOffsets != null)
		{
			for (i1 = 0; i1 < cellOffsets.length; ++i1)
			{
				cellOffsets[i1] = null;
			}
			cellOffsets = null;
		}
		if (sprites != null)
		{
			for (i1 = 0; i1 < sprites.length; ++i1)
			{
				// Bank 0 survives a full release; unloadStage also never frees it and points the
				// banner back at it.
				if (sprites[i1] != null && i1 != 0)
				{
					sprites[i1].release();
					sprites[i1] = null;
				}
			}
		}
		if (frameImages != null)
		{
			for (i1 = 0; i1 < frameImages.length; ++i1)
			{
				// Image slot 40 is kept across the release, as is the sprites array itself.
				if (frameImages[i1] != null && i1 != 40)
				{
					clearImageSlots(i1);
				}
			}
		}
		releaseTextData();
		if (spriteImages != null)
		{
			for (i1 = 0; i1 < spriteImages.length; ++i1)
			{
				if (spriteImages[i1] != null)
				{
					for (i2 = 0; i2 < spriteImages[i1].length; ++i2)
					{
						if (spriteImages[i1][i2] != null)
						{
							for (int i3 = 0; i3 < spriteImages[i1][i2].length; ++i3)
							{
								spriteImages[i1][i2][i3] = null;
							}
							spriteImages[i1][i2] = null;
						}
					}
					spriteImages[i1] = null;
				}
			}
			spriteImages = null;
		}

		// Only the rows are cleared; the frameData array stays so slots can be refilled.
		if (frameData != null)
		{
			for (i1 = 0; i1 < frameData.length; ++i1)
			{
				frameData[i1] = null;
			}
		}
		// Nulling references only makes them collectable; the explicit gc reclaims them before the
		// next load.
		System.gc();
	}

	private static void loadPhase(int phase, boolean full)
	{
		switch (phase)
		{
		case 0:
			loadPakBlock("/SPRITE.pak", 1);
			break;
		case 1:
			loadPakBlock("/SPRITE.pak", 2);
			loadPakBlock("/SPRITE.pak", 3);
			break;
		case 2:
			for (int i1 = 0; i1 < 6; ++i1)
			{
				loadPakBlock("/SPRITE.pak", 4 + i1);
			}
			break;
		case 3:
			loadPakBlock("/SPRITE.pak", 40);
			break;
		case 4:
			loadPakBlock("/SPRITE.pak", 41);
			break;
		case 5:
			loadPakBlock("/SPRITE.pak", 42);
			break;
		case 6:
			loadPakBlock("/SPRITE.pak", 43);
			break;
		case 7:
			loadPakBlock("/SPRITE.pak", 44);
			loadPakBlock("/SPRITE.pak", 45);
			loadPakBlock("/SPRITE.pak", 46);
			loadPakBlock("/SPRITE.pak", 47);
			loadPakBlock("/SPRITE.pak", 48);
			loadPakBlock("/SPRITE.pak", 49);
			break;
		case 8:
			loadPakBlock("/SPRITE.pak", 53);
			break;
		case 9:
			for (int i1 = 0; i1 < 6; ++i1)
			{
				for (int i2 = 0; i2 < carImageIds[i1].length; ++i2)
				{
					loadPakBlock("/SPRITE.pak", carImageIds[i1][i2]);
				}
			}
			loadPakBlock("/SPRITE.pak", 111);
			break;
		case 10:
			// With full false, banks 0..3, the text table and the music loaded earlier are reused;
			// only bank 4 is rebuilt. This pairs with unloadStage(false), which keeps banks 1..3.
			if (full)
			{
				sprites[0] = new SpriteBank(0);
				sprites[1] = new SpriteBank(1);
				sprites[2] = new SpriteBank(2);
				sprites[3] = new SpriteBank(3);
			}
			sprites[4] = new SpriteBank(4);
			glyphSprite.sheet = sprites[0];
			buttonSprite.sheet = sprites[3];
			break;
		case 11:
			for (int i1 = 0; i1 < 6; ++i1)
			{
				sprites[5 + i1] = new SpriteBank(5 + i1);
			}
			sprites[31] = new SpriteBank(31);
			break;
		case 12:
			if (full)
			{
				messages = readTextTable(0);
			}
			break;
		case 13:
			if (full)
			{
				loadMusicBank(2);
			}
			break;
		case 14:
			loadCars();
			if (raceWon)
			{
				updateUnlocks();
			}
			break;
		case 15:
			// Runs between the pak loads and the image-building phases 16..18, so memory is
			// collected before frames are decoded.
			closeStream();
			System.gc();
			break;
		case 16:
			// Slot 40 keeps its raw bytes after these three frames are built; unloadStage(true)
			// builds frame 3 from them later.
			buildImageInPlace(40, 0, 3);
			buildImageInPlace(40, 1, 3);
			buildImageInPlace(40, 2, 3);
			break;
		case 17:
			// Drawing helpers paint into the static graphics, so it is pointed at each offscreen
			// banner and must be restored below, or later frames would draw into the last banner.
			Graphics savedGraphics = graphics;
			for (int i1 = 0; i1 < 6; ++i1)
			{
				Image image;
				// Builds six 176x31 banners, one per driver; slots 4..9 were loaded in phase 2.
				graphics = (image = Image.createImage(176, 31)).getGraphics();
				// Drivers below unlockedDrivers show their artwork; the rest get a black panel with message 93
				// and the price from driverPrices.
				if (i1 < unlockedDrivers)
				{
					buildImageInPlace(4 + i1, 0, 1);
					// The image is shifted up by bannerOffsets[i1] pixels, e.g. 15 for the first
					// driver, so only that band shows.
					drawImageAt(frameImages[4 + i1][0], 0, 0 - bannerOffsets[i1], Graphics.TOP | Graphics.LEFT);
					// The decoded frame is dropped once copied into the banner, which then
					// replaces it in the slot.
					clearImageSlots(4 + i1);
				}
				else
				{
					graphics.setColor(0);
					fillClippedRect(0, 0, 176, 31);
					try
					{
						String lockedLabel = new String(messages[93], "UTF-8");
						glyphSprite.sheet = sprites[0];
						glyphSprite.palette = 0;
						graphics.setColor(16777215);
						drawText(lockedLabel, 0, 58, 7, Graphics.VCENTER | Graphics.HCENTER);
						drawDigits(driverPrices[i1], 0, 108, 7, Graphics.VCENTER | Graphics.HCENTER, 2);
					}
					catch (Exception ex)
					{
					}
				}
				// The slot ends up holding only the composed banner; its raw bytes are not kept.
				frameImages[4 + i1][0] = image;
				frameData[4 + i1] = null;
			}
			graphics = savedGraphics;
			break;
		case 18:
			buildImageInPlace(2, 0, 1);
			buildImageInPlace(3, 0, 1);
			buildImageInPlace(42, 0, 1);
			buildImageInPlace(43, 0, 3);
			buildImageInPlace(43, 1, 3);
			buildImageInPlace(43, 2, 3);
			buildImageInPlace(41, 0, 3);
			buildImageInPlace(41, 1, 3);
			buildImageInPlace(41, 2, 3);
			// Slots 41 and 43 are fully built here, so their raw bytes are dropped at once.
			frameData[41] = null;
			frameData[43] = null;
		}
	}

	/**
	 * full true also drops music, text and banks 1..3; full false keeps them for a quick reload
	 * through loadPhase(..., false).
	 */
	private static void unloadStage(boolean full)
	{
		if (full)
		{
			clearAllMusic();
		}
		glyphSprite.sheetData = null;
		glyphSprite.sheet = null;
		buttonSprite.sheetData = null;
		buttonSprite.sheet = null;
		if (full)
		{
			if (sprites[1] != null)
			{
				sprites[1].release();
				sprites[1] = null;
			}
			if (sprites[2] != null)
			{
				sprites[2].release();
				sprites[2] = null;
			}
			if (sprites[3] != null)
			{
				sprites[3].release();
				sprites[3] = null;
			}
		}
		if (sprites[4] != null)
		{
			sprites[4].release();
			sprites[4] = null;
		}
		for (int i1 = 0; i1 < 6; ++i1)
		{
			if (sprites[5 + i1] != null)
			{
				sprites[5 + i1].release();
				sprites[5 + i1] = null;
			}
		}
		if (sprites[31] != null)
		{
			sprites[31].release();
			sprites[31] = null;
		}
		clearImageSlots(1);
		clearImageSlots(2);
		clearImageSlots(3);
		clearImageSlots(43);
		clearImageSlots(42);
		clearImageSlots(40);
		clearImageSlots(41);
		for (int i1 = 0; i1 < 6; ++i1)
		{
			clearImageSlots(44 + i1);
		}
		for (int i1 = 0; i1 < 1; ++i1)
		{
			clearImageSlots(53 + i1);
		}
		for (int i1 = 0; i1 < 6; ++i1)
		{
			clearImageSlots(4 + i1);
		}
		for (int i1 = 0; i1 < 6; ++i1)
		{
			for (int i2 = 0; i2 < carImageIds[i1].length; ++i2)
			{
				clearImageSlots(carImageIds[i1][i2]);
			}
		}
		if (carData != null)
		{
			// Six entries, matching the allocation in loadCars.
			for (int i1 = 0; i1 < 6; ++i1)
			{
				if (carData[i1] != null)
				{
					for (int i2 = 0; i2 < carData[i1].length; ++i2)
					{
						carData[i1][i2] = null;
					}
					carData[i1] = null;
				}
			}
			carData = null;
		}
		if (full)
		{
			// Frame 3 of slot 40 is built from bytes kept since phase 16, before the loop below
			// clears every raw row.
			if (frameData[40] != null)
			{
				buildImageInPlace(40, 3, 1);
			}
			releaseTextData();
			// Bank 0 is never released here, so the banner can be pointed back at it right away.
			glyphSprite.sheet = sprites[0];
			glyphSprite.palette = 0;
		}
		for (int i1 = 0; i1 < frameData.length; ++i1)
		{
			frameData[i1] = null;
		}
		System.gc();
	}

	/**
	 * Reads six car entries from CAR.pak into carData[car][row]: row 0 is the header, rows 1..32
	 * hold three unsigned shorts each, row 33 is a colour list.
	 */
	private static void loadCars()
	{
		carData = new int[6][][];
		openResource("/CAR.pak");
		for (int i1 = 0; i1 < 6; ++i1)
		{
			carData[i1] = new int[34][];
			seekEntry(i1);
			try
			{
				int i2;
				int colorCount;
				int i4;
				// The first 23 bytes of each entry are not used.
				skipBytes(23);
				carData[i1][0] = new int[7];
				carData[i1][0][0] = readUnsignedShort();
				// One packed word holds three fields: bits 15..12, 11..10 and 9..0. For 0xA7FF
				// that gives 10, 1 and 1023.
				i2 = readUnsignedShort();
				carData[i1][0][1] = ((i2 & 0xF000) >> 12);
				carData[i1][0][2] = ((i2 & 0xC00) >> 10);
				carData[i1][0][3] = (i2 & 0x3FF);
				carData[i1][0][4] = readByte();
				carData[i1][0][5] = readUnsignedShort();
				for (i2 = 1; i2 < 33; ++i2)
				{
					carData[i1][i2] = new int[3];
					for (i4 = 0; i4 < 3; ++i4)
					{
						carData[i1][i2][i4] = readUnsignedShort();
					}
				}
				// Colour count, also kept in header slot 6; zero gives an empty list.
				colorCount = readUnsignedByte();
				carData[i1][0][6] = colorCount;
				carData[i1][33] = new int[colorCount];
				for (i2 = 0; i2 < colorCount; ++i2)
				{
					// Three bytes become an opaque ARGB value, e.g. 0x12, 0x34, 0x56 give
					// 0xFF123456.
					carData[i1][33][i2] = 0xFF000000 | (readUnsignedByte() << 16) | ((readUnsignedByte() & 0xFF) << 8) | (readUnsignedByte() & 0xFF);
				}
			}
			catch (Exception ex)
			{}
		}
		closeStream();
	}

	// Table layout: entry count, then per entry its byte length followed by the bytes.
	private static byte[][] readTextTable(int table)
	{
		byte[][] lines = null;
		if (table == 0)
		{
			inputStream = GameCanvas.class.getResourceAsStream("/text_menu.dat");
		}
		else if (table == 2)
		{
			inputStream = GameCanvas.class.getResourceAsStream("/text_ingame.dat");
		}
		else if (table == 1)
		{
			inputStream = GameCanvas.class.getResourceAsStream("/text_about.dat");
		}
		try
		{
			short length;
			byte[] line;
			// The count passes through a short, so only counts up to 32767 fit.
			lines = new byte[length = (short)readUnsignedShort()][];
			for (int i1 = 0; i1 < length; ++i1)
			{
				readBytes(line = new byte[(short)readUnsignedShort()], line.length);
				lines[i1] = line;
			}
		}
		catch (Exception ex)
		{}
		closeStream();
		return lines;
	}

	private static void releaseTextData()
	{
		if (messages != null)
		{
			for (int i1 = 0; i1 < messages.length; ++i1)
			{
				messages[i1] = null;
			}
			messages = null;
		}
	}
   public static int animFrame;
   public static int transitionTimer;
   public static byte[] loadingHint = null;
   public static int gameState;
   public static int money;
   public static short[] sineTable;
   public static int skyColor;
   public static int colorB;
   public static int colorC;
   public static int fogColor;
   public static int fogStart;
   public static int maxStripWidth;
   public static int minStripWidth;
   public static int stripHeight;
   public static int halfRoadWidth;
   public static int horizonOffset;
   public static int upperLineColor;
   public static int lowerLineColor;
   public static int accentColor;
   public static byte laneCount;
   public static int shoulderWidth;
   public static int laneWidth;
   public static int laneOffset;
   public static int leftLaneCount;
   public static int rightLaneCount;
   public static int leftMask;
   public static int rightMask;
   public static int trackLength;
   public static boolean isLooped;
   public static short shapeCount;
   public static short keyCount;
   public static int extraCount;
   public static int sunColor;
   public static int cloudColor;
   public static int altTrackColor;
   public static int altTrackEdgeColor;
   public static int sideColor;
   public static int widenPerMille;
   public static int heightNum;
   public static int heightDen;
   public static byte rivalCount;
   public static boolean isLoading;
   public static boolean isReady;
   /**
    * 205887 / 65536 ≈ 3.14159, so this is π in 16.16 fixed point, the point fixedSin reflects
    * around; fixedHalfPi is then π/2.
    */
   public static int fixedPi = 205887;
   public static int fixedHalfPi = fixedPi / 2;

   /**
    * Reads one section of TRACK.pak as a fixed sequence of fields. Every read advances the stream,
    * so the unused reads must stay or later fields misalign. Any exception ends reading silently:
    * fields read so far keep their new values, later ones keep old ones, and the stream is closed
    * either way.
    */
   private static void loadTrack(int section)
   {
      openResource("/TRACK.pak");
      seekEntry(section);
      lineY = new int[6];
      try
      {
         lineY[0] = readUnsignedByte();
         // Three bytes give red, green and blue packed into an opaque ARGB value: 0x12 0x34 0x56
         // becomes 0xFF123456.
         skyColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         colorB = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         colorC = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         fogColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         fogStart = readUnsignedShort();
         lineY[1] = readUnsignedByte();
         lineY[2] = readUnsignedByte();
         lineY[3] = readUnsignedShort();
         lineY[4] = readUnsignedShort();
         lineY[5] = readUnsignedShort();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         halfRoadWidth = readUnsignedShort();
         horizonOffset = readUnsignedShort();
         readUnsignedShort();
         upperLineColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         lowerLineColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         // The low seven bits are the lane count; the high bit marks a looped track.
         byte laneInfo = (byte)readUnsignedByte();
         laneCount = (byte)(laneInfo & 0x7F);
         isLooped = ((laneInfo & 0x80) != 0);
         channelSettings = new byte[laneCount];
         byte laneMasks = (byte)readUnsignedByte();
         // Example: halfRoadWidth 1000 gives a 160 shoulder and, for three lanes, lanes 560 wide.
         // laneOffset goes to −840, then −560, the centre of the leftmost lane.
         shoulderWidth = halfRoadWidth * 16 / 100;
         // A lane count of 0 throws here and ends the load.
         laneWidth = (halfRoadWidth - shoulderWidth) * 2 / laneCount;
         if (laneCount == 2) {
            laneOffset = -laneWidth;
         } else if (laneCount == 3) {
            laneOffset = -laneWidth - laneWidth / 2;
         } else if (laneCount == 4) {
            laneOffset = -2 * laneWidth;
         } else {
            laneOffset = -laneCount * laneWidth / 2;
         }
         laneOffset += laneWidth / 2;
         leftMask = (laneMasks & 0xF0) >>> 4 & 0xFF &0xF;
         rightMask = (laneMasks & 0xF) & 0xFF &0xF;
         leftLaneCount = 0;
         rightLaneCount = 0;
         // leftLaneCount counts the set bits of rightMask; rightLaneCount counts those also clear
         // in leftMask.
         for (int i = 0; i < laneCount; i++) {
            if ((rightMask >> i & 0x1) == 1) {
               leftLaneCount++;
            }
         }
         for (int i = 0; i < laneCount; i++) {
            if (((rightMask & (leftMask ^ 0xFFFFFFFF)) >> i & 0x1) == 1) {
               rightLaneCount++;
            }
         }
         accentColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         trackLength = readUnsignedShort();
         curvature = new byte[trackLength];
         elevation = new byte[trackLength];
         segmentFlags = new byte[trackLength];
         for (int i = 0; i < trackLength; i++)
         {
            // Only stored values −32..31 survive the shift and byte cast; 10 is kept as 40.
            curvature[i] = (byte)(readByte() << 2);
            elevation[i] = (byte)(readByte() << 2);
            segmentFlags[i] = (byte)readByte();
         }
         sunColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         cloudColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         altTrackColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         altTrackEdgeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         sideColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         widenPerMille = readUnsignedShort();
         heightNum = readUnsignedShort();
         heightDen = readUnsignedShort();
         readUnsignedShort();
         readUnsignedShort();
         readUnsignedShort();
         readUnsignedShort();
         extraCount = readUnsignedShort();
         // With no extras these three arrays are null, so readers must check before indexing.
         if (extraCount != 0)
         {
            counts = new int[extraCount];
            dropTable = new short[extraCount];
            extraHeights = new short[extraCount];
            for (int i = 0; i < extraCount; i++)
            {
               counts[i] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
               dropTable[i] = readShort();
               extraHeights[i] = readShort();
            }
         }
         else
         {
            counts = null;
            dropTable = null;
            extraHeights = null;
         }
         int entityCount;
         entityHeight = new int[entityCount = readUnsignedShort()];
         entityScale = new int[entityCount];
         entityZ = new int[entityCount];
         objectFlags = new byte[entityCount];
         colorData = new byte[entityCount];

         entitySprites = new byte[entityCount][];
         enemyTable = new byte[entityCount][];
         for (int i = 0; i < entityCount; i++)
         {
            // Each entity starts with six bytes. 255 in the first byte means no entitySprites entry;
            // enemyTable gets an entry unless all of the next three are 255.
            byte file_n0 =(byte) readUnsignedByte();
            byte file_n1 =(byte) readUnsignedByte();
            byte file_n2 =(byte) readUnsignedByte();
            byte file_n3 =(byte) readUnsignedByte();
            byte file_n4 =(byte) readUnsignedByte();
            byte file_n5 =(byte) readUnsignedByte();
            if (file_n0 != (byte)255)
            {
               entitySprites[i] = new byte[3];
               entitySprites[i][0] = file_n0;
               entitySprites[i][1] = file_n1;
               entitySprites[i][2] = file_n2;
            }
            if ((file_n3 != (byte)255) || (file_n4 != (byte)255) || (file_n5 != (byte)255))
            {
               enemyTable[i] = new byte[3];
               enemyTable[i][0] = file_n3;
               enemyTable[i][1] = file_n4;
               enemyTable[i][2] = file_n5;
            }
            entityHeight[i] = readUnsignedShort();
            entityScale[i] = readUnsignedShort();
            entityZ[i] = readUnsignedShort();
            objectFlags[i] =(byte) readByte();
            colorData[i] =(byte) readByte();
            // cameraHeight must be set and non-zero before loading. The product stays inside int only
            // while entityScale is below 6554. Example: 100 with cameraHeight 256 gives 1280.
            entityScale[i] = (entityScale[i] * 640 * 512 / (cameraHeight * 100));
         }
         shapeCount = readShort();
         shapePartCounts = new byte[shapeCount];
         shapeParts = new short[shapeCount][][];
         shapeOffsets = new int[shapeCount];
         for (int i = 0; i < shapeCount; i++)
         {
            shapePartCounts[i] =(byte) readByte();
            // The count is a signed byte, so a shape holds at most 127 parts.
            shapeParts[i] = new short[shapePartCounts[i]][];
            shapeOffsets[i] = readUnsignedShort();
            for (int j = 0; j < shapePartCounts[i]; j++)
            {
               byte file_shape_type;
               // Element 0 keeps the type; types 0 to 4 carry 3, 4, 6, 4 and 2 values. Any other
               // code leaves the entry null and reads no payload, so the following bytes are read
               // as the next part.
               if ((file_shape_type =(byte) readByte()) == 0)
               {
                  shapeParts[i][j] = new short[4];
                  shapeParts[i][j][0] = file_shape_type;
                  shapeParts[i][j][1] =(short) readUnsignedByte();
                  shapeParts[i][j][2] =(short) readUnsignedByte();
                  shapeParts[i][j][3] =(short) readUnsignedByte();
               }
               else if (file_shape_type == 1)
               {
                  shapeParts[i][j] = new short[5];
                  shapeParts[i][j][0] = file_shape_type;
                  // Unsigned values above 32767 turn negative when stored as short.
                  shapeParts[i][j][1] =(short) readUnsignedShort();
                  shapeParts[i][j][2] =(short) readUnsignedShort();
                  shapeParts[i][j][3] =(short) readUnsignedShort();
                  shapeParts[i][j][4] =(short) readUnsignedShort();
               }
               else if (file_shape_type == 2)
               {
                  shapeParts[i][j] = new short[7];
                  shapeParts[i][j][0] = file_shape_type;
                  shapeParts[i][j][1] =(short) readUnsignedShort();
                  shapeParts[i][j][2] =(short) readUnsignedShort();
                  shapeParts[i][j][3] =(short) readUnsignedShort();
                  shapeParts[i][j][4] =(short) readUnsignedShort();
                  shapeParts[i][j][5] =(short) readUnsignedShort();
                  shapeParts[i][j][6] =(short) readUnsignedShort();
               }
               else if (file_shape_type == 3)
               {
                  shapeParts[i][j] = new short[5];
                  shapeParts[i][j][0] = file_shape_type;
                  shapeParts[i][j][1] =(short) readUnsignedShort();
                  shapeParts[i][j][2] =(short) readUnsignedShort();
                  shapeParts[i][j][3] =(short) readUnsignedShort();
                  shapeParts[i][j][4] =(short) readUnsignedShort();
               }
               else if (file_shape_type == 4)
               {
                  shapeParts[i][j] = new short[3];
                  shapeParts[i][j][0] = file_shape_type;
                  shapeParts[i][j][1] =(short) readUnsignedShort();
                  shapeParts[i][j][2] =(short) readUnsignedShort();
               }
            }
         }
         keyCount =(short) readUnsignedShort();
         cellEntities = new byte[keyCount];
         frameIndexes = new short[keyCount];
         for (int i = 0; i < keyCount; i++)
         {
            cellEntities[i] =(byte) readUnsignedByte();
            frameIndexes[i] =(short) readUnsignedShort();
         }
         cellTypes = new short[trackLength];
         for (int i = 0; i < trackLength; i++)
         {
            short file_cell;
            // Top nibble 6 (0x6000) marks a cell pointing at an entity. The low 11 bits index
            // cellEntities, which names the entity, and that entity's enemyTable entry must exist.
            // When levelParams[2] is 1 or 3 and the entity's third byte is neither 0 nor 1, the
            // cell is cleared to 0. levelParams must be set before loading.
            if (((file_cell =(short) readUnsignedShort()) & 0xF000) == 24576)
            {
               int cell_id = cellEntities[(file_cell & 0x7FF)] & 0xFF;
               byte cell_car = enemyTable[cell_id][2];
               if (((levelParams[2] == 1) || (levelParams[2] == 3)) && (cell_car != 0) && (cell_car != 1)) {
                  cellTypes[i] = 0;
               } else {
                  cellTypes[i] = file_cell;
               }
            }
            else
            {
               cellTypes[i] = file_cell;
            }
         }
         // The first five slots are reserved; entity i uses slot 5 + i, as cacheTrackImages
         // expects.
         spriteImages = new Image[5 + entityCount][][];
         layers = new int[5 + entityCount][][];
         imageWidths = new int[5 + entityCount][];
         imageHeights = new int[5 + entityCount][];
         imageOffsetX = new int[5 + entityCount][];
         imageOffsetY = new int[5 + entityCount][];
         cellOffsets = new int[5 + entityCount][];
         rivalCount =(byte) readUnsignedByte();
         // Two rows beyond rivalCount are created but never read into, so they stay zero.
         Car.carParams = new int[rivalCount + 2][];
         for (int i = 0; i < rivalCount + 2; i++) {
            Car.carParams[i] = new int[7];
         }
         for (int i = 0; i < rivalCount; i++)
         {
            Car.carParams[i][0] = readUnsignedByte();
            Car.carParams[i][1] = readUnsignedShort();
            Car.carParams[i][2] = readUnsignedByte();
            Car.carParams[i][5] = readUnsignedByte();
            Car.carParams[i][3] = readUnsignedShort();
            Car.carParams[i][4] = Car.carParams[i][5];
            Car.carParams[i][6] = -1;
            // The stored percent becomes a 256-based fraction: 50 becomes 128.
            Car.carParams[i][0] = (short)((Car.carParams[i][0] << 8) / 100);
            Car.carParams[i][2] *= 1000;
         }
         detailScales = new int[3];
         detailScales[0] = 76800;
         detailScales[1] = 69120;
         detailScales[2] = 64000;
         detailHeights = new int[3];
         detailHeights[0] = 32768;
         detailHeights[1] = 29184;
         detailHeights[2] = 26880;
         detailOffsets = new int[3];
         detailOffsets[0] = 0;
         detailOffsets[1] = 2560;
         detailOffsets[2] = 5120;
         isLoading = (isReady = false);
      }
      catch (Exception e1) {}
      closeStream();
   }

   /**
    * With load false, registers each entity's section and actor slot, plus the secondary entity
    * when objectFlags bit 1 is set and its first byte is non-negative. With load true, builds
    * images and then drops entitySprites. After a true call, any further call fails on
    * entitySprites.length until loadTrack runs again, so a false call must come first.
    */
   private static void cacheTrackImages(boolean load)
   {
      int[] frames = new int[1];
      if (load) {
         for (int i = 0; i < entitySprites.length; i++) {
            if (entitySprites[i] != null)
            {
               byte section = entitySprites[i][1];
               // Builds frame 0 once per type, then frees its source data; later entities of the
               // same type skip this.
               if (frameImages[section][0] == null)
               {
                  buildImageInPlace(section, 0, 1);
                  frameData[section] = null;
               }
            }
         }
         System.gc();
      }
      for (int i = 0; i < entitySprites.length; i++) {
         if (entitySprites[i] != null)
         {
            byte spriteIndex = entitySprites[i][0];
            byte section = entitySprites[i][1];
            byte frame = entitySprites[i][2];
            if (load)
            {
               frames[0] = frame;
               int scaleCount = 5;
               if (section == 100) {
                  scaleCount = 3;
               }
               loadImageSet(5 + i, spriteIndex, section, frames, 0, scaleCount);
            }
            else
            {
               markSectionLoaded(section, true, -1);
               addActorSlot(spriteIndex, null);
            }
            if (((objectFlags[i] & 0x2) != 0) && (enemyTable[i] != null)) {
               byte subSpriteIndex = enemyTable[i][0];
               byte subSection = enemyTable[i][1];
               if ((subSpriteIndex >= 0) && (!load))
               {
                  markSectionLoaded(subSection, false, 0);
                  addActorSlot(subSpriteIndex, null);
               }
            }
         }
      }
      if (load)
      {
         for (int i = 0; i < entitySprites.length; i++) {
            if (entitySprites[i] != null)
            {
               byte section = entitySprites[i][1];
               // Frees the per-type images once each entity has its own set in slot 5 + i.
               if (frameImages[section][0] != null) {
                  clearImageSlots(section);
               }
               entitySprites[i] = null;
            }
         }
         entitySprites = null;
      }
      System.gc();
   }

   /**
    * Must run after loadTrack and only once: it reads colorB, colorC and lineY, then drops
    * sectionBytes and lineY.
    */
   private static void buildRoadStrips()
   {
      minStripWidth = 40;
      maxStripWidth = 484;
      roadStrips = new Image[2][256];
      stripHeight = 2;
      byte[][] expanded;
      expandImageData(expanded = new byte[2][], sectionBytes);
      // maxStripWidth lands in the height parameter and minStripWidth in distance. Widths therefore run 40
      // to 484 in steps of 12, giving 38 images per layer, each stripHeight rows tall.
      buildScaledImages(expanded, roadStrips, maxStripWidth, minStripWidth, stripHeight, colorB, colorC, lineY[5], lineY[4], lineY[3]);
      sectionBytes[1] = null;
      sectionBytes[0] = null;
      sectionBytes = null;
      expanded[1] = null;
      expanded[0] = null;
      lineY = null;
      System.gc();
   }

   // Doubles each row's width: copies the left half, then mirrors it into the right half.
   private static void expandImageData(byte[][] expanded, byte[][] original)
   {
      for (int i = 0; i < 2; i++)
      {
         // Layout: width byte, height byte, 768 palette bytes (256 RGB triples), then one index
         // byte per pixel. newWidth is stored in one byte, so width must be at most 127.
         int width = original[i][0] & 0xFF;
         int height = original[i][1] & 0xFF;
         int newWidth = width * 2;
         expanded[i] = new byte[770 + newWidth * height];
         expanded[i][0] =(byte) newWidth;
         expanded[i][1] =(byte) height;
         System.arraycopy(original[i], 2, expanded[i], 2, 768);

         int j = 770;
         int k = 770;
         for (int y = 0; y < height; y++)
         {
            System.arraycopy(original[i], j, expanded[i], k, width);
            j += width;
            k += newWidth;
         }

         j = 770;
         // Writes the left half backwards from the row's end, so "abc" becomes "abccba". The two
         // adjustments below move both cursors to the next row.
         k = 770 + newWidth - 1;
         for (int y = 0; y < height; y++)
         {
            for (int x = newWidth >> 1; x != 0; x--) {
               expanded[i][(k--)] = expanded[i][(j++)];
            }
            k += newWidth + (newWidth >> 1);
            j += newWidth >> 1;
         }
      }
   }
   private static void buildScaledImages(byte[][] expanded, Image[][] images, int maxWidth, int minWidth, int rows, int color1, int color2, int fadeZone1, int fadeZone2, int fadeZone3)
   {
      int[] row = new int[maxWidth * 2];
      int[] palette = new int[256];
      for (int i = 0; i < 2; i++)
      {
         int expandedHeight = expanded[i][1] & 0xFF;

         int c = 0;
         for (int width = minWidth; width <= maxWidth; width += 12)
         {
            int fadeStrength = 0;
            int fadeColor = 0;
            if (width >= fadeZone1)
            {
               // Strength is 0 at fadeZone1 and rises to 256, full color1, at maxWidth; near
               // fadeZone2 it rises toward color2 at minWidth.
               fadeStrength = (width - fadeZone1 << 8) / (maxWidth - fadeZone1);
               fadeColor = color1;
            }
            else if (width <= fadeZone2)
            {
               fadeStrength = (fadeZone2 - width << 8) / (fadeZone2 - minWidth);
               fadeColor = color2;
            }
            if (fadeStrength != 0) {
               blendPalette(palette, expanded[i], fadeColor, fadeStrength, -1);
            } else {
               loadPalette(palette, expanded[i], -1);
            }
            int depth = 256000 / width;
            int sourceRow = depth * (expandedHeight - 1) / fadeZone3;

            scaleMirroredRow(row, palette, expanded[i], 0, width, sourceRow % expandedHeight);

            // Copies the first row into the second, so each image is two identical rows of width
            // pixels.
            System.arraycopy(row, 0, row, width, width);

            images[i][c] = Image.createRGBImage(row, width, rows, false);

            c++;
         }
      }
      System.gc();
   }

   // Scales one source row into the first 'right' entries of row, filling from both ends toward the middle.
   private static void scaleMirroredRow(int[] row, int[] palette, byte[] expanded, int left, int right, int sourceRow) {
      int width = right;
      int rowWidth = expanded[0] & 0xFF;
      // The shift applies to the whole sum, since + binds tighter than <<, so positions are 8.8
      // fixed point. Sampling starts half a step in.
      int rowStart = rowWidth * sourceRow + 768 + 2 << 8;
      int sourceStep = (rowWidth << 8) / right;
      int sourcePos = rowStart + (sourceStep >> 1);
      // Runs from the right end to the middle, writing both ends at once. The result is
      // mirror-symmetric, and only the left half of the source row is sampled.
      for (; right >= width / 2; right--)
      {
         // Blends the two neighbouring source pixels by the fraction; at a whole position or the
         // last byte it copies one pixel.
         if (((sourcePos & 0xFF) > 0) && (sourcePos >> 8 < expanded.length - 1))
         {
            int fraction = sourcePos & 0xFF;
            int pixel0 = palette[(expanded[(sourcePos >> 8)] & 0xFF)];
            int pixel1 = palette[(expanded[((sourcePos >> 8) + 1)] & 0xFF)];
            int blended = ((pixel0 & 0xFF) * (255 - fraction) + (pixel1 & 0xFF) * fraction) / 255 & 0xFF |
                  ((pixel0 & 0xFF00) * (255 - fraction) + (pixel1 & 0xFF00) * fraction) / 255 & 0xFF00 |
                  ((pixel0 & 0xFF0000) * (255 - fraction) + (pixel1 & 0xFF0000) * fraction) / 255 & 0xFF0000 |
                  ((pixel0 & 0xFF000000) * (255 - fraction) + (pixel1 & 0xFF000000) * fraction) / 255 & 0xFF000000;

            row[(left++)] = blended;
            row[right] = blended;
         }
         else
         {
            row[(left++)] = palette[(expanded[(sourcePos >> 8)] & 0xFF)];
            row[right] = palette[(expanded[(sourcePos >> 8)] & 0xFF)];
         }
         sourcePos += sourceStep;
      }
   }

   private static void blendPalette(int[] palette, byte[] expanded, int color, int strength, int transparentIndex)
   {
      int tintRed = (color >> 16 & 0xFF) * strength;
      int tintGreen = (color >> 8 & 0xFF) * strength;
      int tintBlue = (color >> 0 & 0xFF) * strength;
      // Strength is out of 256: 0 keeps the palette, 256 gives the solid color, 128 an even mix.
      int strengthBalance = 256 - strength;
      int i = 2;
      for (int j = 0; j < 256;)
      {
         int red = expanded[(i++)] & 0xFF;
         int green = expanded[(i++)] & 0xFF;
         int blue = expanded[(i++)] & 0xFF;
         // The palette index equal to transparentIndex becomes 0, fully transparent; −1 never matches.
         if (j == transparentIndex)
         {
            palette[(j++)] = 0;
          }
         else palette[(j++)] = (0xFF000000 | (tintRed + red * strengthBalance >> 8) << 16 | (tintGreen + green * strengthBalance >> 8) << 8 | (tintBlue + blue * strengthBalance >> 8));
      }
   }

   private static void loadPalette(int[] palette, byte[] expanded, int transparentIndex)
   {
      int i = 2;
      for (int j = 0; j < 256;)
      {
         int red = expanded[(i++)] & 0xFF;
         int green = expanded[(i++)] & 0xFF;
         int blue = expanded[(i++)] & 0xFF;
         if (j == transparentIndex) {
            palette[(j++)] = 0;
         } else palette[(j++)] = (0xFF000000 | red << 16 | green << 8 | blue << 0);
      }
   }

   private static int blendColors(int color1, int color2, int strength)
   {
      // Clamped at 255: 255 returns color1 and 0 returns color2. A negative strength is not
      // clamped.
      if (strength > 255) {
         strength = 255;
      }
      return (0xFF000000 | ((color1 >> 16 & 0xFF) * strength / 255 + (color2 >> 16 & 0xFF) * (255 - strength) / 255 << 16 | (color1 >> 8 & 0xFF) * strength / 255 + (color2 >> 8 & 0xFF) * (255 - strength) / 255 << 8 | (color1 >> 0 & 0xFF) * strength / 255 + (color2 & 0xFF) * (255 - strength) / 255));
   }

   public static int fixedMul(int a, int b)
   {
      // Widened to long so the full product cannot overflow before the shift. Example: 131072 ×
      // 98304 >> 16 = 196608, i.e. 2.0 × 1.5 = 3.0.
      long c = a;
      c *= b;
      c >>= 16;
      return (int)c;
   }

   // Polynomial sine approximation in 16.16 fixed point.
   public static int fixedSin(int angle)
   {
      // Folds the angle into 0..fixedHalfPi and keeps the sign apart. Angles 0 to 2.5·fixedPi
      // work: past 2·fixedPi the last branch gives a negative angle, and the odd polynomial times
      // −1 restores the right sign, which the sine table's extra entries rely on.
      int sign = 1;
      int y;
      if ((angle > fixedHalfPi) && (angle <= fixedPi)) {
         angle = fixedPi - angle;
      } else if ((angle > fixedPi) && (angle <= fixedPi + fixedHalfPi))
      {
         angle -= fixedPi;
         sign = -1;
      }
      else if (angle > fixedPi + fixedHalfPi)
      {
         angle = (fixedPi << 1) - angle;
         sign = -1;
      }
      // Computes angle·(1 − 0.16605·angle² + 0.0076·angle⁴), from 10882/65536 and 498/65536.
      // Example: angle 65536 (1.0) gives 55152 (0.8416).
      int x = fixedMul(angle, angle);
      y = fixedMul(498, x);

      y -= 10882;
      y = fixedMul(y, x);

      y += 65536;
      y = fixedMul(y, angle);
      return sign * y;
   }

   private static void initSineTable()
   {
      try
      {
         sineTable = new short[2560];
         for (int i = 0; i < 2560; i++)
         {
            // 2048 entries span 2·fixedPi, one full circle, so the 512 entries past 2048 repeat
            // the first quarter. i·fixedPi·2 peaks near 1.05e9, still inside int.
            int lut_angle = i * fixedPi * 2 / 2048;
            // >>4 then /2 scales 65536 down to 2048; readers shift left once more, so lookups
            // return 4096 for 1.0. Example: entry 512 holds 2048.
            sineTable[i] = (short)((fixedSin(lut_angle) >> 4) / 2);
         }
      }
      catch (Exception localException) {}
      System.gc();
   }

   private static int fixedCos(int angle)
   {
      // Angle runs 256 per full circle (×8 gives a 2048 index). Adding 512 moves a quarter circle
      // to turn sine into cosine, and the mask wraps. Example: angle 0 reads index 512 and returns
      // 4096.
      return sineTable[((512 + (angle * 2048 >> 8)) & 0x7FF)] << 1;
   }
   public static final int sinLookup(int angle) {
      // No wrap here: angle·8 must stay below 2560, so angle must be 0..319; a negative angle throws.
      return sineTable[angle * 2048 >> 8] << 1;
   }
   private static void drawDivider(int x, int y)
   {
      graphics.setColor(0);
      // Black lines one pixel above and below span x to x + 176.
      graphics.drawLine(x, y - 1, x + 176, y - 1);
      drawImageAt(frameImages[2][0], x, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawLine(x, y + 1, x + 176, y + 1);
   }
	public static byte[] rawData = null;
	public static int menuTimer;
	public static int menuFrame;
	public static int menuStep;
	public static boolean scrollReverse;
	public static boolean menuFlag;
	public static int[] savedModes;
	public static int[] savedSelections;
	public static String[] infoLines;
	public static Image[] itemsChanged;
	public static int[] scores;
	public static boolean useMetric;
	public static int[] ownedParts;
	public static int newCarsMask;
	public static int newDriversMask;
	public static int newModesMask;
	public static int[] newPartsMask;
	public static int[] selectedParts;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static short[][] cellMetrics;
	public static int tintColor;
	/**
	 * Each table must be ascending for updateUnlocks's tier count.
	 */
	public static int[] driverPrices = {0, 0, 5000, 60000, 120000, 200000};
	public static int[] carPrices = {0, 0, 50000, 120000, 200000, 400000};
	public static int[] modePrices = {0, 0, 20000, 90000};
	public static String[] engineLayouts = {"V", "I", "L"};
	/**
	 * A negative entry is treated as a key press in this frame.
	 */
	public static byte[] keyState;
	public static int currentMode;

	private static void drawRowHighlight(int x, int y, int rowHeight, boolean selected) {
		graphics.setColor(0);
		fillClippedRect(0, y + 1 + rowHeight * selectedIndex - cellMetrics[0][1] / 2 - 2, 176, 2 + cellMetrics[0][1] + 4);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 - 7 + rowHeight * selectedIndex) - 1, Graphics.TOP | Graphics.LEFT);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 + 7 + rowHeight * selectedIndex) + 4, Graphics.TOP | Graphics.LEFT);

		if (selected) {
			buttonSprite.sheet = sprites[3];
			buttonSprite.setAnimation(1);
			buttonSprite.draw(x, y + 1 + rowHeight * selectedIndex);
		}
	}

	private static void drawHighlightAt(int x, int y, int rowOffset, boolean selected) {
		graphics.setColor(0);
		fillClippedRect(0, y + 1 + rowOffset - cellMetrics[0][1] / 2 - 2, 176, 2 + cellMetrics[0][1] + 4);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 - 7 + rowOffset) - 2, Graphics.TOP | Graphics.LEFT);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 + 7 + rowOffset) + 3, Graphics.TOP | Graphics.LEFT);
		if (selected) {
			buttonSprite.sheet = sprites[3];
			buttonSprite.setAnimation(1);
			buttonSprite.draw(x - 5, y + 1 + 18);
		}
	}

	private static void drawRowFrame(int y, int rowHeight) {
		graphics.setColor(0);
		graphics.drawRect(14, y + 1 + rowHeight * selectedIndex - cellMetrics[0][1] / 2, 0x94, 18);
		graphics.setColor(2043745);
		graphics.fillRect(15, (y + 2 + rowHeight * selectedIndex) - cellMetrics[0][1] / 2, 0x93, 17);
	}

	private static void drawSoftKeyLabels(int leftIndex, int rightIndex) {
		buttonSprite.sheet = sprites[3];
		graphics.setColor(16777215);

		// -1 leaves that side empty.
		if (leftIndex != -1) {
			buttonSprite.setAnimation(2);
			buttonSprite.draw(0, 204);
			drawTextBytes(messages[leftIndex], 1, 8, 195, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightIndex != -1) {
			buttonSprite.setAnimation(3);
			buttonSprite.draw(176, 204);
			drawTextBytes(messages[rightIndex], 1, 167, 195, Graphics.BOTTOM | Graphics.RIGHT);
		}

		graphics.setColor(16777215);
	}

	private static boolean anyKeyPressed() {
		for (int key = 1; key < 15; ++key) {
			// A negative entry means pressed; only keys 1..14 are checked.
			if (keyState[key] < 0) {
				return true;
			}
		}

		return false;
	}

	private static void clearFrameKeys() {
		for (int key = 1; key < 15; ++key) {
			keyState[key] = 0;
		}
	}

	private static int handleNavigation(int itemCount, int soundFlags) {
		if (keyState[1] < 0) {
			// Wraps at both ends of i items, so i must be positive. Returns 1 for keys 7 or 8, -1
			// for key 9 alone, and 0 otherwise.
			selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
			scrollOffset = 0;
			return 0;
		}
		if (keyState[2] < 0) {
			selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
			scrollOffset = 0;
			return 0;
		}
		if ((keyState[7] >= 0) && (keyState[8] >= 0)) {
			if (keyState[9] < 0) {
				// Bit 1 of soundFlags sounds the back key; bit 0 sounds the confirm keys.
				if ((soundFlags & 2) != 0) {
					playTrack(3, 1);
				}
				return -1;
			}
			return 0;
		}
		if ((soundFlags & 1) != 0) {
			playTrack(3, 1);
		}
		scrollOffset = 0;
		return 1;
	}

	private static void pushMenuState() {
		glyphSprite.sheet = sprites[0];
		glyphSprite.palette = 0;
		int j;
		if (infoLines != null) {
			for (j = 0;j < infoLines.length;++j) {
				infoLines[j] = null;
			}
		}

		if (itemsChanged != null) {
			for (j = 0;j < itemsChanged.length;++j) {
				itemsChanged[j] = null;
			}
		}

		// The current selectedIndex is saved before the depth increases, and popMenuState
		// reads it back after decreasing.
		savedSelections[menuDepth] = selectedIndex;
		itemsChanged = null;
		scrollReverse = false;
		selectedIndex = 0;
		lastSelection = 0;
		++menuDepth;
		savedModes[menuDepth] = currentMode;

		System.gc();
	}

	private static void popMenuState() {
		int i;
		if (infoLines != null) {
			for (i = 0;i < infoLines.length;++i) {
				infoLines[i] = null;
			}
		}

		if (itemsChanged != null) {
			for (i = 0;i < itemsChanged.length;++i) {
				itemsChanged[i] = null;
			}
		}

		itemsChanged = null;
		scrollReverse = true;
		selectedIndex = 0;
		lastSelection = 0;
		savedModes[menuDepth] = 0;
		// The depth must be at least 1 here, otherwise the arrays are indexed at -1.
		--menuDepth;
		currentMode = savedModes[menuDepth];
		selectedIndex = savedSelections[menuDepth];

		System.gc();
	}

	private static int scrollOffsetFor(int i) {
		if (scrollReverse) {
			int off = -i + (secondItem - 1);

			if (off < 0) {
				off = 0;
			}

			// Rows are 20 pixels apart. Forward, i=7 with secondItem=1 scrolls 40; the offset
			// never goes below 0 before scaling.
			return -off * 20;
		}

		int off = i - 5 + (secondItem - 1);

		if (off < 0) {
			off = 0;
		}

		return off * 20;
	}

	private static void unpackSelection() {
		int i = levelParams[0];
		for (int j = 0;j < 32;++j) {
			if ((selectedParts[i] & 1 << j) != 0) {
				// Inverse of packSelection: bit j sets slot j/4 to j%4. If a nibble has several
				// bits set, the highest one wins.
				levelParams[4 + j / 4] = j % 4;
			}

		}

	}

	private static void packSelection() {
		int i = levelParams[0];
		for (int j = 0;j < 8;++j) {
			int k = levelParams[4 + j];
			// Each of the 8 slots owns one nibble holding a single set bit. Slot 2 with value 3
			// sets bit 11. Values must be 0..3 to stay inside the nibble.
			selectedParts[i] &= ~(15 << j * 4);
			selectedParts[i] |= 1 << j * 4 + k;
		}

	}

	private static void buildCarImages() {
		int i = levelParams[0];
		for (int j = 0;j < carImageIds[i].length;++j) {
			if (j == 0) {
				int k;
				// Locked entries (index at or past unlockedCars) show their stored default
				// variant rather than the chosen one.
				if (i >= unlockedCars) {
					k = carData[i][0][6];
				} else {
					k = levelParams[4];
				}

				buildImageInPlace(carImageIds[i][j], k, 1);
			} else if (j == 1) {
				buildImageInPlace(carImageIds[i][j], 0, 1);
			} else if ((j == 2) && (levelParams[7] != 0)) {
				buildImageInPlace(carImageIds[i][j], levelParams[7] - 1, 1);
			} else if ((j == 3) && (levelParams[6] != 0)) {
				buildImageInPlace(carImageIds[i][j], levelParams[6] - 1, 1);
			}
		}

	}

	private static void updateStatText(int i) {
		int speedPct = 0;
		int powerPct = 0;
		int accelPct = 0;
		int weightPct = 0;
		if (i < unlockedCars) {
			for (int j = 1;j < 8;++j) {
				int k = levelParams[4 + j];
				int bonus;
				// Each slot j has four variants stored at rows j*4+1 to j*4+4. Slot 1 with variant
				// 2 reads row 7.
				if ((bonus = carData[levelParams[0]][j * 4 + 1 + k][2]) != 0) {
					// top three bits select the stat, the rest is the percentage
					int kind = (bonus & 57344) >> 13;
					int amount = bonus & -57345;
					if (kind == 0) {
						accelPct -= amount / 2;
						powerPct += amount;
					} else if (kind == 1) {
						speedPct += amount;
						powerPct += amount;
					} else if (kind == 2) {
						weightPct += amount;
						accelPct += amount / 2;
					} else if (kind == 3) {
						weightPct -= amount;
						accelPct -= amount / 2;
					}
				}
			}

			int speed = carData[i][0][0] + carData[i][0][0] * speedPct / 100;
			int power = carData[i][0][3] + carData[i][0][3] * powerPct / 100;
			int accel = carData[i][0][4] + carData[i][0][4] * accelPct / 100;
			int weight = carData[i][0][5] + carData[i][0][5] * weightPct / 100;
			if (!useMetric) {
				// Scales by 0.62139, so 200 becomes 124.
				speed = speed * 62139 / 100000;
			}

			infoLines[0] = new String(new StringBuffer().append(speed).append(useMetric ? "\u516c\u91cc/\u65f6" : "\u82f1\u91cc/\u65f6").toString());
			infoLines[1] = new String(new StringBuffer().append(engineLayouts[carData[i][0][2]]).append(carData[i][0][1]).append(" ").append(power).append("\u9a6c\u529b").toString());
			infoLines[2] = new String(new StringBuffer().append(weight).append("\u516c\u65a4").toString());
			// Acceleration is stored in tenths: 65 is shown as 6.5.
			infoLines[3] = new String(new StringBuffer().append(accel / 10).append(".").append(accel % 10).append("\u79d2").toString());
		} else {
			infoLines[0] = "????";
			infoLines[1] = "????";
			infoLines[2] = "????";
			infoLines[3] = "????";
		}

	}

	private static void drawCarPreview(int car, int x, int y) {
		buttonSprite.sheet = sprites[5 + car];
		buttonSprite.setAnimation(0);
		buttonSprite.draw(x, y);
		if (levelParams[6] != 0) {
			buttonSprite.setAnimation(5);
			buttonSprite.draw(x, y);
		}

		buttonSprite.setAnimation(2 + levelParams[5]);
		buttonSprite.draw(x, y);
		if (levelParams[7] != 0) {
			buttonSprite.setAnimation(6);
			buttonSprite.draw(x, y);
		}

	}

	private static void updateUnlocks() {
		int i = 0;
		int j = 0;

		// Prices must be ascending, because the count stops at the first unaffordable tier. With
		// money 100000 and modePrices, i reaches 4 and only tiers at or above
		// unlockedModes get new flag bits.
		for (i = 0;i < modePrices.length && money >= modePrices[i];++i) {
			if (i >= unlockedModes) {
				newModesMask |= 1 << i;
			}
		}

		if (unlockedModes < i) {
			// Records how many tiers were gained by this call; it stays untouched when none were.
			scores[24] = i - unlockedModes;
			unlockedModes = i;
		}

		for (i = 0;i < driverPrices.length && money >= driverPrices[i];++i) {
			if (i >= unlockedDrivers) {
				newDriversMask |= 1 << i;
			}
		}

		if (unlockedDrivers < i) {
			scores[25] = i - unlockedDrivers;
			unlockedDrivers = i;
		}

		for (i = 0;i < carPrices.length && money >= carPrices[i];++i) {
			if (i >= unlockedCars) {
				newCarsMask |= 1 << i;
			}
		}

		if (unlockedCars < i) {
			scores[26] = i - unlockedCars;
			unlockedCars = i;
		}

		for (i = 0;i < 6;++i) {
			for (j = 0;j < 32;++j) {
				// 65535 marks an unpriced cell, and prices are in thousands, so a cell needs
				// strictly more money than price*1000. The ownedParts bit makes each cell count
				// only once across calls.
				if ((carData[i][1 + j][1] != 65535) && ((ownedParts[i] & 1 << j) == 0) && (carData[i][1 + j][1] * 1000 < money)) {
					++scores[27];
					ownedParts[i] |= 1 << j;
					newPartsMask[i] |= 1 << j;
				}
			}
		}

	}
	public static int secondItem;
	public static boolean isInit;
	public static String currentPath;
	public static byte[] skipBuffer;
	public static int streamPos;
	public static int entryCount;
	public static int[] entryOffsets;
	public static int dataBase;
	public static int[] entrySizes;

	public static final void closeStream() {
		if (currentPath == null) {
			return;
		}
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception ignore) {
		}
		// -1 marks the stream closed, so openResource will not treat the same path as still open.
		streamPos = -1;
		currentPath = null;
		System.gc();
	}

	public static final boolean openResource(String path) {
		// Reference comparison: only the very same String object reuses the open stream, not an
		// equal one.
		if ((path == currentPath) && (streamPos != -1)) {
			return true;
		}
		closeStream();
		if (skipBuffer == null) {
			skipBuffer = new byte[1024];
		}
		currentPath = path;
		try {
			inputStream = GameCanvas.class.getResourceAsStream(path);
			// header: 16-bit entry count, then one 32-bit little-endian offset per entry
			entryCount = (inputStream.read() & 0xFF) | ((inputStream.read() & 0xFF) << 8);
			// The data area starts after the 2-byte count and the 4-byte offsets. 19 entries give
			// 2 + 76 = 78.
			dataBase = 2 + (entryCount << 2);
			entryOffsets = new int[entryCount];
			entrySizes = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				int lowWord = (inputStream.read() & 0xFF) | ((inputStream.read() & 0xFF) << 8);
				int highWord = (inputStream.read() & 0xFF) | ((inputStream.read() & 0xFF) << 8);
				entryOffsets[i] = lowWord | (highWord << 16);
				if (i != 0) {
					// Sizes come from consecutive offsets, so the last entry has no following
					// offset and its size stays 0.
					entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
				}

			}
			streamPos = dataBase;
			return true;
		} catch (Exception ex) {
		}
		// A missing resource makes getResourceAsStream return null; the first read then throws and
		// ends up here.
		return false;
	}

	public static final void seekEntry(int index) {
		if ((index < 0) || (index >= entryCount)) {
			return;
		}
		int position = entryOffsets[index] + dataBase;
		try {
			// streamPos must match the real stream position: forward seeks only skip, and backward
			// seeks reopen the resource and read from the start.
			if (position >= streamPos) {
				skipBytes(position - streamPos);
			} else {
				// seeking backwards: reopen the resource and read up to the position
				try {
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
				} catch (Exception ignore) {
				}
				System.gc();

				inputStream = GameCanvas.class.getResourceAsStream(currentPath);
				streamPos = 0;
				// Reading into the shared 1024-byte scratch buffer needs skipBuffer allocated, which
				// openResource guarantees.
				skipBytes(position);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final int readBytes(byte[] data, int length) {
		return readBytesAt(data, 0, length);
	}

	private static int readBytesAt(byte[] data, int offset, int length) {
		int readSize = 0;
		try {
			// read may return fewer bytes than asked for, so it is called until length or the end.
			for (int got; readSize < length && (got = inputStream.read(data, offset + readSize, length - readSize)) > 0; readSize += got) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		streamPos += readSize;
		return readSize;
	}

	public static final int readUnsignedByte() {
		try {
			++streamPos;
			// At end of stream, -1 masks to 255; readByte returns -1 instead.
			return inputStream.read() & 0xFF;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	public static final int readByte() {
		try {
			++streamPos;
			return inputStream.read();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	public static final short readShort() {
		try {
			streamPos += 2;
			// Little-endian and sign-extended to short. readUnsignedShort gives 0..65535 for the
			// same bytes.
			return (short) (inputStream.read() & 0xFF | (inputStream.read() & 0xFF) << 8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	private static int readUnsignedShort() {
		try {
			streamPos += 2;
			return (inputStream.read() & 0xFF | (inputStream.read() & 0xFF) << 8) & 0xFFFF;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	private static void skipBytes(int length) {
		try {
			streamPos += length;
			// Only the bytes that read returned count, as it may return fewer than asked for.
			for (int got; length > 0 && (got = inputStream.read(skipBuffer, 0, length > 1024 ? 1024 : length)) > 0; length -= got) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void loadImageSet(int cacheIndex, int spriteIndex, int frameBase, int[] frames, int groupId, int scaleCount) {
		int[] imageOffsets = new int[4];
		SpriteBank spriteSet = sprites[spriteIndex];
		Graphics savedGraphics = graphics;

		layers[cacheIndex] = new int[frames.length][];
		imageWidths[cacheIndex] = new int[frames.length];
		imageHeights[cacheIndex] = new int[frames.length];
		imageOffsetX[cacheIndex] = new int[frames.length];
		imageOffsetY[cacheIndex] = new int[frames.length];
		cellOffsets[cacheIndex] = new int[frames.length + 1];
		spriteImages[cacheIndex] = new Image[frames.length][];

		for (int imageIdx = 0; imageIdx < frames.length; imageIdx++) {
			spriteImages[cacheIndex][imageIdx] = new Image[scaleCount];
		}

		buttonSprite.sheet = spriteSet;
		for (int imageIdx = 0; imageIdx < frames.length; imageIdx++) {
			buttonSprite.setAnimation(frames[imageIdx]);
			buttonSprite.setFrame(0);
			buttonSprite.fillOffsets(imageOffsets);
			int imageWidth = buttonSprite.width;
			int imageHeight = buttonSprite.height;
			Image img = Image.createImage(imageWidth, imageHeight);
			int[] rgbData = new int[imageWidth * imageHeight];
			// The static graphics is pointed at the offscreen image for the rendering below and
			// restored from savedGraphics before returning.
			graphics = img.getGraphics();
			graphics.setColor(16711935);
			fillClippedRect(0, 0, imageWidth, imageHeight);
			int drawX = -imageOffsets[0];
			int drawY = -imageOffsets[1];
			buttonSprite.draw(drawX, drawY);
			img.getRGB(rgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);

			// the background colour in the first pixel becomes transparent
			int color = rgbData[0];
			int rgbLen = imageWidth * imageHeight;

			for (int idx = 0; idx < rgbLen; idx++) {
				if (rgbData[idx] == color) {
					rgbData[idx] = 0;
				}
			}

			layers[cacheIndex][imageIdx] = null;
			imageWidths[cacheIndex][imageIdx] = imageWidth;
			imageHeights[cacheIndex][imageIdx] = imageHeight;
			imageOffsetX[cacheIndex][imageIdx] = drawX;
			imageOffsetY[cacheIndex][imageIdx] = drawY;
			// Slot 0 holds the sprite index; the frame numbers follow from slot 1.
			cellOffsets[cacheIndex][imageIdx + 1] = frames[imageIdx];
			if (imageIdx == 0) {
				cellOffsets[cacheIndex][0] = spriteIndex;
			}

			spriteImages[cacheIndex][imageIdx][0] = Image.createRGBImage(rgbData, imageWidth, imageHeight, true);

			// smaller copies, each one step further tinted toward tintColor
			int scaleStep = 1024 / scaleCount;
			int scale = 1024 - scaleStep;

			for (int copy = 1; copy < scaleCount; copy++) {
				int scaledWidth = (imageWidth * scale) >> 10;
				int scaledHeight = (imageHeight * scale) >> 10;
				int[] scaledRgb = new int[scaledWidth * scaledHeight];

				int firstTinted = (scaleCount >= 4) ? 2 : scaleCount;
				int tint = 0;

				if (copy < firstTinted) {
					tint = 0;
				} else {
					// Tint grows quadratically and tops out at 140/256. With scaleCount 4 (firstTinted
					// 2), copy 1 is untinted, copy 2 gets 35 and copy 3 gets 140. Copies are never
					// tinted when scaleCount is 2 or 3, so the division by scaleCount - firstTinted is
					// never reached with zero.
					tint = ((copy - (firstTinted - 1)) << 8) / (scaleCount - firstTinted);
					tint = (tint * tint >> 8) * 140 >> 8;
				}

				int setR = (tintColor & 0xFF0000) >> 16;
				int setG = (tintColor & 0xFF00) >> 8;
				int setB = tintColor & 0xFF;
				int sourceWeight = 255 - tint;

				for (int y = 0; y < scaledHeight; y++) {
					for (int x = 0; x < scaledWidth; x++) {
						// Nearest-neighbour sampling about the centre: each target pixel maps back
						// through the 10-bit scale factor to a source pixel, so the shrunken copy
						// stays centred on the original.
						int sourceIndex = ((((x - (scaledWidth >> 1)) << 10) / scale) + (imageWidth >> 1)) + ((((y - (scaledHeight >> 1)) << 10) / scale) + (imageHeight >> 1)) * imageWidth;
						int color2 = rgbData[sourceIndex];
						int r2 = color2 & 0xFF0000;
						int g2 = color2 & 0xFF00;
						int b2 = color2 & 0xFF;

						if (tint != 0) {
							r2 = (((r2 >> 16) * sourceWeight) + (setR * tint)) >> 8;
							g2 = (((g2 >> 8) * sourceWeight) + (setG * tint)) >> 8;
							b2 = ((b2 * sourceWeight) + (setB * tint)) >> 8;

							// Only RGB is blended; the alpha byte is kept, so pixels cleared to 0
							// earlier stay invisible after tinting.
							color2 = color2 & ~0xFFFFFF | (r2 << 16) | (g2 << 8) | b2;
						}

						scaledRgb[y * scaledWidth + x] = color2;
					}

				}

				spriteImages[cacheIndex][imageIdx][copy] = Image.createRGBImage(scaledRgb, scaledWidth, scaledHeight, true);
				scale -= scaleStep;
			}
		}

		if (sprites[spriteIndex] == null) {
			spriteSet.load();
		}

		buttonSprite.sheetData = null;
		buttonSprite.sheet = null;
		graphics = savedGraphics;
		System.gc();
	}
	public static byte[][] musicData;

	private static void clearMusicTrack(int index) {
		if (musicData == null) {
			return;
		}
		musicData[index] = null;
	}

	private static void clearAllMusic() {
		if (musicData == null) {
			return;
		}
		try {
			for (int i = 0;i < 19;++i) {
				clearMusicTrack(i);
			}

			musicData = null;
			System.gc();
		} catch (Exception ignore) {
		}
	}

	private static void loadMusicTrack(int index, int groupMask) {
		try {
			// Bit 0 marks a track as loadable, and the remaining bits must overlap groupMask: 37
			// with groupMask 4 loads.
			if ((musicType[index] & 1) == 0) {
				return;
			}

			if ((musicType[index] & groupMask) == 0) {
				return;
			}

			if (musicData == null) {
				musicData = new byte[19][];
			}

			seekEntry(index);
			int size = entrySizes[index];

			musicData[index] = new byte[size];
			readBytes(musicData[index], size);
		} catch (Exception ignore) {
		}
	}

	private static void loadMusicBank(int groupMask) {
		openResource("/BGM.pak");
		for (int i = 0;i < 19;++i) {
			loadMusicTrack(i, groupMask);
		}

		closeStream();
		System.gc();
	}
	public static Player musicPlayer;
	public static int preparedTrack = -1;
	/**
	 * One entry per track in BGM.pak; the loops over 19 tracks rely on this length.
	 */
	public static byte[] musicType = {
			11, 11, 11, 7, 37, 37, 5, 0, 0, 0,
			13, 0, 0, 29, 0, 0, 0, 0, 37
	};

	private static void prepareTrack(int id) {
		if (soundLevel == 0) {
			return;
		}
		if ((id < 0) || (id >= 19)) {
			return;
		}
		if ((musicData == null) || (musicData[id] == null)) {
			return;
		}
		// Requesting the current track again keeps the existing player untouched.
		if (preparedTrack == id) {
			return;
		}
		boolean isStarted = false;
		boolean isPrefetched = false;

		if ((musicPlayer != null) && (preparedTrack >= 0)) {
			// The old player is stopped, released and closed before it is replaced.
			isStarted = musicPlayer.getState() == Player.STARTED;
			isPrefetched = musicPlayer.getState() == Player.PREFETCHED;
		}

		try {
			if (isStarted || isPrefetched) {
				if (musicPlayer.getState() == Player.STARTED) {
					musicPlayer.stop();
				}
				if (musicPlayer.getState() == Player.PREFETCHED) {
					musicPlayer.deallocate();
				}
				musicPlayer.close();
			}

			// The new player is only realized and prefetched here, not started. preparedTrack
			// changes only if both calls succeed.
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[id]), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			preparedTrack = id;
		} catch (Exception ignore) {
		}
	}
    public static int loadDelay;
    public static Image[] textImages;
    public static int ammo;
    public static int boostTimer;
    public static int bannerTimer;
    public static int crashTimer;
    public static short bonusAmount;
    public static byte[] readBuffer;
    public static int lastFlags;
    public static int displayTimer;
    public static int displayFrom;
    public static int displayTo;
    public static int focalLength;
    public static int clipTop;
    public static int sliceCount;
    public static int[] sliceClipBottom;
    public static int speedLineShift = 0;

    private static void drawWorld() {
        // One tenth of the gap in sliceX between slice 3 and slice 0.
        speedLineShift = (sliceX[3] - sliceX[0]) / 10;
        // slices are drawn from the farthest to the nearest
        for (int slice = sliceCount - 1; slice >= 0; slice--) {
            resetClip();
            // Each slice may only paint from clipTop down to its sliceClipBottom entry, so nearer slices
            // drawn later cover it.
            intersectClip(0, clipTop, 176, sliceClipBottom[slice] - clipTop);
            int kind;
            int depth;
            // The checkered band appears only on kind-0 slices deeper than 500, which also keeps
            // the division below nonzero.
            if ((kind = sliceSegment[slice]) == 0 && (depth = sliceZ[slice]) > 500) {
                // black and white checkered band across the road
                int left = halfRoadWidth * -1 + sliceX[slice];
                int right = halfRoadWidth + sliceX[slice];
                int bottom = 500 + sliceY[slice];
                int top = 800 + sliceY[slice];
                // This is a 16.16 fixed-point projection scale. With focalLength 256 and depth
                // 1000 the scale is 16777, so x = 500 lands 127 px right of the screen centre at
                // 88. x times scale must stay within int range.
                int scale = (focalLength << 16) / depth;
                int screenLeft = 88 + (left * scale >> 16);
                int screenRight = 88 + (right * scale >> 16);
                int screenBottom = centerY - (bottom * scale >> 16);
                int screenTop = centerY - (top * scale >> 16);
                // The two rows start on opposite colours, so the band is a checkerboard. Column
                // positions are taken as eighths of the full width, so the last column ends near
                // the right edge despite rounding.
                for (int row = 0; row < 2; row++) {
                    int checker = row & 1;
                    for (int column = 0; column < 8; column++) {
                        if (checker == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillClippedRect(((screenRight - screenLeft) * column >> 3) + screenLeft, ((screenBottom - screenTop) * row >> 1) + screenTop, screenRight - screenLeft >> 3, screenBottom - screenTop >> 1);
                        checker = checker + 1 & 1;
                    }
                }
            }
            short cellType;
            // Shapes are drawn for cell types whose top nibble is 5, or for odd-kind slices in a
            // wall mode. Only slices 1 to 14 qualify, and the shape commands below also read the
            // sliceX, sliceZ and sliceY entries of slice + 1 up to slice + 3.
            if ((((cellType = cellTypes[kind]) & 0xf000) == 20480 || (cellMode[slice] & 3) != 0 && (sliceSegment[slice] & 1) == 1) && slice != 0 && slice < 15) {
                int mirrored = cellType & 0x800;
                int shapeIndex = cellType & 0x7ff;
                if ((cellMode[slice] & 3) != 0) {
                    shapeIndex = 0;
                }
                int sliceDepth;
                int fog;
                if ((sliceDepth = sliceZ[slice]) >= fogStart) {
                    // Fog rises linearly from 0 at fogStart to 255 at depth 8000. With fogStart
                    // 4000 and depth 6000 it is 127.
                    fog = (sliceDepth - fogStart) * 255 / (8000 - fogStart);
                } else {
                    fog = 0;
                }
                // The colour carries over from part to part, so a colour command must come before
                // the shapes it paints. Until then shapes are drawn in black.
                int color = 0;
                if (sliceDepth > 500) {
                    // each shape part is a color, rectangle, triangle, line or side wall command
                    for (int part = 0; part < shapePartCounts[shapeIndex]; part++) {
                        short[] shape;
                        if ((shape = shapeParts[shapeIndex][part])[0] == 0) {
                            // shape[1..3] are red, green and blue. For example, (255, 128, 0)
                            // becomes 0xFF8000.
                            color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                            if (fog != 0) {
                                color = blendColors(fogColor, color, fog);
                            }
                        } else if (shape[0] == 1) {
                            int x1;
                            int x2;
                            if (mirrored != 0) {
                                // Mirroring negates x and swaps the edges, so x1 stays the left
                                // edge.
                                x1 = -shape[1] - shape[3] + sliceX[slice];
                                x2 = -shape[1] + sliceX[slice];
                            } else {
                                x1 = shape[1] + sliceX[slice];
                                x2 = shape[1] + shape[3] + sliceX[slice];
                            }
                            int y1 = shape[2] + sliceY[slice];
                            int y2 = shape[2] + shape[4] + sliceY[slice];
                            if (sliceZ[slice] != 0) {
                                int scale = (focalLength << 16) / sliceZ[slice];
                                int left = 88 + (x1 * scale >> 16);
                                int right = 88 + (x2 * scale >> 16);
                                int bottom = centerY - (y1 * scale >> 16);
                                int top = centerY - (y2 * scale >> 16);
                                graphics.setColor(color);
                                fillClippedRect(left, top, right - left, bottom - top);
                            }
                        } else if (shape[0] == 2) {
                            short packed1 = shape[2];
                            short packed2 = shape[4];
                            short packed3 = shape[6];
                            // the top two bits pick the slice relative to this one
                            int offset1;
                            // Shifting the sign-extended short right by 14 gives -2 to 1, and
                            // negatives map to 2 and 3, so each point can sit 0 to 3 slices ahead.
                            // The low 13 bits are its height. For example, 0x4064 means the next
                            // slice at height 100.
                            int slice1 = (offset1 = packed1 >> 14) >= 0 ? slice + offset1 : slice + (4 + offset1);
                            int y1 = packed1 & 0x1fff;
                            int offset2;
                            int slice2 = (offset2 = packed2 >> 14) >= 0 ? slice + offset2 : slice + (4 + offset2);
                            int y2 = packed2 & 0x1fff;
                            int offset3;
                            int slice3 = (offset3 = packed3 >> 14) >= 0 ? slice + offset3 : slice + (4 + offset3);
                            int y3 = packed3 & 0x1fff;
                            int x1;
                            int x2;
                            int x3;
                            if (mirrored != 0) {
                                x1 = -shape[1] + sliceX[slice1];
                                x2 = -shape[3] + sliceX[slice2];
                                x3 = -shape[5] + sliceX[slice3];
                            } else {
                                x1 = shape[1] + sliceX[slice1];
                                x2 = shape[3] + sliceX[slice2];
                                x3 = shape[5] + sliceX[slice3];
                            }
                            if (sliceZ[slice2] != 0 && sliceZ[slice1] != 0 && sliceZ[slice3] != 0) {
                                int scale1 = (focalLength << 16) / sliceZ[slice1];
                                int scale2 = (focalLength << 16) / sliceZ[slice2];
                                int scale3 = (focalLength << 16) / sliceZ[slice3];
                                int screenX1 = 88 + (x1 * scale1 >> 16);
                                int screenX2 = 88 + (x2 * scale2 >> 16);
                                int screenX3 = 88 + (x3 * scale3 >> 16);
                                int screenY1 = centerY - ((y1 + sliceY[slice1]) * scale1 >> 16);
                                int screenY2 = centerY - ((y2 + sliceY[slice2]) * scale2 >> 16);
                                int screenY3 = centerY - ((y3 + sliceY[slice3]) * scale3 >> 16);
                                graphics.setColor(color);
                                fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
                            }
                        } else if (shape[0] == 3) {
                            int startSlice = slice;
                            int endSlice = slice;
                            int startY = shape[2];
                            int endY = shape[4];
                            // the top bit moves the point to the next slice
                            if ((startY & 0x8000) != 0) {
                                startSlice = slice + 1;
                                // Subtracting -32768 clears the sign of the widened short. For
                                // example, 0x8064 reads as -32668 and becomes 100.
                                startY -= -32768;
                            }
                            if ((endY & 0x8000) != 0) {
                                endSlice = slice + 1;
                                endY -= -32768;
                            }
                            int startX;
                            int endX;
                            if (mirrored != 0) {
                                startX = -shape[1] + sliceX[startSlice];
                                endX = -shape[3] + sliceX[endSlice];
                            } else {
                                startX = shape[1] + sliceX[startSlice];
                                endX = shape[3] + sliceX[endSlice];
                            }
                            if (sliceZ[startSlice] != 0 && sliceZ[endSlice] != 0) {
                                int startScale = (focalLength << 16) / sliceZ[startSlice];
                                int endScale = (focalLength << 16) / sliceZ[endSlice];
                                int screenStartX = 88 + (startX * startScale >> 16);
                                int screenEndX = 88 + (endX * endScale >> 16);
                                int screenStartY = centerY - ((startY + sliceY[startSlice]) * startScale >> 16);
                                int screenEndY = centerY - ((endY + sliceY[endSlice]) * endScale >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(screenStartX, screenStartY, screenEndX, screenEndY);
                            }
                        } else if (shape[0] == 4) {
                            int sides = shape[1];
                            short inset = shape[2];
                            if (mirrored != 0) {
                                // Mirroring swaps the right-wall bit (1) and the left-wall bit
                                // (2). The value 3 stays 3.
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (sliceZ[slice] != 0 && sliceZ[slice + 1] != 0) {
                                int nearScale = (focalLength << 16) / sliceZ[slice];
                                int farScale = (focalLength << 16) / sliceZ[slice + 1];
                                int nearY = centerY - (sliceY[slice] * nearScale >> 16);
                                int farY = centerY - (sliceY[slice + 1] * farScale >> 16);
                                graphics.setColor(color);
                                // The right wall fills from the inset edge to the screen's right
                                // edge at 176. The triangle covers the slanted part between the
                                // near and far edges, and the rectangle covers the rest beyond the
                                // outer corner.
                                if ((sides & 1) != 0) {
                                    int nearX = 88 + ((inset + sliceX[slice]) * nearScale >> 16);
                                    int farX = 88 + ((inset + sliceX[slice + 1]) * farScale >> 16);
                                    int cornerX;
                                    int cornerY;
                                    if (nearX > farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    fillTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillClippedRect(cornerX, farY, 176 - cornerX, nearY - farY);
                                }
                                // The left wall mirrors the right wall and fills towards x = 0.
                                if ((sides & 2) != 0) {
                                    int nearX = 88 + ((-inset + sliceX[slice]) * nearScale >> 16);
                                    int farX = 88 + ((-inset + sliceX[slice + 1]) * farScale >> 16);
                                    int cornerX;
                                    int cornerY;
                                    if (nearX < farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    fillTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillClippedRect(0, farY, cornerX - 0, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }
            short objectCell = cellTypes[sliceSegment[slice]];
            if ((cellMode[slice] & 3) == 2) {
                int left = boxLeft[slice];
                int right = boxRight[slice];
                int wallBottom = boxTop[slice];
                int gapBottom = boxBottom[slice];
                int wallColor;
                int gapColor;
                // Even kinds use the sun and cloud colours, odd kinds the alternate track colours.
                if ((sliceSegment[slice] & 1) == 0) {
                    wallColor = sunColor;
                    gapColor = cloudColor;
                } else {
                    wallColor = altTrackColor;
                    gapColor = altTrackEdgeColor;
                }
                int fog;
                // Bits 8 to 15 of cellMode hold a precomputed fog amount. Zero means no blending.
                if ((fog = cellMode[slice] >> 8 & 0xff) != 0) {
                    wallColor = blendColors(fogColor, wallColor, fog);
                    gapColor = blendColors(fogColor, gapColor, fog);
                }
                graphics.setColor(wallColor);
                // When the previous slice also has a wall mode, the band starts at that slice's
                // gap top so the walls join up. Otherwise it reaches up to clipTop.
                if (slice > 0 && cellMode[slice - 1] != 0) {
                    int prevLeft = boxLeft[slice - 1];
                    int prevRight = boxRight[slice - 1];
                    int prevTop = boxBottom[slice - 1];
                    fillClippedRect(prevLeft, prevTop, left - prevLeft, wallBottom - prevTop);
                    fillClippedRect(right, prevTop, prevRight - right, wallBottom - prevTop);
                    graphics.setColor(gapColor);
                    fillClippedRect(left, prevTop, right - left, gapBottom - prevTop);
                } else {
                    fillClippedRect(0, clipTop, left, wallBottom - clipTop);
                    fillClippedRect(right, clipTop, 176 - right, wallBottom - clipTop);
                    graphics.setColor(gapColor);
                    fillClippedRect(left, clipTop, right - left, gapBottom - clipTop);
                }
            } else if ((cellMode[slice] & 3) == 1) {
                int left = boxLeft[slice];
                int right = boxRight[slice];
                int bottom = boxTop[slice];
                int top = boxBottom[slice];
                // The frame widens by widenPerMille thousandths of the opening on each side. For
                // example, a 100 px opening with widenPerMille 250 gains 25 px per side.
                int widen = (right - left) * widenPerMille / 1000;
                int raise = (bottom - top) * heightNum / heightDen;
                int outerLeft = left - widen;
                int outerRight = right + widen;
                int outerTop = bottom - raise;
                int color = sideColor;
                int fog;
                if ((fog = cellMode[slice] >> 8 & 0xff) != 0) {
                    color = blendColors(fogColor, color, fog);
                }
                graphics.setColor(color);
                fillClippedRect(outerLeft, outerTop, left - outerLeft, bottom - outerTop);
                fillClippedRect(right, outerTop, outerRight - right, bottom - outerTop);
                fillClippedRect(left, outerTop, right - left, top - outerTop);
            }
            // Actors are drawn without the slice band clip so they can overlap nearer road.
            resetClip();
            if (sliceCarCount[slice] > 0) {
                // This continue also skips the roadside sprite below for slices beyond 12.
                if (slice > 12) {
                    continue;
                }
                // low 12 bits give the actor type, the high bits its index
                for (int index = 0; index < sliceCarCount[slice]; index++) {
                    short actor;
                    // The value 0 is the player. Types 3, 5 and 6 are compared whole, so they only
                    // match index 0. For example, 0x2002 draws enemies[2].
                    if ((actor = sliceCars[slice][index]) == 0) {
                        player.drawPlayer(slice);
                    } else if ((actor & 0xfff) == 2) {
                        enemies[actor >> 12].draw(slice);
                    } else if ((actor & 0xfff) == 1) {
                        rivals[actor >> 12].draw(slice);
                    } else if (actor == 3) {
                        chaseCar.draw(slice);
                    } else if (actor == 5) {
                        backgroundCar.draw(slice);
                    } else if ((actor & 0xfff) == 4) {
                        trafficCars[actor >> 12].draw(slice);
                    } else if (actor == 6) {
                        bonusCar.draw(slice);
                    }
                }
            }
            // The band clip is restored so the roadside sprite is cut by nearer slices.
            resetClip();
            intersectClip(0, clipTop, 176, sliceClipBottom[slice] - clipTop);
            // A top nibble of 3 (0x3000) marks a roadside sprite. Bit 11 mirrors it, and the low
            // 11 bits index the frame tables.
            if ((objectCell & 0xf000) == 12288 && slice < 12) {
                int mirrored = objectCell & 0x800;
                int spriteIndex = objectCell & 0x7ff;
                short spriteX = frameIndexes[spriteIndex];
                int spriteKind;
                // Sprite kinds with bit 7 set are never drawn here. Other kinds index entityHeight,
                // entityScale and the image tables from entry 5 on.
                if (((spriteKind = cellEntities[spriteIndex] & 0xff) & 0x80) == 0) {
                    int x = spriteX + sliceX[slice];
                    // The 500 added here keeps sprites only on slices with positive sliceZ, and it
                    // also guards the division.
                    int spriteDepth = sliceZ[slice] + 500;
                    int y = sliceY[slice] + entityHeight[spriteKind];
                    if (spriteDepth > 500) {
                        int screenX = 88 + x * focalLength / spriteDepth;
                        int screenY = centerY - y * focalLength / spriteDepth;
                        int size;
                        int width;
                        int height;
                        int offsetX;
                        int offsetY;
                        // size is the on-screen scale in 1/512 units. With entityScale 1024,
                        // focalLength 256 and depth 1000, size is 262, and a 40 px wide image
                        // shrinks to 20 px. At 512 or more the full image size is passed.
                        if ((size = entityScale[spriteKind] * focalLength / spriteDepth) < 512) {
                            width = imageWidths[5 + spriteKind][0] * size >> 9;
                            height = imageHeights[5 + spriteKind][0] * size >> 9;
                            offsetX = imageOffsetX[5 + spriteKind][0] * size >> 9;
                            offsetY = imageOffsetY[5 + spriteKind][0] * size >> 9;
                            // Far sprites would otherwise round down to zero size and vanish.
                            if (width < 1) {
                                width = 1;
                            }
                            if (height < 1) {
                                height = 1;
                            }
                        } else {
                            width = imageWidths[5 + spriteKind][0];
                            height = imageHeights[5 + spriteKind][0];
                            offsetX = imageOffsetX[5 + spriteKind][0];
                            offsetY = imageOffsetY[5 + spriteKind][0];
                        }
                        drawBestFitImage(spriteImages[5 + spriteKind][0], size, screenX, screenY, offsetX, offsetY, mirrored, width, height, imageWidths[5 + spriteKind][0]);
                    }
                }
            }
        }
        resetClip();
    }

    private static void drawHud() {
        applyOffset(0, 0);
        // On exit the top 36 px and bottom 24 px bars are repainted, and drawing then goes back to
        // the top bar clip.
        if (fullRedraw) {
            graphics.setColor(skyColor);
            setClipRect(0, 0, 176, 36);
            fillClippedRect(0, 0, 176, 36);
            graphics.setColor(accentColor);
            setClipRect(0, 180, 176, 24);
            fillClippedRect(0, 180, 176, 24);
            setClipRect(0, 0, 176, 36);
        }

        // The play area spans y 36 to 180.
        setClipRect(0, 36, 176, 144);
        // Direction arrows are hidden while snapshotTimer runs, past stageCount, and in mode 3
        // once canAdvance holds.
        if (snapshotTimer <= 0 && stage <= stageCount && (levelParams[2] != 3 || !canAdvance())) {
            int direction;
            if ((direction = segmentFlags[player.segment] & 3) != 0) {
                // The arrow animation restarts only when the direction differs from the last
                // frame's flags. Otherwise it keeps playing.
                if ((lastFlags & 3) != direction) {
                    directionArrow.setAnimation(direction - 1);
                    directionArrow.setFrame(0);
                }

                directionArrow.draw(88, 60);
            }

            // lastFlags is refreshed only while the arrows are eligible. After a pause, a repeated
            // direction therefore does not restart the animation.
            lastFlags = segmentFlags[player.segment];
        }

        drawHudBars();
        setClipRect(0, 180, 176, 24);
        if (fullRedraw || player.state != 0 || player.speed == 0) {
            graphics.setColor(accentColor);
            fillClippedRect(137, 185, 21, 18);
            graphics.setColor(16777215);
            drawNumber(displaySpeed(player.speed), 0, 158, 199, Graphics.BOTTOM | Graphics.RIGHT);
        }

        setClipRect(0, 0, 176, 36);
        // 500 is the cap on distance set in triggerEvent, so the button shows once it is full.
        if (levelParams[2] != 3 && levelParams[2] != 1 && distance == 500) {
            // Bit 3 of animFrame toggles the two button frames every 8 frames.
            if ((animFrame >> 3 & 1) == 0) {
                buttonSprite.setAnimation(15);
            } else {
                buttonSprite.setAnimation(17);
            }

            buttonSprite.draw(68, 94);
        }

        setClipRect(0, 36, 176, 144);
        if (bannerTimer > 0 && !paused && stage <= stageCount && currentMode != 45 && briefingDone) {
            buttonSprite.sheet = sprites[23];
            // Stage 1 uses frame 29, and each later stage the next frame.
            buttonSprite.setAnimation(29 + stage - 1);
            buttonSprite.draw(158, 163);
            buttonSprite.setAnimation(28);
            buttonSprite.draw(156, 163);
            if (levelParams[2] == 1) {
                buttonSprite.setAnimation(26);
            } else {
                buttonSprite.setAnimation(27);
            }

            buttonSprite.draw(156, 163);
        }
    }

    private static void applyEvent(boolean subtract, int points, int distanceGain, int progressGain, int scoreIndex, int countIndex) {
        // An active boost doubles every award, penalties included.
        int gained = points * (boostTimer > 0 ? 2 : 1);
        distance += distanceGain;
        bonusProgress += progressGain;
        // In mode 3 a penalty takes from ammo, which is clamped at 0, while the score entry is
        // lowered without a floor. Negative points (events 24 and 27) turn this into a gain.
        if (levelParams[2] == 3 && subtract) {
            ammo -= gained;
            if (ammo < 0) {
                ammo = 0;
            }

            scores[scoreIndex] += -gained;
        } else {
            ammo += gained;
            scores[scoreIndex] += gained;
        }

        // A countIndex of -1 means the event has no occurrence counter.
        if (countIndex != -1) {
            ++scores[countIndex];
        }
    }

    public static final void triggerEvent(int event) {
        int mode = levelParams[2];
        switch (event) {
            case 1:
                // Time-based awards fire once per 1000 ms of accumulated frameDelta, and the
                // remainder is kept. For example, at 40 ms per frame the 26th frame reaches 1040
                // and keeps 40.
                driftOffset += frameDelta;
                if (driftOffset > 1000) {
                    driftOffset -= 1000;
                    applyEvent(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                bombTimer += frameDelta;
                if (bombTimer > 1000) {
                    bombTimer -= 1000;
                    applyEvent(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                applyEvent(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (player.speed > 0) {
                    bonusTimer += frameDelta;
                    if (bonusTimer > 1000) {
                        bonusTimer -= 1000;
                        applyEvent(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    cachedStat += frameDelta;
                    if (cachedStat > 1000) {
                        cachedStat -= 1000;
                        applyEvent(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (player.speed > 14222) {
                    // Progress grows by one per 256 speed units above 14222.
                    applyEvent(false, 50, 3, (player.speed - 14222) / 256, 17, -1);
                }
                break;
            case 8:
                if (mode != 3 && player.speed > 10667) {
                    // For example, speed 13227 gives (2560 >> 8) * 10 + 50 = 150. The subtraction
                    // binds before the shift.
                    bonusAmount = (short) ((player.speed - 10667 >> 8) * 10 + 50);
                    applyEvent(true, bonusAmount, 5, 2, 19, -1);
                    playTrack(17, 1);
                    takeSnapshot = true;
                    snapshotTimer = 4000;
                }
                break;
            case 9:
                applyEvent(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                applyEvent(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27:
                {
                    int points = 250;
                    // Event 27 is the negative form of 14 and is relabeled so the combo below
                    // treats it as 14.
                    if (event == 27) {
                        points = -250;
                        event = 14;
                    }
                    applyEvent(true, points, 5, 15, 7, 6);
                    break;
                }
            case 15:
            case 16:
                applyEvent(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24:
                {
                    int points = 2000;
                    if (event == 24) {
                        points = -2000;
                    }
                    applyEvent(true, points, 15, 200, 5, 4);
                    break;
                }
            case 20:
            case 21:
                applyEvent(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                applyEvent(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                applyEvent(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                // From stage 2 on, event 26 returns before the clamps and the combo update.
                if (stage >= 2) {
                    return;
                }
                break;
            default:
                break;
        }

        if (distance > 500) {
            distance = 500;
        }

        // nitroCount never exceeds 8. Each full 100 of progress adds one level, and the remainder is
        // discarded. For example, 250 adds 2 levels and drops the 50.
        if (nitroCount >= 8) {
            bonusProgress = 0;
            nitroCount = 8;
        } else if (bonusProgress >= 100) {
            bonusProgress /= 100;
            nitroCount += bonusProgress;
            bonusProgress = 0;
            if (nitroCount > 8) {
                nitroCount = 8;
            }
        }

        // comboType is event + 18. A new combo starts when the timer has run out or the event
        // ranks higher than the current one.
        if (event >= 1 && (comboTimer <= 0 || event + 18 > comboType)) {
            // The continuous events 1 to 5 start a combo only once comboTimer has reached -3000 or
            // below.
            if (event <= 5 && comboTimer > -3000) {
                return;
            }

            comboType = event + 18;
            comboTimer = 1000;
        }
    }

    public static final void spendNitro() {
        // bonusMax is recomputed only when no animation is running. For example, nitroCount = 3 with
        // progress 40 gives 14 + 30 + 6 = 50.
        if (nitroAnimTimer <= 0) {
            if (nitroCount > 0) {
                bonusMax = 14 + (nitroCount - 1) * 15;
                bonusMax += bonusProgress * 15 / 100;
            } else {
                bonusMax = bonusProgress * 14 / 100;
            }

            bonusTarget = bonusMax;
        }

        nitroAnimTimer = 4000;
        // nitroCount is decremented down to 0, where bonusCurrent becomes 0.
        nitroCount = Math.max(0, nitroCount - 1);
        if (nitroCount > 0) {
            bonusCurrent = 14 + (nitroCount - 1) * 15;
        } else {
            bonusCurrent = 0;
        }

    }

    public static final void startDisplay() {
        slowMotionTimer = 1800;
        // A pending bonusTarget takes priority over bonusCurrent as the start of the 30-unit span.
        if (bonusTarget != 0) {
            displayFrom = bonusTarget;
            displayTo = bonusTarget + 30;
        } else {
            displayFrom = bonusCurrent;
            displayTo = bonusCurrent + 30;
        }
    }

    // Timing
    public static long endTime;

    // Game state
    public static int miscCounter;

    // The winnings and combo type drawHudBars drew last
    public static int lastWinnings;
    public static int lastCombo;

    // Font tables and texts
    public static short[][] glyphIndex;

    public static int impactSpeed;

    /**
     * Stake amounts for race type 1, indexed by levelParams[3], which the mode 1 HUD needs within
     * 0..2.
     */
    public static int[] rewardLevels = {10000, 20000, 50000};

    // Persistent state for timer logic across ticks
    public static int prevDistance;

    // Timers
    public static int chaseTimer;
    public static int spawnTimer;

    // Digit buffer
    public static final byte[] digitBuffer = new byte[10];


    private static void drawHudBars() {
        if (paused)
            return;
        // Spreads the incremental redraws over six frames: tick 0 does the distance bar, 3 the
        // score, 4 the rank icon, and 5 the points icon and local score. Each "last drawn" value
        // is only saved on its own tick.
        int currentHudTick = animFrame % 6;

        // Clear frame trigger when combo expires
        if (comboType != lastCombo)
            currentHudTick = -1;

        int gameMode = levelParams[2];

        buttonSprite.sheet = sprites[23];
        setClipRect(0, 180, 176, 26);

        int rivalsLeft = 0;
        // Counts the first rivalCount Car.carParams rows whose column 4 is positive. The count selects
        // points icon frame 18 + count.
        for (int i = 0; i < rivalCount; i++) {
            if (Car.carParams[i][4] > 0)
                rivalsLeft++;
        }

        // Animated score update
        if (nitroAnimTimer > 0) {
            // Moves linearly from bonusCurrent to bonusMax as nitroAnimTimer goes from 0 to 4000. It
            // multiplies before dividing to keep precision. For example, 14 + (74 - 14) * 2000 /
            // 4000 = 44.
            int animatedValue = bonusCurrent + ((bonusMax - bonusCurrent) * nitroAnimTimer / 4000);
            int delta = animatedValue - bonusTarget;
            // Only a shrinking bar needs work here. Frame 2 is redrawn inside the strip between
            // the new width and the old one, offset by the bar's x of 16.
            if (delta < 0) {
                setClipRect(16 + animatedValue, 190, delta * -1, 14);
                buttonSprite.setAnimation(2);
                buttonSprite.draw(88, 102);
            }
            bonusTarget = animatedValue;
        } else if (bonusTarget != 0) {
            if (nitroCount > 0) {
                // Bar width in pixels. Level 0 spans 0..14, and each further level adds 15. Level
                // 2 at 40% gives 14 + 15 + 6 = 35, and level 0 at 50% gives 7.
                bonusCurrent = 14 + ((nitroCount - 1) * 15);
                bonusCurrent += (bonusProgress * 15) / 100;
            } else {
                bonusCurrent = (bonusProgress * 14) / 100;
            }

            buttonSprite.setAnimation(2);
            buttonSprite.draw(88, 102);
            graphics.setColor(accentColor);
            fillClippedRect(1, 193, 12, 10);
            buttonSprite.setAnimation(5 + nitroCount); // Indicator
            buttonSprite.draw(88, 102);

            if (ammo < nitroCount)
                alertSprite.setAnimation(3);
            ammo = nitroCount;

            if (bonusCurrent > 0) {
                setClipRect(16, 190, bonusCurrent, 14);
                buttonSprite.setAnimation(4);
                buttonSprite.draw(88, 102);
            }
            bonusTarget = 0;
        }

        // --- Draw HUD indicators ---
        setClipRect(0, 180, 176, 24);
        if (!alertSprite.hidden)
            alertSprite.draw(88, 102);

        // When set, every HUD element is repainted. Otherwise the else branch redraws only what
        // differs from the recorded values.
        if (fullRedraw) {
            if (useMetric)
                buttonSprite.setAnimation(1);
            else
                buttonSprite.setAnimation(0);
            buttonSprite.draw(88, 102);

            buttonSprite.setAnimation(38);
            buttonSprite.draw(88, 102);

            buttonSprite.setAnimation(2);
            buttonSprite.draw(88, 102);

            if (bonusTarget != 0) {
                graphics.setColor(accentColor);
                fillClippedRect(1, 193, 12, 10);
                buttonSprite.setAnimation(5 + ammo);
                buttonSprite.draw(88, 102);
                ammo = nitroCount;
                setClipRect(16, 190, bonusTarget, 14);
                buttonSprite.setAnimation(4);
                buttonSprite.draw(88, 102);
            } else {
                graphics.setColor(accentColor);
                fillClippedRect(1, 193, 12, 10);
                buttonSprite.setAnimation(5 + nitroCount);
                buttonSprite.draw(88, 102);
                ammo = nitroCount;
                if (nitroCount > 0) {
                    bonusCurrent = 14 + ((nitroCount - 1) * 15);
                    bonusCurrent += (bonusProgress * 15) / 100;
                } else {
                    bonusCurrent = (bonusProgress * 14) / 100;
                }

                if (bonusCurrent != 0) {
                    setClipRect(16, 190, bonusCurrent, 14);
                    buttonSprite.setAnimation(4);
                    buttonSprite.draw(88, 102);
                }
            }

            // score label and digits
            if (gameMode == 1) {
                setClipRect(0, 0, 176, 36);
                graphics.setColor(skyColor);
                fillClippedRect(110, 0, 64, cellMetrics[0][1]);
                graphics.setColor(13311);

                try {
                    byte[] label = messages[50];
                    // The label is drawn at -1/-1 and +1/+1 in 0x0033FF, then in white at the
                    // centre, which gives a two-tone edge. A decoding failure skips the whole
                    // label and reward.
                    String text = new String(label, "UTF-8");
                    int y = cellMetrics[0][1];
                    drawText(text, 0, 128, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    drawText(text, 0, 130, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.setColor(16777215); // white text
                    drawText(text, 0, 129, y, Graphics.BOTTOM | Graphics.RIGHT);
                    int reward = rewardLevels[levelParams[3]];
                    // suffixType 2 makes drawDigits append " $" after eight digit slots.
                    drawDigits(reward, 0, 174, y, Graphics.BOTTOM | Graphics.RIGHT, 2);
                } catch (Exception ex) {
                }
            } else {
                setClipRect(0, 0, 176, 36);
                graphics.setColor(skyColor);
                fillClippedRect(122, -4, 52, 14);
                drawDigits(hudWinnings, 0, 174, -4, Graphics.TOP | Graphics.RIGHT, 2);
            }
            setClipRect(0, 0, 176, 36);

            // icon
            buttonSprite.setAnimation(29 + playerRank);
            buttonSprite.draw(88, 100);
            setClipRect(0, 0, 176, 36);
            buttonSprite.setAnimation(28);
            buttonSprite.draw(88, 100);
            setClipRect(0, 0, 176, 36);

            // points icon
            buttonSprite.setAnimation(18 + rivalsLeft);
            buttonSprite.draw(88, 100);

            // distance bar
            if (gameMode != 1 && gameMode != 3) {
                buttonSprite.setAnimation(15);
                buttonSprite.draw(68, 94);
                // Scales 500 distance units to 68 pixels, so 250 gives 34. A distance above 500
                // gives a fill wider than 68.
                int fill = (distance * 68) / 500;
                if (fill > 0) {
                    setClipRect(87, 0, fill, 42);
                    buttonSprite.setAnimation(16);
                    buttonSprite.draw(68, 94);
                }
            }

            // local score
            if (gameMode == 2) {
                setClipRect(0, 0, 176, 36);
                graphics.setColor(16777215);
                drawStringBytes(racePoints + " PTS", 0, 175, 32, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            // Incremental update
            if (ammo != nitroCount && (nitroAnimTimer < 0 || nitroCount < ammo)) {
                graphics.setColor(accentColor);
                fillClippedRect(1, 193, 12, 10);
                buttonSprite.setAnimation(5 + nitroCount);
                buttonSprite.draw(88, 102);
                if (ammo < nitroCount)
                    alertSprite.setAnimation(3);
                ammo = nitroCount;
            }

            if (nitroAnimTimer <= 0) {
                // Update progress bar
                int width;
                if (nitroCount > 0) {
                    width = 14 + ((nitroCount - 1) * 15) + (bonusProgress * 15) / 100;
                } else {
                    width = (bonusProgress * 14) / 100;
                }

                int delta = width - bonusCurrent;
                if (delta > 0) {
                    setClipRect(16 + bonusCurrent, 190, delta, 14);
                    buttonSprite.setAnimation(4);
                    buttonSprite.draw(88, 102);
                } else if (delta < 0) {
                    setClipRect(16 + width, 190, delta * -1, 14);
                    buttonSprite.setAnimation(2);
                    buttonSprite.draw(88, 102);
                }
                bonusCurrent = width;
            }

            // Score, rank icon and points icon are each repainted only on their own tick, after
            // their area is filled with skyColor.
            setClipRect(0, 0, 176, 144);
            // Redraw score
            if (gameMode != 1 && hudWinnings != lastWinnings && currentHudTick == 3) {
                graphics.setColor(skyColor);
                fillClippedRect(122, -4, 52, 17);
                graphics.setColor(16777215); // White
                drawDigits(hudWinnings, 0, 174, -4, Graphics.TOP | Graphics.RIGHT, 2);
            }
            // Redraw icon
            if (lastIcon != playerRank && currentHudTick == 4) {
                graphics.setColor(skyColor);
                fillClippedRect(2, 1, 27, 18);
                buttonSprite.setAnimation(29 + playerRank);
                buttonSprite.draw(88, 100);
            }
            if (rivalsLeft != lastPts && currentHudTick == 5) {
                graphics.setColor(skyColor);
                fillClippedRect(43, 1, 12, 9);
                buttonSprite.setAnimation(18 + rivalsLeft);
                buttonSprite.draw(88, 100);
            }

            // distance bar
            if (gameMode != 1 && gameMode != 3 && cursor != distance && currentHudTick == 0) {
                // Uses the same 68/500 scale plus 107. The clip at x - 20 then starts at 87 for a
                // distance of 0, matching the full redraw. Going from 250 to 300 clips x 121,
                // width 6.
                int oldX = (cursor * 68) / 500;
                oldX += 107;
                int newX = (distance * 68) / 500;
                newX += 107;

                // Growing draws frame 16 over only the new strip. Shrinking paints the background
                // and redraws the empty frame 15 under the clip.
                if (cursor < distance && newX - oldX > 0) {
                    setClipRect(oldX - 20, 0, newX - oldX, 42);
                    buttonSprite.setAnimation(16);
                    buttonSprite.draw(68, 94);
                }
                if (cursor != distance && oldX - newX > 0) {
                    setClipRect(newX - 20, 0, oldX - newX, 42);
                    graphics.setColor(skyColor);
                    fillClippedRect(87, -1, 15, 13);
                    fillClippedRect(102, 1, 53, 11);
                    buttonSprite.setAnimation(15);
                    buttonSprite.draw(68, 94);
                }
            }
        }

        // Combo message
        if ((gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3) && comboType != lastCombo) {
            setClipRect(0, 0, 176, 41);
            graphics.setColor(skyColor);
            if (gameMode == 2)
                fillClippedRect(0, 18, 136, 23);
            else
                fillClippedRect(0, 18, 176, 23);

            if (comboTimer > 0) {
                // Only combo types 19 and above have text. Lower types leave the strip blank.
                if (comboType >= 19) {
                    if (gameMode == 2) {
                        graphics.setColor(16777215);
                        drawTextBytes(messages[comboType], 0, 67, 19, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // Combo label + value
                        try {
                            String text = new String(messages[comboType], "UTF-8");
                            if (gameMode == 1 && comboType == 44) {
                                int segmentsLeft;
                                int distanceLeft;

                                segmentsLeft = trackLength - player.segment + rivalLead;
                                // Multiplying by 1000 and dividing by 100 is ×10. The non-metric
                                // path then scales by 109/100 for yards, so 50 becomes "500 M" or
                                // "545 Y".
                                distanceLeft = segmentsLeft*1000/100;

                                if (!useMetric) {
                                    distanceLeft = distanceLeft * 109 / 100;
                                }
                                text =  text + " "+ distanceLeft;
                                if (useMetric) {
                                    text = text + " M";
                                } else {
                                    text = text + " Y";
                                }
                            }
                            graphics.setColor(16777215);
                            drawText(text, 0, 88, 18, Graphics.TOP | Graphics.HCENTER);
                        } catch (Exception ex) {
                        }
                    }
                }
            } else {
                comboType = 18;
            }
        }

        // Local score
        if (gameMode == 2 && racePoints != lastRacePoints) {
            setClipRect(0, 0, 176, 36);
            graphics.setColor(skyColor);
            fillClippedRect(135, 22, 40, 9);
            graphics.setColor(16777215);
            drawStringBytes(racePoints + " PTS", 0, 175, 32, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Remember what was drawn
        lastCombo = comboType;
        if (currentHudTick == 0)
            cursor = distance;
        if (currentHudTick == 3)
            lastWinnings = hudWinnings;
        if (currentHudTick == 4)
            lastIcon = playerRank;
        if (currentHudTick == 5)
            lastPts = rivalsLeft;
        if (currentHudTick == 5)
            lastRacePoints = racePoints;
    }

    /**
     * Only applies to kinds 3 and 1, and other kinds add nothing. A kind 1 car whose Car.carParams
     * column 6 is 0..2 earns 2. racePoints is a byte, so totals past 127 wrap negative.
     */
    public static final void addPoints(Car car) {
        if (car.kind == 3) {
            racePoints += 1;
        } else if (car.kind == 1) {
            int hits = Car.carParams[car.slot][6] + 1;
            if (hits >= 1 && hits <= 3) {
                racePoints += 2;
            } else {
                racePoints += 1;
            }
        }
    }

    /**
     * Events are raised only for collisions involving a kind 0 car. While the other car still
     * runs (life() > 0), the event depends on its kind, mode and position. Otherwise mode 3 uses
     * slot-based events, and other modes may add points first.
     */
    public static final void reportEvent(Car playerCar, Car otherCar) {
        int gameMode = levelParams[2];

        if (playerCar.kind == 0) {
            if (otherCar.life() > 0) {
                if (otherCar.kind == 2) {
                    if (gameMode == 3)
                        triggerEvent(25);
                    else
                        triggerEvent(10);
                } else if (otherCar.kind == 1) {
                    if (gameMode == 3) {
                        if (otherCar.slot == 0)
                            triggerEvent(27);
                        else
                            triggerEvent(22);
                    } else if (otherCar.variant == 1) {
                        if (impactSpeed < 800)
                            triggerEvent(12);
                        else
                            triggerEvent(11);
                    } else if (otherCar.depth < 1400) {
                        triggerEvent(13);
                    } else {
                        triggerEvent(14);
                    }
                } else if (otherCar.kind == 3) {
                    if (otherCar.depth < 1400)
                        triggerEvent(15);
                    else
                        triggerEvent(16);
                } else {
                    triggerEvent(9);
                }
            } else {
                if (gameMode == 3) {
                    if (otherCar.slot == 0)
                        triggerEvent(24);
                    else
                        triggerEvent(23);
                } else {
                    if (gameMode == 2) {
                        addPoints(otherCar);
                    }

                    if (otherCar.kind == 3) {
                        triggerEvent(20);
                    } else if (otherCar.kind == 1) {
                        triggerEvent(18);
                    }
                }
            }
        } else if (otherCar.kind == 0) {
            if (gameMode == 2)
                triggerEvent(17);
        }
    }

    /**
     * deltaTime is added to counters that fire once they reach a threshold and then restart at 0.
     */
    private static void updateTimers(int deltaTime) {
        if (levelParams[2] == 1) {
            if (currentMode == 44) {
                int stake = levelParams[3];
                // Mode 1 with currentMode 44: levelParams[3] picks which car is refilled. A value
                // of 2 runs both timers. A counter keeps its total while its car is active.
                if ((stake == 0 || stake == 2) && !chaseCar.active) {
                    chaseTimer += deltaTime;
                    if (chaseTimer >= 5000) {
                        Car.startChase();
                        chaseTimer = 0;
                    }
                }

                if ((stake == 1 || stake == 2) && !backgroundCar.active) {
                    spawnTimer += deltaTime;
                    if (spawnTimer >= 5000) {
                        Car.placeBackgroundCar();
                        spawnTimer = 0;
                    }
                }
            }

            // Overwrites Car.carParams row 0 before setup and start, because the rival is bound to slot
            // 0. Each spawn multiplies stats[4] by 1.5 again, so repeated spawns compound.
            if (stage == 2 && player.segment == 3 && !rivals[0].active && rivalLead < trackLength) {
                Car.carParams[0][0] = 243;
                Car.carParams[0][1] = 0;
                Car.carParams[0][2] = 300000;
                Car.carParams[0][3] = 150;
                Car.carParams[0][5] = 130;
                Car.carParams[0][4] = 130;
                rivals[0].stats[4] *= 150;
                rivals[0].stats[4] /= 100;
                rivals[0].slot = 0;
                rivals[0].active = true;
                rivals[0].setup(player.segment, player.speed, rivalLead * 1000);
                rivals[0].mode = 3;
                rivals[0].fuel = player.fuel;
                rivals[0].start();
            }

            if (stage >= 2 && !rivals[0].active)
                awaitingStart = true;


            // Fires at progress 1 and every multiple of 50, and keeps firing on every call while
            // progress stays there. It is held back while combo 38, 39 or 44 is showing.
            if ((player.segment % 50 == 0 || player.segment == 1) && player.segment != 0 && stage < 2 && player.fuel != 0 && comboType != 38 && comboType != 39 && comboType != 44)
                triggerEvent(26);
        } else if (levelParams[2] == 0 || levelParams[2] == 2) {
            // Spawns gated by the distance travelled
            if (prevDistance > distance) {
                // A drop in distance pulls prevDistance down, so crossing a threshold again
                // re-awards.
                prevDistance = distance;
            }

            // Each award fires once, on the call that first enters its band. A jump from below 190
            // straight past 345 awards only placeBackgroundCar.
            if (distance >= 190 && distance < 345) {
                if (prevDistance < 190)
                    Car.startChase();
            } else if (distance >= 345 && distance < 420) {
                if (prevDistance < 345)
                    Car.placeBackgroundCar();
            } else if (distance >= 420 && distance < 500) {
                // On the first call inside 420..500, or once spawnTimer reaches 5000, placeBonus
                // runs when the progress/stage condition holds, and the timer restarts.
                if (prevDistance >= 420 && spawnTimer < 5000)
                    spawnTimer += deltaTime;
                else if (player.segment <= trackLength - 20 || stage < stageCount) {
                    Car.placeBonus();
                    spawnTimer = 0;
                }
            } else if (distance >= 500) {
                // Past 500, placeBackgroundCar runs on every call. startChase runs every 10000 of deltaTime,
                // and the timer is held at 0 while chaseCar is active.
                if (chaseCar.active) {
                    chaseTimer = 0;
                } else if (chaseTimer >= 10000) {
                    Car.startChase();
                    chaseTimer = 0;
                } else {
                    chaseTimer += deltaTime;
                }

                Car.placeBackgroundCar();
            }

            // Must stay last, so the band checks above compare against the previous call's
            // distance.
            prevDistance = distance;
        }
    }


    /**
     * Returns the UTF-8 bytes with line breaks inserted, or null on any failure. A maxWidth below
     * 15 makes maxWidth / 15 zero, and the division throws into the catch.
     */
    private static byte[] wrapText(byte[] bytes, int maxWidth) {
        byte[] result = null;
        int width = 0;

        try {
            String str = new String(bytes, "UTF-8");
            int estimatedLength = str.length() + str.length() / (maxWidth / 15);
            StringBuffer output = new StringBuffer(estimatedLength);

            for (int i = 0; i < str.length(); i++) {
                // collapse runs of spaces
                if (i <= 0 || str.charAt(i) != ' ' || str.charAt(i - 1) != ' ') {
                    char ch = str.charAt(i);

                    if (str.charAt(i) == '\n') {
                        width = 0;
                        output.append('\n');
                    } else {
                        output.append(str.charAt(i));

                        // These widths must match drawText's. Otherwise wrapped lines measure
                        // differently when drawn.
                        if (ch == ' ') {
                            width += 4;
                        } else if ((ch >= '0' && ch <= '9') || ch == ':' || ch == '.') {
                            width += 7;
                        } else if (ch == 'f' || ch == 'L' || ch == 'I' || ch == 'C' || ch == 'S'
                                || ch == 'F' || ch == 't' || ch == 'i' || ch == 'j' || ch == 'E') {
                            width += 6;
                        } else if (ch == 'l') {
                            width += 5;
                        } else if (ch == 'W' || ch == '@' || ch == 'm') {
                            width += 10;
                        } else if (ch >= '!' && ch <= 'z') {
                            width += 8;
                        } else {
                            width += 16;
                        }

                        // wrap if near max width
                        if (width + 14 >= maxWidth) {
                            output.append('\n');
                            width = 0;
                        }
                    }
                }
            }

            result = output.toString().getBytes("UTF-8");
        } catch (Exception ex) {
        }

        return result;
    }

    private static void drawText(String text, int font, int x, int y, int anchor) {
        short[] glyphs = glyphIndex[font];
        short[] metrics = cellMetrics[font];
        // Height is the font's cell height plus 18 per newline, matching the 18-pixel line step
        // below. A trailing newline counts toward the height but draws no line.
        int textHeight = metrics[1];
        int lineY = y;
        glyphSprite.setAnimation(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                textHeight += 18;
            }
        }
        // vertical anchor: bottom or center
        if ((anchor & Graphics.BOTTOM) != 0) {
            lineY -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            lineY -= textHeight >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            // measure the current line
            int lineWidth = 0;
            int lineEnd;
            char ch;
            // Advances are fixed per character class rather than read from smallFont. Measuring
            // and drawing must use the same table.
            for (lineEnd = i; lineEnd < text.length() && (ch = text.charAt(lineEnd)) != '\n'; lineEnd++) {
                if (ch == ' ') {
                    lineWidth += 4;
                } else if ((ch >= '0' && ch <= '9') || ch == ':' || ch == '.') {
                    lineWidth += 7;
                } else if (ch == 'f' || ch == 'L' || ch == 'I' || ch == 'C' || ch == 'S'
                        || ch == 'F' || ch == 'i' || ch == 't' || ch == 'j' || ch == 'E') {
                    lineWidth += 6;
                } else if (ch == 'l') {
                    lineWidth += 5;
                } else if (ch == 'W' || ch == '@' || ch == 'm') {
                    lineWidth += 10;
                } else if (ch >= '!' && ch <= 'z') {
                    lineWidth += 8;
                } else {
                    lineWidth += 16;
                }
            }
            // horizontal anchor: right or center
            int lineX = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                // The -1 puts the last pixel of the line on x.
                lineX -= lineWidth - 1;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= lineWidth >> 1;
            }
            graphics.setFont(smallFont);
            // Leaves i on the '\n', which the outer loop's i++ then skips.
            for (; i < lineEnd; i++) {
                char c = text.charAt(i);
                int code = c & 0xff;
                if (c == '~') {
                    // '~' draws a glyph from the sprite font
                    glyphSprite.setFrame(glyphs[code]);
                    glyphSprite.draw(lineX, lineY);
                    lineX += 16;
                } else if (c == ' ') {
                    lineX += 4;
                } else if ((c >= '0' && c <= '9') || c == ':' || c == '.') {
                    graphics.drawChar(c, lineX, lineY, 0);
                    lineX += 7;
                } else if (c == 'f' || c == 'L' || c == 'I' || c == 'C' || c == 'S'
                        || c == 'F' || c == 'i' || c == 't' || c == 'j' || c == 'E') {
                    graphics.drawChar(c, lineX, lineY, 0);
                    lineX += 6;
                } else if (c == 'l') {
                    graphics.drawChar(c, lineX, lineY, 0);
                    lineX += 5;
                } else if (c == 'W' || c == '@' || c == 'm') {
                    graphics.drawChar(c, lineX, lineY, 0);
                    lineX += 10;
                } else if (c >= '!' && c <= 'z') {
                    graphics.drawChar(c, lineX, lineY, 0);
                    lineX += 8;
                } else {
                    graphics.drawChar(c, lineX, lineY, 0);
                    lineX += 16;
                }
            }
            lineY += 18;
        }
    }

    private static void drawTextBytes(byte[] bytes, int font, int x, int y, int anchor) {
        try {
            drawText(new String(bytes, "UTF-8"), font, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    private static void drawNumber(int value, int font, int x, int y, int anchor) {
        drawDigits(value, font, x, y, anchor, 0);
    }

    /**
     * Fills the shared 10-byte digitBuffer right-aligned, using 10 - suffixType digit slots padded
     * with spaces. 0 prints as "0". Extra leading digits are dropped. suffixType 0, 2 or 4 fills
     * every byte, while other values leave stale bytes from an earlier call.
     */
    private static void drawDigits(int value, int font, int x, int y, int anchor, int suffixType) {
        for (int i = 0; i < digitBuffer.length - suffixType; i++) {
            if (value > 0) {
                digitBuffer[(digitBuffer.length - (i + 1 + suffixType))] = (byte) ((value % 10) + 0x30);
            } else {
                if (i == 0)
                    digitBuffer[(digitBuffer.length - (i + 1 + suffixType))] = 0x30; // '0'
                else
                    digitBuffer[(digitBuffer.length - (i + 1 + suffixType))] = 0x20; // ' '
            }
            value /= 10;
        }
        // Add suffix based on type
        if (suffixType == 2) {
            digitBuffer[(digitBuffer.length - suffixType)] = 0x20; // ' '
            digitBuffer[(digitBuffer.length - suffixType + 1)] = 0x24; // '$' (dollar sign)
        } else if (suffixType == 4) {
            int offset = digitBuffer.length - suffixType;

            // suffixType 4 leaves six digit slots, followed by "KM/H" or " MPH".
            if (useMetric) {
                // km/h
                digitBuffer[offset] = 0x4b; // 'K'
                digitBuffer[offset + 1] = 0x4d; // 'M'
                digitBuffer[offset + 2] = 0x2f; // '/'
                digitBuffer[offset + 3] = 0x48; // 'H'
            } else {
                // mph
                digitBuffer[offset] = 0x20; // ' '
                digitBuffer[offset + 1] = 0x4d; // 'M'
                digitBuffer[offset + 2] = 0x50; // 'P'
                digitBuffer[offset + 3] = 0x48; // 'H'
            }
        }
        drawBytes(digitBuffer, font, x, y, anchor);
    }

    private static void drawStringBytes(String text, int font, int x, int y, int anchor) {
        byte[] buf = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // The cast keeps only the low 8 bits, so only characters up to 0xFF come through
            // unchanged.
            buf[i] = (byte) text.charAt(i);
        }
        drawBytes(buf, font, x, y, anchor);
    }

   public static int frameCount;
   public static int[] intBuffer;
   public static boolean vibrate;
   public static int selection;
   public static String message;
   public static int[][] tables;
   public static boolean slowMotion;
   // Pairs of (amplitude, speed) per shake direction
   public static byte[] shakeTable = {0, 1, 4, 6, 6, 6, 6, 8};
   public static byte shakeOffsetX;
   public static byte shakeOffsetY;
   public static byte shakeDirection;
   public static short shakeDuration;
   public static short shakeElapsed;
   public static short shakePhaseX;
   public static short shakePhaseY;
   public static byte lastOffsetX = 0;
   public static byte lastOffsetY = 0;

   private static void drawBytes(byte[] ids, int fontIndex, int destX, int destY, int anchor) {
      short[] glyphs = glyphIndex[fontIndex];
      int lineWidth = 0;
      int textHeight = cellMetrics[fontIndex][1];
      int x = destX;
      int y = destY;
      glyphSprite.setAnimation(0);

      // Measure the first line's width and the total text height
      for (int c = 0; c < ids.length; c++) {
         int id;
         if ((id = ids[c] & 255) < glyphs.length) {
            if (id == 10) {
               textHeight += cellMetrics[fontIndex][1];
            } else if (textHeight == cellMetrics[fontIndex][1]) {
               if (id == 32 || glyphs[id] < 0) {
                  lineWidth += cellMetrics[fontIndex][2];
               } else {
                  glyphSprite.setFrame(glyphs[id]);
                  lineWidth += glyphSprite.width + cellMetrics[fontIndex][0];
               }
            }
         }
      }

      if ((anchor & Graphics.RIGHT) != 0) {
         x -= lineWidth - 1;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= lineWidth >> 1;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= textHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= textHeight >> 1;
      }

      for (int c = 0; c < ids.length; c++) {
         int id;
         // Ids outside the glyph table are drawn as id 32, though the first line's measuring pass
         // skips them.
         if ((id = ids[c] & 255) >= glyphs.length) {
            id = 32;
         }

         if (id == 10) {
            x = destX;
            lineWidth = 0;

            // Measure the next line to align it
            for (int i = c + 1; i < ids.length && (id = ids[i] & 255) != 10; i++) {
               if (id >= glyphs.length || id == 32 || glyphs[id] < 0) {
                  lineWidth += cellMetrics[fontIndex][2];
               } else {
                  glyphSprite.setFrame(glyphs[id]);
                  lineWidth += glyphSprite.width + cellMetrics[fontIndex][0];
               }
            }

            if ((anchor & Graphics.RIGHT) != 0) {
               x -= lineWidth - 1;
            } else if ((anchor & Graphics.HCENTER) != 0) {
               x -= lineWidth >> 1;
            }

            y += cellMetrics[fontIndex][1];
         } else if (glyphs[id] < 0) {
            x += cellMetrics[fontIndex][2];
         } else {
            glyphSprite.setFrame(glyphs[id]);
            glyphSprite.draw(x, y);
            x += glyphSprite.width + cellMetrics[fontIndex][0];
         }
      }
   }

   private static Image renderTextImage(String text, int fontIndex, int anchor) {
      int lineWidth = 0;
      int maxH = 18;
      int maxW = 0;

      // Estimate the text size from per-character widths
      for (int i = 0; i < text.length(); i++) {
         char c;
         if ((c = text.charAt(i)) == '\n') {
            if (maxW < lineWidth) {
               maxW = lineWidth;
            }

            lineWidth = 0;
            maxH += 18;
         } else if (c == ' ') {
            lineWidth += 4;
         } else if ((c < '0' || c > '9') && c != ':' && c != '.') {
            if (c == 'f' || c == 'L' || c == 'I' || c == 'C' || c == 'S' || c == 'F' || c == 't' || c == 'i' || c == 'j' || c == 'E') {
               lineWidth += 6;
            } else if (c == 'l') {
               lineWidth += 5;
            } else if (c == 'W' || c == '@' || c == 'm') {
               lineWidth += 10;
            } else if (c >= '!' && c <= 'z') {
               lineWidth += 8;
            } else {
               lineWidth += 16;
            }
         } else {
            lineWidth += 7;
         }

         if (lineWidth > maxW) {
            maxW = lineWidth;
         }
      }

      // Empty text or text made only of newlines gives no image.
      if (maxW <= 0) {
         return null;
      }

      // Example: "12:30" is five 7-pixel characters, so the image is 36 by 19.
      maxW++;
      maxH++;
      int tx = 0;
      int ty = 0;
      if ((anchor & Graphics.RIGHT) != 0) {
         tx = maxW;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         tx = maxW >> 1;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         ty = maxH;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         ty = maxH >> 1;
      }

      int backupColor = graphics.getColor();
      Graphics backupGraphics = graphics;
      Image image = Image.createImage(maxW, maxH);
      int[] textPixels = new int[maxW * maxH];
      // drawText draws through the static graphics, so it is pointed at the offscreen image and
      // restored before returning.
      graphics = image.getGraphics();
      // Magenta background serves as the transparency key
      graphics.setColor(16711935);
      fillClippedRect(0, 0, maxW, maxH);
      graphics.setColor(backupColor);
      if (backupColor != 16777215) {
         // Draw an outline in the current color, then the text in white on top
         ++tx;
         ++ty;
         drawText(text, fontIndex, tx - 1, ty, anchor);
         drawText(text, fontIndex, tx, ty - 1, anchor);
         drawText(text, fontIndex, tx + 1, ty, anchor);
         drawText(text, fontIndex, tx, ty + 1, anchor);
         graphics.setColor(16777215);
      }

      drawText(text, fontIndex, tx, ty, anchor);
      image.getRGB(textPixels, 0, maxW, 0, 0, maxW, maxH);
      // The device may not show pure magenta exactly, so pixels are compared against the color it
      // actually produces.
      int transparentColor = displayColor(16711935);

      for (int i = 0; i < maxW * maxH; i++) {
         if ((textPixels[i] & 16777215) == transparentColor) {
            // This leaves the alpha byte zero, so createRGBImage with alpha processing makes the
            // key pixels transparent.
            textPixels[i] = 16777215;
         }
      }

      graphics = backupGraphics;
      return Image.createRGBImage(textPixels, maxW, maxH, true);
   }

   private static Image renderUtf8Image(byte[] bytes, int fontIndex, int anchor) {
      Image textImg = null;

      try {
         textImg = renderTextImage(new String(bytes, "UTF-8"), fontIndex, anchor);
      } catch (Exception e) {
      }

      return textImg;
   }

   public static void startShake(int duration, int dirX, int dirY) {
      shakeDuration = (short)duration;
      // Low three bits hold the X direction, the next three the Y direction
      shakeDirection = (byte)(dirX << 0 | dirY << 3);
      shakeElapsed = 0;
      shakeOffsetX = 0;
      shakeOffsetY = 0;
      shakePhaseX = (short)randomRange(0, 127);
      shakePhaseY = (short)randomRange(0, 127);
      // The device only vibrates when vibration is enabled and no track is playing.
      if (!anyTrackPlaying() && vibrate) {
         Display.getDisplay(cMIDlet.instance).vibrate(shakeDuration);
      }
   }

   private static void stopShake() {
      shakeDirection = 0;
      shakeElapsed = 0;
      shakeOffsetX = 0;
      shakeOffsetY = 0;
      if (!anyTrackPlaying()) {
         Display.getDisplay(cMIDlet.instance).vibrate(0);
      }

      applyOffset(shakeOffsetX, shakeOffsetY);
   }

   private static void updateShake(int delta) {
      // While in slow motion or paused the offset is frozen and elapsed time does not advance.
      if (!slowMotion && !paused && shakeDirection != 0) {
         if (shakeElapsed > shakeDuration) {
            stopShake();
         } else {
            // Angle advances 256 units per second of shake, times the direction's speed; masking
            // with 255 wraps it onto a 256-step circle, and shakePhaseX/shakePhaseY give each shake a random
            // starting phase.
            int shakeAngle = (shakeElapsed << 8) / 1000;
            int shakeDirX = (shakeDirection & 7) >> 0;
            int shakeDirY = (shakeDirection & 56) >> 3;
            int shakeAngleX = (shakeAngle * shakeTable[shakeDirX * 2 + 1] + shakePhaseX) & 255;
            int shakeAngleY = (shakeAngle * shakeTable[shakeDirY * 2 + 1] + shakePhaseY) & 255;
            // Amplitude fades linearly over the shake's duration
            int shakeFade = (shakeDuration - 1 - shakeElapsed << 10) / shakeDuration;
            shakeOffsetX = (byte)(sinLookup(shakeAngleX) * (shakeTable[shakeDirX * 2] * shakeFade >> 10) >> 12);
            shakeOffsetY = (byte)(sinLookup(shakeAngleY) * (shakeTable[shakeDirY * 2] * shakeFade >> 10) >> 12);
            applyOffset(shakeOffsetX, shakeOffsetY);
            // In mode 44 the clip is set again with the new offset so the play area does not shift
            // with the shake.
            if (currentMode == 44) {
               resetClip();
            }

            shakeElapsed = (short)(shakeElapsed + delta);
         }
      }
   }

   /**
    * Undoes the previous translation before applying the new one, so the origin never carries more
    * than one shake offset.
    */
   private static void applyOffset(int x, int y) {
      graphics.translate(-lastOffsetX, -lastOffsetY);
      lastOffsetX = (byte)x;
      lastOffsetY = (byte)y;
      graphics.translate(lastOffsetX, lastOffsetY);
   }

   public static void resetClip() {
      setClipRect(0, 36, 176, 144);
   }

   private static void setClipRect(int x, int y, int w, int h) {
      // Subtracting the current offset keeps the clip fixed on screen while drawing is shifted by
      // the shake.
      graphics.setClip(x - lastOffsetX, y - lastOffsetY, w, h);
   }

   public static void intersectClip(int x, int y, int w, int h) {
      graphics.clipRect(x - lastOffsetX, y - lastOffsetY, w, h);
   }
    public static int scrollX = 0;
    public static int cheatStep;
    public static boolean scrollUp;
    public static boolean refreshTuning;
    public static int backgroundVariant;
    public static boolean quickRace;
    public static int lapTimer;
    public static int winnings;
    public static int bumpTimer;
    public static int boostLevel;
    public static int driftTimer;
    public static int driftScore;
    public static int comboHoldTimer;
    public static int snapshotTimer;
    public static boolean graySnapshotPending;
    public static byte[] saveData;
    public static String statusText;
    public static int[][] layoutTable;
    public static int raceClock;
    public static int slowMotionTimer;
    public static int clipBottom;
    public static int firstSegment;
    public static int roadTop;
    public static boolean warningShown;
    public static byte endState;
    public static int crashTime;
    /**
     * Driver index to stat text offset, read as messages[80 + value].
     */
    public static byte[] driverLevels = {0, 0, 0, 1, 1, 2};
    /**
     * Race type 0 prize by finishing rank 0 to 2.
     */
    public static int[] bonusTable = {5000, 2500, 1000};
    /**
     * Image slot ids per car. Entry 0 is drawn in the chosen paint; entries 2 and 3 come from
     * tuning categories 3 and 2.
     */
    public static byte[][] carImageIds = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {76, 77, 78}, {79, 80}, {81, 82}};
    public static byte shakeCount = 0;
    public static long stateDeadline = 0L;
    public static int previousState;
    public static boolean blinkVisible;
    /**
     * Twelve speed lines, each holding an angle and a length jitter.
     */
    public static int[][] speedLines = new int[12][2];

    /**
     * Advances one frame. frameDelta is the real time in ms since the previous call; the active
     * state is handled by the switch.
     */
    private static void tick() {
        active = !active;
        lastFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        frameDelta = (int) (frameTime - lastFrameTime);
        frameStart += frameDelta;
        animFrame++;
        // transitionTimer works as a frame countdown that stops at -1. Screens set it to 11 or 2 to run
        // a short animation, then test for 10, 1, or below 0.
        if (transitionTimer >= 0) {
            transitionTimer--;
        }
        // Menu states from 5 to 39, apart from the car and tuning group (11 to 16) and the unlock
        // screens (31, 32), keep track 0 playing. The group keeps track 1. A switch happens only
        // after the screen's animation counter has run out.
        if (currentMode < 40 && currentMode > 4 && (currentMode < 11 || currentMode > 16) && currentMode != 31
                && currentMode != 32
                && (!anyTrackPlaying() && currentTrack() != 0 && transitionTimer < 0
                        || anyTrackPlaying() && currentTrack() == 1 && transitionTimer < 0)) {
            playTrack(0, 1);
        }
        if (currentMode >= 11 && currentMode <= 16
                && (!anyTrackPlaying() && currentTrack() != 1 && transitionTimer < 0
                        || anyTrackPlaying() && currentTrack() == 0 && transitionTimer < 0)) {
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
                        loadPhase(animStep++, true);
                    }
                } catch (Exception error) {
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
                        loadPhase(animStep++, true);
                    }
                } catch (Exception error) {
                }
                break;
            case 1:
            case 2:
            case 3: {
                if (fullRedraw) {
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 204);
                }
                if (animStep < 19) {
                    if (currentMode == 3) {
                        // State 3 (back from help) runs the steps with false; states 1 and 2 pass
                        // true.
                        loadPhase(animStep++, false);
                    } else {
                        loadPhase(animStep++, true);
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
                if (currentMode == 1 && animStep == 9) {
                    loadDelay = 1000;
                    break;
                }
                // State 1 waits until loadDelay drops below zero before leaving, counting down by real
                // frame time.
                if (currentMode == 1 && loadDelay >= 0) {
                    loadDelay -= frameDelta;
                    break;
                }
                if (animStep == 19) {
                    int startIndex = 0;
                    if (currentMode == 1) {
                        currentMode = 4;
                        selectedIndex = 0;
                    } else if (currentMode == 3) {
                        currentMode = 7;
                        // Coming back from help, the main menu opens with row 4 (help)
                        // highlighted.
                        startIndex = 4;
                    } else if (currentMode == 2) {
                        glyphSprite.sheet = sprites[1];
                        glyphSprite.palette = 0;
                        // After a race, raceWon leads to the result screen for the race type in
                        // levelParams[2]: 23, 25, 27 or 29.
                        if (raceWon) {
                            if (levelParams[2] == 0) {
                                currentMode = 23;
                            } else if (levelParams[2] == 1) {
                                currentMode = 25;
                            } else if (levelParams[2] == 2) {
                                currentMode = 27;
                            } else if (levelParams[2] == 3) {
                                currentMode = 29;
                            }
                            transitionTimer = 1;
                        } else if (!quickRace) {
                            currentMode = 7;
                            pushMenuState();
                            menuDepth = 0;
                            savedModes[menuDepth] = currentMode;
                            savedSelections[menuDepth] = 0;
                            currentMode = 9;
                            pushMenuState();
                            // levelParams holds 12 entries: 0 car, 1 driver, 2 race type, 3 stake,
                            // and 4 to 11 the choice in each part category (4 is the paint
                            // colour).
                            for (int index = 0; index < 12; index++) {
                                levelParams[index] = 0;
                            }
                            buildImageInPlace(1, 1, 1);
                        } else {
                            currentMode = 7;
                        }
                        raceWon = false;
                    }
                    clearImageSlots(0);
                    System.gc();
                    if (currentMode == 7) {
                        selectedIndex = startIndex;
                        menuDepth = 0;
                        savedModes[menuDepth] = currentMode;
                        savedSelections[menuDepth] = 0;
                        for (int index = 0; index < 12; index++) {
                            levelParams[index] = 0;
                        }
                        buildImageInPlace(1, 1, 1);
                    }
                }
                break;
            }
            case 4:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                graphics.setColor(16777215);
                drawTextBytes(messages[90], 0, 88, 51, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeyLabels(-1, 87);
                for (int row = 0; row < 2; row++) {
                    drawTextBytes(messages[86 - row], 0, 78, 102 + 18 * row, Graphics.TOP | Graphics.LEFT);
                    if (row == selectedIndex) {
                        drawTextBytes(messages[1], 0, 73, 102 + 18 * row, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                if (keyState[1] < 0) {
                    // With two rows, both up and down simply swap selectedIndex between 0 and 1.
                    selectedIndex = selectedIndex == 0 ? 1 : selectedIndex - 1;
                    break;
                }
                if (keyState[2] < 0) {
                    selectedIndex = selectedIndex == 1 ? 0 : selectedIndex + 1;
                    break;
                }
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                // Row 0 sets soundLevel to 1 and row 1 sets it to 0.
                if (selectedIndex == 0) {
                    soundLevel = 1;
                } else {
                    soundLevel = 0;
                }
                currentMode = 5;
                selectedIndex = 0;
                break;
            case 5:
                buildImageInPlace(1, 0, 1);
                clearFrameKeys();
                currentMode = 6;
            case 6:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 6);
                fillClippedRect(0, 180, 176, 24);
                drawImageAt(frameImages[1][0], 88, 3, Graphics.TOP | Graphics.HCENTER);
                drawDivider(0, 182);
                // animFrame & 2 blinks the prompt every two frames. Drawing it again 1 px to the
                // side makes it bold.
                if ((animFrame & 2) != 0) {
                    graphics.setColor(16777215);
                    drawTextBytes(messages[91], 1, 88, 184, Graphics.TOP | Graphics.HCENTER);
                    drawTextBytes(messages[91], 1, 87, 184, Graphics.TOP | Graphics.HCENTER);
                }
                if (anyKeyPressed()) {
                    playTrack(3, 1);
                    currentMode = 7;
                    selectedIndex = 0;
                    menuDepth = 0;
                    savedModes[menuDepth] = currentMode;
                    for (int index = 0; index < 12; index++) {
                        levelParams[index] = 0;
                    }
                    clearImageSlots(1);
                    System.gc();
                    buildImageInPlace(1, 1, 1);
                }
                break;
            case 7: {
                // Icons 0 to 6 hold the item labels, and 7 to 13 the same labels in red for the
                // highlighted row.
                textImages = new Image[14];
                graphics.setColor(0);
                for (int item = 0; item < 7; item++) {
                    textImages[item] = renderUtf8Image(messages[2 + item], 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(16711680);
                for (int item = 7; item < 14; item++) {
                    textImages[item] = renderUtf8Image(messages[2 + item - 7], 0, Graphics.TOP | Graphics.LEFT);
                }
                clearFrameKeys();
                currentMode = 8;
                // Starts the 11-frame slide-in; the highlight bar waits until it is done.
                transitionTimer = 11;
                quickRace = false;
            }
            case 8: {
                // main menu
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 179, 176, 26);
                drawImageAt(frameImages[1][0], 88, 3, Graphics.TOP | Graphics.HCENTER);
                drawDivider(0, 181);
                drawSoftKeyLabels(-1, 87);
                if (transitionTimer < 1) {
                    drawRowHighlight(27, 47, 20, true);
                }
                for (int item = 0; item < 7; item++) {
                    int imageIndex = item == selectedIndex ? item + 7 : item;
                    drawImageAt(textImages[imageIndex], 38 + scrollOffsetFor(item) + 15, 60 + 20 * item - 11, Graphics.VCENTER | Graphics.LEFT);
                }
                int selection;
                if ((selection = handleNavigation(7, 1)) > 0) {
                    switch (selectedIndex) {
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
                                unlockedModes = 4;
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
                textImages = new Image[13];
                for (int mode = 0; mode < 4; mode++) {
                    // Only the first unlockedModes modes are unlocked. Locked ones are drawn grey
                    // with a "~  " prefix, and navigation is limited to the unlocked count.
                    if (mode < unlockedModes) {
                        graphics.setColor(0);
                    } else {
                        glyphSprite.sheet = sprites[0];
                        glyphSprite.palette = 1;
                        graphics.setColor(5592456);
                    }
                    int textIndex = 10 + mode;
                    if (mode < unlockedModes) {
                        textImages[mode] = renderUtf8Image(messages[textIndex], 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        try {
                            String text = "~  " + new String(messages[textIndex], "UTF-8");
                            textImages[mode] = renderTextImage(text, 0, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception error) {
                        }
                    }
                }
                graphics.setColor(16711680);
                for (int mode = 4; mode < 8; mode++) {
                    textImages[mode] = renderUtf8Image(messages[10 + mode - 4], 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                int slot;
                // The loop leaves slot at 12, which then receives the screen title.
                for (slot = 8; slot < 12; slot++) {
                    textImages[slot] = renderUtf8Image(messages[42 + slot - 8], 1, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(0);
                textImages[slot] = renderUtf8Image(messages[9], 0, Graphics.TOP | Graphics.LEFT);
                clearFrameKeys();
                currentMode = 10;
                transitionTimer = 11;
            }
            case 10: {
                // race mode selection
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 179, 176, 26);
                drawImageAt(frameImages[1][0], 88, 3, Graphics.TOP | Graphics.HCENTER);
                drawDivider(0, 163);
                fillClippedRect(0, 165, 176, 26);
                drawDivider(0, 184);
                drawSoftKeyLabels(83, 87);
                drawImageAt(textImages[12], 88, 38, Graphics.TOP | Graphics.HCENTER);
                if (transitionTimer < 1) {
                    drawRowHighlight(27, 68, 20, true);
                    // The description scrolls left 3 px per frame. Wrapping at its width plus 176
                    // lets it leave the screen fully before it comes back.
                    int scrollWidth = textImages[8 + selectedIndex].getWidth() + 176;
                    scrollX += 3;
                    scrollX %= scrollWidth;
                    drawImageAt(textImages[8 + selectedIndex], 176 - scrollX, 164, Graphics.TOP | Graphics.LEFT);
                }
                // A mode stops being marked new as soon as it is highlighted. Other new modes
                // blink a marker.
                if ((newModesMask & 1 << selectedIndex) != 0) {
                    newModesMask &= ~(1 << selectedIndex);
                }
                for (int mode = 0; mode < 4; mode++) {
                    int imageIndex = mode == selectedIndex ? mode + 4 : mode;
                    if ((newModesMask & 1 << mode) != 0 && (animFrame & 2) != 0) {
                        buttonSprite.sheet = sprites[3];
                        buttonSprite.setAnimation(14);
                        buttonSprite.draw(28, 78 + 20 * mode - 13);
                    }
                    drawImageAt(textImages[imageIndex], 38 + scrollOffsetFor(mode) - (mode < unlockedModes ? 0 : 9) + 16,
                            78 + 20 * mode - 8, Graphics.VCENTER | Graphics.LEFT);
                }
                int selection;
                if ((selection = handleNavigation(unlockedModes, 3)) > 0) {
                    switch (selectedIndex) {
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
                textImages = new Image[13];
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(16777215);
                for (int car = 0; car < 6; car++) {
                    if (car < unlockedCars) {
                        textImages[car] = renderUtf8Image(messages[94 + car], 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        try {
                            // A locked car shows messages[93] with its price from carPrices,
                            // indexed by car.
                            String text = new String(messages[93], "UTF-8") + " " + carPrices[car] + " $";
                            textImages[car] = renderTextImage(text, 0, Graphics.TOP | Graphics.LEFT);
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
                    textImages[slot] = renderUtf8Image(messages[textIndex], 1, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(16777215);
                textImages[12] = renderTextImage(new String(money + " $"), 2, Graphics.TOP | Graphics.LEFT);
                unpackSelection();
                selectedIndex = levelParams[0];
                cursor = levelParams[4];
                buildCarImages();
                clearFrameKeys();
                currentMode = 12;
            }
            case 12: {
                // car selection
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 13, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 42);
                fillClippedRect(0, 169, 176, 35);
                drawDivider(0, 184);
                if (selectedIndex < unlockedCars) {
                    drawSoftKeyLabels(83, 87);
                } else {
                    drawSoftKeyLabels(83, -1);
                }
                drawDivider(0, 13);
                drawDivider(0, 32);
                drawDivider(0, 42);
                drawDivider(0, 74);
                drawDivider(0, 137);
                drawDivider(0, 168);
                graphics.setColor(2894892);
                fillClippedRect(0, 44, 176, 29);
                if (selectedIndex < unlockedCars) {
                    // carData[car][0][6] is the number of paint colours, and carData[car][33]
                    // holds their RGB values.
                    for (int color = 0; color < carData[selectedIndex][0][6]; color++) {
                        graphics.setColor(carData[selectedIndex][33][color]);
                        fillClippedRect(130, 44 + 8 * color, 26, 6);
                        if (color == cursor) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(130, 44 + 8 * color, 25, 5);
                    }
                }
                drawImageAt(textImages[selectedIndex], 22, 23, Graphics.VCENTER | Graphics.LEFT);
                drawCarPreview(selectedIndex, 58, 58);
                if (selectedIndex < unlockedCars) {
                    buttonSprite.sheet = sprites[5 + selectedIndex];
                    buttonSprite.setAnimation(1);
                    buttonSprite.draw(0, 23);
                }
                buttonSprite.sheet = sprites[3];
                int previous = selectedIndex == 0 ? 5 : selectedIndex - 1;
                // A neighbour arrow blinks when that car is new, and uses palette 2 when the car
                // is locked.
                if ((newCarsMask & 1 << previous) != 0 && (animFrame & 2) != 0 || (newCarsMask & 1 << previous) == 0) {
                    buttonSprite.palette = (byte) (previous < unlockedCars ? 0 : 2);
                    buttonSprite.setAnimation(0);
                    buttonSprite.draw(10, 58);
                }
                int next = selectedIndex == 5 ? 0 : selectedIndex + 1;
                if ((newCarsMask & 1 << next) != 0 && (animFrame & 2) != 0 || (newCarsMask & 1 << next) == 0) {
                    buttonSprite.palette = (byte) (next < unlockedCars ? 0 : 2);
                    buttonSprite.setAnimation(1);
                    buttonSprite.draw(108, 58);
                }
                buttonSprite.palette = 0;
                // A null first line means the stats must be rendered again. Clearing infoLines
                // forces that on the next frame.
                if (infoLines[0] == null) {
                    updateStatText(selectedIndex);
                    graphics.setColor(0);
                    for (int slot = 9; slot < 12; slot++) {
                        textImages[slot] = renderTextImage(infoLines[slot - 9], 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    drawImageAt(textImages[6 + row], 91, 86 + 18 * row + 4, Graphics.VCENTER | Graphics.RIGHT);
                    drawImageAt(textImages[9 + row], 116 + cellMetrics[0][2] - 20 - 10, 86 + 18 * row + 4, Graphics.VCENTER | Graphics.LEFT);
                }
                drawImageAt(textImages[12], 176, 167, Graphics.TOP | Graphics.RIGHT);
                // This block runs when neither left nor right is held. Up and down change the
                // paint, confirm takes the car, key 9 goes back.
                if (keyState[3] >= 0 && keyState[4] >= 0) {
                    if (keyState[1] < 0) {
                        if (selectedIndex >= unlockedCars) {
                            break;
                        }
                        cursor = cursor == 0 ? carData[selectedIndex][0][6] - 1 : cursor - 1;
                        levelParams[4] = cursor;
                        buildImageInPlace(carImageIds[selectedIndex][0], cursor, 1);
                        break;
                    }
                    if (keyState[2] < 0) {
                        if (selectedIndex >= unlockedCars) {
                            break;
                        }
                        cursor = cursor == carData[selectedIndex][0][6] - 1 ? 0 : cursor + 1;
                        levelParams[4] = cursor;
                        buildImageInPlace(carImageIds[selectedIndex][0], cursor, 1);
                        break;
                    }
                    if (keyState[7] >= 0 && keyState[8] >= 0) {
                        if (keyState[9] < 0) {
                            // A locked car must not stay selected when leaving, so the choice
                            // falls back to car 0.
                            if (levelParams[0] >= unlockedCars) {
                                levelParams[0] = 0;
                            }
                            for (int index = 0; index < carImageIds[selectedIndex].length; index++) {
                                clearImageSlots(carImageIds[selectedIndex][index]);
                            }
                            System.gc();
                            popMenuState();
                            playTrack(3, 1);
                        }
                        break;
                    }
                    if (selectedIndex >= unlockedCars) {
                        break;
                    }
                    // Reached from the main menu (state 7 below this screen), the car goes
                    // straight to tuning (15). Otherwise it reaches the tune-or-race choice (13).
                    if (savedModes[menuDepth - 1] == 7) {
                        currentMode = 15;
                    } else {
                        currentMode = 13;
                    }
                    newCarsMask &= ~(1 << selectedIndex);
                    packSelection();
                    pushMenuState();
                    playTrack(3, 1);
                    break;
                }
                // Left or right changes the car. The current one is remembered only if unlocked,
                // and its images are unloaded first.
                if (selectedIndex < unlockedCars) {
                    levelParams[0] = selectedIndex;
                    levelParams[4] = cursor;
                    packSelection();
                }
                if ((newCarsMask & 1 << selectedIndex) != 0) {
                    newCarsMask &= ~(1 << selectedIndex);
                }
                for (int index = 0; index < carImageIds[selectedIndex].length; index++) {
                    clearImageSlots(carImageIds[selectedIndex][index]);
                }
                if (keyState[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 5 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 5 ? 0 : selectedIndex + 1;
                }
                levelParams[0] = selectedIndex;
                unpackSelection();
                cursor = levelParams[4];
                buildCarImages();
                for (int index = 0; index < infoLines.length; index++) {
                    infoLines[index] = null;
                }
                System.gc();
                break;
            }
            case 13: {
                textImages = new Image[12];
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(0);
                for (int item = 0; item < 2; item++) {
                    textImages[item] = renderUtf8Image(messages[105 + item], 0, Graphics.TOP | Graphics.LEFT);
                }
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 2;
                graphics.setColor(16711680);
                for (int item = 2; item < 4; item++) {
                    textImages[item] = renderUtf8Image(messages[105 + item - 2], 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                textImages[4] = renderUtf8Image(messages[94 + levelParams[0]], 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0);
                for (int slot = 5; slot < 8; slot++) {
                    int textIndex;
                    if ((textIndex = 100 + slot - 5) == 103 && !useMetric) {
                        textIndex++;
                    }
                    textImages[slot] = renderUtf8Image(messages[textIndex], 1, Graphics.TOP | Graphics.LEFT);
                }
                textImages[11] = renderTextImage(new String(money + " $"), 2, Graphics.TOP | Graphics.LEFT);
                clearFrameKeys();
                currentMode = 14;
            }
            case 14: {
                // chosen car: tune it or start the race
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 13, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 42);
                fillClippedRect(0, 183, 176, 21);
                drawDivider(0, 184);
                drawSoftKeyLabels(83, 87);
                drawDivider(0, 9);
                drawDivider(0, 30);
                drawDivider(0, 40);
                drawDivider(0, 72);
                drawDivider(0, 129);
                graphics.setColor(2894892);
                fillClippedRect(0, 42, 176, 29);
                drawCarPreview(levelParams[0], 78, 56);
                buttonSprite.sheet = sprites[5 + levelParams[0]];
                buttonSprite.setAnimation(1);
                buttonSprite.draw(0, 21);
                drawImageAt(textImages[4], 22, 20, Graphics.VCENTER | Graphics.LEFT);
                drawRowHighlight(39, 139, 18, true);
                for (int row = 0; row < 2; row++) {
                    int imageIndex = row == selectedIndex ? row + 2 : row;
                    drawImageAt(textImages[imageIndex], 50, 138 + 18 * row + 5 - 2, Graphics.VCENTER | Graphics.LEFT);
                }
                if (infoLines[0] == null) {
                    updateStatText(levelParams[0]);
                    graphics.setColor(0);
                    for (int slot = 8; slot < 11; slot++) {
                        textImages[slot] = renderTextImage(infoLines[slot - 8], 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    drawImageAt(textImages[5 + row], 91, 86 + 18 * row - 3, Graphics.VCENTER | Graphics.RIGHT);
                    drawImageAt(textImages[8 + row], 116 + cellMetrics[0][2] - 30 - 3, 86 + 18 * row - 3, Graphics.VCENTER | Graphics.LEFT);
                }
                drawImageAt(textImages[11], 176, 167, Graphics.TOP | Graphics.RIGHT);
                int selection;
                if ((selection = handleNavigation(2, 3)) > 0) {
                    switch (selectedIndex) {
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
                textImages = new Image[22];
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 2;
                graphics.setColor(16711680);
                for (int item = 0; item < 8; item++) {
                    textImages[item] = renderUtf8Image(messages[107 + item], 0, Graphics.TOP | Graphics.LEFT);
                }
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(0);
                textImages[8] = renderUtf8Image(messages[94 + levelParams[0]], 0, Graphics.TOP | Graphics.LEFT);
                glyphSprite.sheet = sprites[1];
                glyphSprite.palette = 0;
                for (int slot = 13; slot < 17; slot++) {
                    int textIndex;
                    if ((textIndex = 100 + slot - 13) == 103 && !useMetric) {
                        textIndex++;
                    }
                    textImages[slot] = renderUtf8Image(messages[textIndex], 1, Graphics.TOP | Graphics.LEFT);
                }
                glyphSprite.sheet = sprites[2];
                glyphSprite.palette = 0;
                textImages[21] = renderTextImage(new String(money + " $"), 2, Graphics.TOP | Graphics.LEFT);
                clearFrameKeys();
                cursor = levelParams[4];
                scrollUp = false;
                refreshTuning = true;
                currentMode = 16;
                transitionTimer = 11;
                fullRedraw = true;
            }
            case 16: {
                // tuning shop
                setClipRect(0, 0, 176, 204);
                // Most frames only repaint the strip behind the part name. A full redraw happens
                // on the first animation frame (10), on fullRedraw, or after a change.
                if (transitionTimer != 10 && !fullRedraw && !refreshTuning) {
                    drawImageRegion(frameImages[1][0], 90, 67, 86, 21, Sprite.TRANS_NONE, 90, 80, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawImageAt(frameImages[1][0], 88, 13, Graphics.TOP | Graphics.HCENTER);
                }
                if (transitionTimer == 10 || fullRedraw || refreshTuning) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 22);
                    fillClippedRect(0, 183, 176, 21);
                    drawDivider(0, 184);
                    if (savedModes[menuDepth - 1] == 13) {
                        drawSoftKeyLabels(83, 89);
                    } else {
                        drawSoftKeyLabels(83, -1);
                    }
                    drawDivider(0, 22);
                    drawDivider(0, 54);
                    drawDivider(0, 62);
                    drawDivider(0, 78);
                    drawDivider(0, 101);
                    drawDivider(0, 175);
                    graphics.setColor(2894892);
                    fillClippedRect(0, 23, 176, 30);
                    drawCarPreview(levelParams[0], 54, 38);
                    buttonSprite.sheet = sprites[5 + levelParams[0]];
                    buttonSprite.setAnimation(1);
                    buttonSprite.draw(0, 10);
                    drawImageAt(textImages[8], 22, 9, Graphics.VCENTER | Graphics.LEFT);
                    buttonSprite.sheet = sprites[3];
                    for (int part = 0; part < 8; part++) {
                        if (part == selectedIndex) {
                            buttonSprite.palette = 0;
                        } else if (carData[levelParams[0]][part * 4 + 1 + 0][0] != 65535) {
                            buttonSprite.palette = 1;
                        } else {
                            buttonSprite.palette = 2;
                        }
                        buttonSprite.setAnimation(4 + part);
                        buttonSprite.draw(11 + part * 22, 70);
                    }
                    drawImageAt(textImages[selectedIndex], 14, 90, Graphics.VCENTER | Graphics.LEFT);
                    buttonSprite.palette = 0;
                    buttonSprite.setAnimation(0);
                    buttonSprite.draw(24 - cellMetrics[0][2] - 11, 89);
                    buttonSprite.setAnimation(1);
                    buttonSprite.draw(24 + textImages[selectedIndex].getWidth() + cellMetrics[0][2] - 11, 89);
                    if (textImages[9] == null && carData[levelParams[0]][selectedIndex * 4 + 1 + 0][0] != 65535) {
                        glyphSprite.sheet = sprites[1];
                        glyphSprite.palette = 0;
                        graphics.setColor(0);
                        int textIndex;
                        for (int slot = 9; slot < 13
                                && (textIndex = carData[levelParams[0]][selectedIndex * 4 + 1 + slot - 9][0]) != 65535; slot++) {
                            int car = levelParams[0];
                            // ownedParts[car] has one bit per option at part * 4 + k. Owned
                            // options show their name; the rest show a price of [1] * 1000.
                            if ((ownedParts[car] & 1 << selectedIndex * 4 + (slot - 9)) != 0) {
                                textImages[slot] = renderUtf8Image(messages[textIndex], 1, Graphics.TOP | Graphics.LEFT);
                            } else {
                                int price = carData[levelParams[0]][selectedIndex * 4 + 1 + slot - 9][1] * 1000;
                                try {
                                    String text = new String(messages[93], "UTF-8") + " " + price + " $";
                                    textImages[slot] = renderTextImage(text, 1, Graphics.TOP | Graphics.LEFT);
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
                for (int option = 0; option < 4 && textImages[9 + option] != null; option++) {
                    // Only the option under the cursor is drawn; a new one blinks once the
                    // animation has ended.
                    if ((transitionTimer >= 0 || (animFrame & 2) == 0
                            || (newPartsMask[levelParams[0]] & 1 << selectedIndex * 4 + option) == 0) && option == cursor) {
                        drawImageAt(textImages[9 + option], 24 + scrollOffsetFor(option) + 64, 80, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (transitionTimer == 10 || fullRedraw || refreshTuning) {
                    if (infoLines[0] == null) {
                        updateStatText(levelParams[0]);
                        glyphSprite.sheet = sprites[1];
                        glyphSprite.palette = 0;
                        graphics.setColor(0);
                        for (int slot = 17; slot < 21; slot++) {
                            textImages[slot] = renderTextImage(infoLines[slot - 17], 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    for (int row = 0; row < 4; row++) {
                        drawImageAt(textImages[13 + row], 82, 138 + 18 * row - 36, Graphics.TOP | Graphics.RIGHT);
                        drawImageAt(textImages[17 + row], 82 + cellMetrics[0][2], 138 + 18 * row - 36, Graphics.TOP | Graphics.LEFT);
                    }
                    drawImageAt(textImages[21], 176, 36, Graphics.TOP | Graphics.RIGHT);
                }
                refreshTuning = false;
                // Input waits until the slide animation has run out.
                if (transitionTimer >= 0) {
                    break;
                }
                if (keyState[3] >= 0 && keyState[4] >= 0 && keyState[7] >= 0) {
                    if (keyState[1] >= 0 && keyState[2] >= 0) {
                        // Key 8 starts the race only when this screen was reached from the
                        // tune-or-race choice (13).
                        if (keyState[8] < 0) {
                            if (savedModes[menuDepth - 1] == 13) {
                                currentMode = 41;
                                packSelection();
                                pushMenuState();
                                playTrack(3, 1);
                            }
                            break;
                        }
                        if (keyState[9] < 0) {
                            packSelection();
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
                            if (cursor <= 0 || (ownedParts[car] & 1 << selectedIndex * 4 + cursor - 1) == 0) {
                                // wrap to the highest owned part
                                cursor = 3;
                                while (true) {
                                    if (carData[levelParams[0]][selectedIndex * 4 + 1 + cursor][0] != 65535
                                            && (ownedParts[car] & 1 << selectedIndex * 4 + cursor) != 0) {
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
                            if (cursor < 3 && carData[levelParams[0]][selectedIndex * 4 + 1 + cursor + 1][0] != 65535
                                    && (ownedParts[car] & 1 << selectedIndex * 4 + cursor + 1) != 0) {
                                cursor++;
                            } else {
                                cursor = 0;
                            }
                        }
                    }
                    // Paint (category 0) reloads the car image. Categories 2 and 3 load option
                    // cursor - 1, and option 0 loads nothing.
                    levelParams[4 + selectedIndex] = cursor;
                    newPartsMask[car] &= ~(1 << selectedIndex * 4 + cursor);
                    if (selectedIndex == 0) {
                        buildImageInPlace(carImageIds[car][0], cursor, 1);
                    } else if (selectedIndex == 2 && cursor != 0) {
                        buildImageInPlace(carImageIds[car][3], cursor - 1, 1);
                    } else if (selectedIndex == 3 && cursor != 0) {
                        buildImageInPlace(carImageIds[car][2], cursor - 1, 1);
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
                    selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    while (carData[levelParams[0]][selectedIndex * 4 + 1 + 0][0] == 65535) {
                        selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    }
                } else {
                    selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    while (carData[levelParams[0]][selectedIndex * 4 + 1 + 0][0] == 65535) {
                        selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    }
                }
                cursor = levelParams[4 + selectedIndex];
                transitionTimer = 11;
                for (int index = 0; index < infoLines.length; index++) {
                    infoLines[index] = null;
                }
                for (int slot = 9; slot < 13; slot++) {
                    textImages[slot] = null;
                }
                System.gc();
                break;
            }
            case 17: {
                textImages = new Image[31];
                // Icons 0 to 5 are driver names (locked ones blue with "~  "), 6 to 11 the
                // highlighted names, 12 to 17 the side captions, 18 to 23 and 24 to 29 the two
                // stat lines, and 30 the money.
                for (int driver = 0; driver < 6; driver++) {
                    if (driver < unlockedDrivers) {
                        graphics.setColor(0);
                    } else {
                        glyphSprite.sheet = sprites[0];
                        glyphSprite.palette = 1;
                        graphics.setColor(255);
                    }
                    int textIndex = 115 + driver;
                    if (driver < unlockedDrivers) {
                        textImages[driver] = renderUtf8Image(messages[textIndex], 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        try {
                            String text = "~  " + new String(messages[textIndex], "UTF-8");
                            textImages[driver] = renderTextImage(text, 0, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception error) {
                        }
                    }
                }
                graphics.setColor(16711680);
                for (int item = 6; item < 12; item++) {
                    textImages[item] = renderUtf8Image(messages[115 + item - 6], 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(16711680);
                for (int item = 12; item < 18; item++) {
                    textImages[item] = renderUtf8Image(messages[123 + item - 12], 0, Graphics.TOP | Graphics.LEFT);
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
                        textImages[item] = renderTextImage(text, 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception error) {
                    }
                }
                graphics.setColor(16777215);
                for (int item = 24; item < 30; item++) {
                    // driverLevels maps each driver to one of messages 80 to 82.
                    int textIndex = 80 + driverLevels[item - 24];
                    try {
                        String text = new String(messages[147], "UTF-8") + ":" + new String(messages[textIndex], "UTF-8");
                        textImages[item] = renderTextImage(text, 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception error) {
                    }
                }
                graphics.setColor(0);
                textImages[30] = renderTextImage(new String(money + " $"), 2, Graphics.TOP | Graphics.LEFT);
                buildImageInPlace(44, 0, 1);
                clearFrameKeys();
                currentMode = 18;
            }
            case 18: {
                // driver selection
                setClipRect(0, 0, 176, 204);
                if (transitionTimer <= 0 || transitionTimer == 10 || fullRedraw) {
                    drawImageAt(frameImages[1][0], 88, 13, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 8);
                    fillClippedRect(0, 167, 176, 37);
                    drawDivider(0, 184);
                    drawSoftKeyLabels(83, 87);
                    drawDivider(0, 9);
                    drawDivider(0, 43);
                    drawDivider(0, 165);
                }
                if (transitionTimer <= 0) {
                    drawImageAt(frameImages[4 + selectedIndex][0], 0, 11, Graphics.TOP | Graphics.LEFT);
                } else {
                    // slide between the previous and the new portrait
                    setClipRect(0, 11, 176, 31);
                    int offsetY;
                    int upperImage;
                    int lowerImage;
                    if (scrollUp) {
                        // The portrait slides 31 px over the 11 animation frames. Example:
                        // transitionTimer 5 gives 5 * 31 / 11 = 14 px.
                        offsetY = transitionTimer * 31 / 11;
                        upperImage = 4 + (selectedIndex == 5 ? 0 : selectedIndex + 1);
                        lowerImage = 4 + selectedIndex;
                    } else {
                        offsetY = 31 - transitionTimer * 31 / 11;
                        upperImage = 4 + selectedIndex;
                        lowerImage = 4 + (selectedIndex == 0 ? 5 : selectedIndex - 1);
                    }
                    drawImageAt(frameImages[upperImage][0], 0, 11 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                    drawImageAt(frameImages[lowerImage][0], 0, 11 + offsetY, Graphics.TOP | Graphics.LEFT);
                    setClipRect(0, 0, 176, 204);
                }
                drawImageAt(textImages[12 + selectedIndex], 172, 34, Graphics.VCENTER | Graphics.RIGHT);
                if (transitionTimer <= 0 || transitionTimer == 10 || fullRedraw) {
                    drawHighlightAt(12, 36, 18, true);
                    drawImageAt(textImages[30], 176, 147, Graphics.TOP | Graphics.RIGHT);
                    drawImageAt(textImages[24 + selectedIndex], 2, 166, Graphics.TOP | Graphics.LEFT);
                    drawImageAt(textImages[18 + selectedIndex], 178, 166, Graphics.TOP | Graphics.RIGHT);
                    int row = 0;
                    int driver = selectedIndex;
                    while (row < 4) {
                        driver %= 6;
                        if (keyState[1] < 0) {
                            driver = driver == 0 ? 5 : driver - 1;
                        }
                        if (keyState[2] < 0) {
                            driver = driver == 5 ? 0 : driver + 1;
                        }
                        int imageIndex = driver == selectedIndex && driver < unlockedDrivers ? driver + 6 : driver;
                        if ((newDriversMask & 1 << driver) != 0 && (animFrame & 2) != 0) {
                            buttonSprite.sheet = sprites[3];
                            buttonSprite.setAnimation(14);
                            buttonSprite.draw(13, 56 + 18 * row);
                        }
                        if (row < 4) {
                            drawImageAt(textImages[imageIndex], 23 - (driver < unlockedDrivers ? 0 : 9) + 5, 56 + 18 * row, Graphics.VCENTER | Graphics.LEFT);
                            row++;
                        }
                        driver++;
                    }
                    if (selectedIndex < unlockedDrivers) {
                        buttonSprite.sheet = sprites[3];
                        buttonSprite.setAnimation(15 + selectedIndex);
                        buttonSprite.draw(170, 59);
                    }
                }
                int previousIndex = selectedIndex;
                int selection;
                // Only an unlocked driver can be confirmed. Race type 3 then goes to loading, and
                // the other types go to car selection.
                if ((selection = handleNavigation(6, 3)) > 0 && selectedIndex < unlockedDrivers) {
                    levelParams[1] = selectedIndex;
                    if (levelParams[2] == 3) {
                        currentMode = 41;
                    } else {
                        currentMode = 11;
                    }
                    newDriversMask &= ~(1 << selectedIndex);
                    pushMenuState();
                    break;
                }
                if (selection < 0) {
                    clearImageSlots(44 + previousIndex);
                    System.gc();
                    popMenuState();
                    break;
                }
                if (keyState[1] >= 0 && keyState[2] >= 0) {
                    break;
                }
                // A move restarts the slide and swaps the portrait image; scrollUp keeps the
                // direction for the slide.
                transitionTimer = 11;
                clearImageSlots(44 + previousIndex);
                buildImageInPlace(44 + selectedIndex, 0, 1);
                System.gc();
                if (keyState[1] < 0) {
                    scrollUp = true;
                    break;
                }
                scrollUp = false;
                break;
            }
            case 19: {
                textImages = new Image[7];
                graphics.setColor(0);
                for (int reward = 0; reward < 3; reward++) {
                    String text = rewardLevels[reward] + " $";
                    textImages[reward] = renderTextImage(text, 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(16711680);
                int slot;
                for (slot = 3; slot < 6; slot++) {
                    String text = rewardLevels[slot - 3] + " $";
                    textImages[slot] = renderTextImage(text, 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(16777215);
                textImages[slot] = renderUtf8Image(messages[38], 0, Graphics.TOP | Graphics.LEFT);
                clearFrameKeys();
                currentMode = 20;
                transitionTimer = 11;
            }
            case 20: {
                // stake selection
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 181, 176, 24);
                drawImageAt(frameImages[1][0], 88, 5, Graphics.TOP | Graphics.HCENTER);
                drawDivider(0, 184);
                drawSoftKeyLabels(83, 87);
                if (transitionTimer < 1) {
                    drawRowHighlight(27, 78, cellMetrics[0][1] + 6, true);
                }
                drawImageAt(textImages[6], 88, 49, Graphics.TOP | Graphics.HCENTER);
                for (int row = 0; row < 3; row++) {
                    int imageIndex = row == selectedIndex ? row + 3 : row;
                    drawImageAt(textImages[imageIndex], 38 + scrollOffsetFor(row) + 15, 78 + (cellMetrics[0][1] + 6) * row + 2, Graphics.VCENTER | Graphics.LEFT);
                }
                int selection;
                if ((selection = handleNavigation(3, 3)) > 0) {
                    currentMode = 11;
                    // The stake index chooses the rewardLevels entry paid for a first place.
                    levelParams[3] = selectedIndex;
                    pushMenuState();
                    break;
                }
                if (selection < 0) {
                    popMenuState();
                }
                break;
            }
            case 21: {
                textImages = new Image[22];
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(0);
                for (int item = 0; item < 11; item++) {
                    textImages[item] = renderUtf8Image(messages[14 + item], 0, Graphics.TOP | Graphics.LEFT);
                }
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 2;
                graphics.setColor(16711680);
                for (int item = 11; item < 22; item++) {
                    textImages[item] = renderUtf8Image(messages[14 + item - 11], 0, Graphics.TOP | Graphics.LEFT);
                }
                clearFrameKeys();
                currentMode = 22;
            }
            case 22: {
                // options
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 3, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 181, 176, 24);
                drawDivider(0, 184);
                drawSoftKeyLabels(83, 87);
                drawRowHighlight(9, 70, 20, false);
                for (int row = 0; row < 3; row++) {
                    int imageIndex = row == selectedIndex ? row + 11 : row;
                    drawImageAt(textImages[imageIndex], 20, 72 + 20 * row, Graphics.VCENTER | Graphics.LEFT);
                    switch (row) {
                        case 0:
                            // Each value has a plain icon and a highlighted one 11 slots later:
                            // units 9/10, value 5 to 8, vibrate 3/4.
                            imageIndex = (row == selectedIndex ? 20 : 9) + (useMetric ? 0 : 1);
                            break;
                        case 1:
                            imageIndex = (row == selectedIndex ? 16 : 5) + soundLevel;
                            break;
                        case 2:
                            imageIndex = (row == selectedIndex ? 14 : 3) + (vibrate ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    if (row != selectedIndex) {
                        drawImageAt(textImages[imageIndex], 156, 72 + 20 * row, Graphics.VCENTER | Graphics.RIGHT);
                    } else {
                        buttonSprite.sheet = sprites[3];
                        buttonSprite.setAnimation(1);
                        buttonSprite.draw(156, 72 + 20 * row);
                        buttonSprite.setFrame(0);
                        // The value is right-aligned just inside the right arrow, and the left
                        // arrow goes just before it.
                        int valueX = 156 - (buttonSprite.width - cellMetrics[0][2]);
                        drawImageAt(textImages[imageIndex], valueX, 72 + 20 * row, Graphics.VCENTER | Graphics.RIGHT);
                        int arrowX = valueX - (textImages[imageIndex].getWidth() + cellMetrics[0][2]);
                        buttonSprite.setAnimation(0);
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
                switch (selectedIndex) {
                    case 0:
                        useMetric = !useMetric;
                        break;
                    case 1: {
                        int oldSoundLevel = soundLevel;
                        if (keyState[3] < 0) {
                            soundLevel = soundLevel == 0 ? 3 : soundLevel - 1;
                        } else {
                            soundLevel = soundLevel == 3 ? 0 : soundLevel + 1;
                        }
                        // Changing the value stops the music; the track logic at the top then
                        // starts the right track again.
                        if (oldSoundLevel != soundLevel) {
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
                selectedIndex = 0;
                menuDepth = 0;
                savedModes[menuDepth] = currentMode;
                textImages = new Image[32];
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(16711680);
                textImages[0] = renderUtf8Image(messages[49], 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                textImages[2] = renderUtf8Image(messages[52], 0, Graphics.TOP | Graphics.LEFT);
                if (currentMode != 29) {
                    int rank = scores[22];
                    graphics.setColor(16711680);
                    try {
                        textImages[1] = renderTextImage(new String(messages[50], "UTF-8") + " "
                                + new String(messages[73 + rank], "UTF-8"), 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception error) {
                    }
                } else {
                    graphics.setColor(16711680);
                    textImages[1] = renderUtf8Image(messages[55], 1, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(16777215);
                textImages[3] = renderTextImage(new String(scores[23] + " $"), 2, Graphics.TOP | Graphics.LEFT);
                glyphSprite.sheet = sprites[1];
                glyphSprite.palette = 0;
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
                            textImages[4 + item * 2] = renderTextImage(text, 1, Graphics.TOP | Graphics.LEFT);
                            textImages[4 + item * 2 + 1] = renderTextImage(scores[item * 2 + 1] + " $", 1, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception error) {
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
                            textImages[4 + item * 2] = renderTextImage(text, 1, Graphics.TOP | Graphics.LEFT);
                            textImages[4 + item * 2 + 1] = renderTextImage(scores[16 + item - 8] + " $", 1, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception error) {
                        }
                    }
                }
                if (scores[21] != 0) {
                    try {
                        String text = new String(messages[69], "UTF-8") + " :";
                        textImages[30] = renderTextImage(text, 1, Graphics.TOP | Graphics.LEFT);
                        textImages[31] = renderTextImage("-" + scores[21] + " $", 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception error) {
                    }
                }
                System.gc();
                if (currentMode == 27) {
                    // Mode 27 never shows the first item.
                    textImages[4] = null;
                    textImages[5] = null;
                }
                // Starts on the first line present. This relies on at least one nonzero score, or
                // the loop never ends.
                while (textImages[4 + selectedIndex * 2] == null) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                }
                // One of two backgrounds (images 53 and 54) is picked at random; the sprite frame
                // 1 + backgroundVariant matches it.
                backgroundVariant = randomRange(0, 1);
                buildImageInPlace(1, 1, 1);
                System.gc();
                buildImageInPlace(53 + backgroundVariant, 0, 1);
                System.gc();
                if (currentMode != 29) {
                    buildCarImages();
                    System.gc();
                } else {
                    buildImageInPlace(111, 0, 1);
                    System.gc();
                }
                clearFrameKeys();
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
                drawImageAt(frameImages[1][0], 88, -4, Graphics.TOP | Graphics.HCENTER);
                buttonSprite.sheet = sprites[4];
                buttonSprite.setAnimation(1 + backgroundVariant);
                buttonSprite.draw(88, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 27);
                fillClippedRect(0, 146, 176, 58);
                drawDivider(0, 184);
                drawSoftKeyLabels(-1, 84);
                graphics.setColor(2894892);
                fillClippedRect(0, 118, 176, 29);
                drawDivider(0, 28);
                drawDivider(0, 117);
                drawDivider(0, 146);
                drawDivider(0, 165);
                drawImageAt(textImages[0], 35, 7, Graphics.TOP | Graphics.HCENTER);
                drawImageAt(textImages[1], 113, 8, Graphics.TOP | Graphics.HCENTER);
                drawImageAt(textImages[2], 86, 174, Graphics.VCENTER | Graphics.RIGHT);
                drawImageAt(textImages[3], 90, 175, Graphics.VCENTER | Graphics.LEFT);
                if (currentMode != 30) {
                    drawCarPreview(levelParams[0], 88, 130);
                } else {
                    buttonSprite.sheet = sprites[31];
                    buttonSprite.setAnimation(1);
                    buttonSprite.draw(88, 136);
                }
                buttonSprite.sheet = sprites[3];
                buttonSprite.setAnimation(0);
                buttonSprite.draw(9, 156);
                buttonSprite.setAnimation(1);
                buttonSprite.draw(167, 156);
                drawImageAt(textImages[4 + selectedIndex * 2], 15, 156, Graphics.VCENTER | Graphics.LEFT);
                drawImageAt(textImages[4 + selectedIndex * 2 + 1], 161, 156, Graphics.VCENTER | Graphics.RIGHT);
                if (keyState[3] < 0) {
                    selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    while (textImages[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    }
                    break;
                }
                if (keyState[4] < 0) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    while (textImages[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    }
                    break;
                }
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                // scores[24] to [27] count the unlocks. With none, the result leads back to the
                // main menu (and to mode select unless quickRace); otherwise to the unlock screen.
                if (scores[24] == 0 && scores[26] == 0 && scores[27] == 0 && scores[25] == 0) {
                    buttonSprite.sheetData = null;
                    buttonSprite.sheet = null;
                    clearImageSlots(carImageIds[levelParams[0]][0]);
                    clearImageSlots(53 + backgroundVariant);
                    clearImageSlots(111);
                    currentMode = 7;
                    pushMenuState();
                    menuDepth = 0;
                    savedModes[menuDepth] = currentMode;
                    savedSelections[menuDepth] = 0;
                    if (!quickRace) {
                        currentMode = 9;
                        pushMenuState();
                    }
                    break;
                }
                currentMode = 31;
                pushMenuState();
                menuDepth = 0;
                savedModes[menuDepth] = currentMode;
                savedSelections[menuDepth] = 0;
                break;
            case 25: {
                selectedIndex = 0;
                menuDepth = 0;
                savedModes[menuDepth] = currentMode;
                textImages = new Image[5];
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(16711680);
                textImages[0] = renderUtf8Image(messages[49], 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                textImages[2] = renderUtf8Image(messages[53], 0, Graphics.TOP | Graphics.LEFT);
                textImages[4] = renderUtf8Image(messages[54], 0, Graphics.TOP | Graphics.LEFT);
                int rank = scores[22];
                graphics.setColor(16711680);
                try {
                    textImages[1] = renderTextImage(new String(messages[50], "UTF-8") + " "
                            + new String(messages[73 + rank], "UTF-8"), 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16777215);
                    textImages[3] = renderTextImage(new String(scores[23] + " $"), 2, Graphics.TOP | Graphics.LEFT);
                } catch (Exception error) {
                }
                backgroundVariant = randomRange(0, 1);
                buildImageInPlace(1, 1, 1);
                System.gc();
                buildImageInPlace(53 + backgroundVariant, 0, 1);
                System.gc();
                buildCarImages();
                System.gc();
                clearFrameKeys();
                currentMode = 26;
            }
            case 26:
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, -4, Graphics.TOP | Graphics.HCENTER);
                buttonSprite.sheet = sprites[4];
                buttonSprite.setAnimation(1 + backgroundVariant);
                buttonSprite.draw(88, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 27);
                fillClippedRect(0, 156, 176, 48);
                drawDivider(0, 184);
                drawSoftKeyLabels(-1, 84);
                graphics.setColor(2894892);
                fillClippedRect(0, 145, 176, 19);
                drawDivider(0, 28);
                drawDivider(0, 145);
                drawDivider(0, 165);
                drawImageAt(textImages[0], 33, 9, Graphics.TOP | Graphics.HCENTER);
                drawImageAt(textImages[1], 108, 9, Graphics.TOP | Graphics.HCENTER);
                drawImageAt(textImages[2], 86, 175, Graphics.VCENTER | Graphics.RIGHT);
                drawImageAt(textImages[3], 90, 176, Graphics.VCENTER | Graphics.LEFT);
                drawCarPreview(levelParams[0], 88, 124);
                drawImageAt(textImages[4], 88, 147, Graphics.TOP | Graphics.HCENTER);
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                if (scores[24] == 0 && scores[26] == 0 && scores[27] == 0 && scores[25] == 0) {
                    buttonSprite.sheetData = null;
                    buttonSprite.sheet = null;
                    clearImageSlots(carImageIds[levelParams[0]][0]);
                    clearImageSlots(53 + backgroundVariant);
                    currentMode = 7;
                    pushMenuState();
                    menuDepth = 0;
                    savedModes[menuDepth] = currentMode;
                    savedSelections[menuDepth] = 0;
                    if (!quickRace) {
                        currentMode = 9;
                        pushMenuState();
                    }
                    break;
                }
                currentMode = 31;
                pushMenuState();
                menuDepth = 0;
                savedModes[menuDepth] = currentMode;
                savedSelections[menuDepth] = 0;
                break;
            case 31: {
                textImages = new Image[7];
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(16777215);
                textImages[0] = renderUtf8Image(messages[49], 0, Graphics.TOP | Graphics.LEFT);
                textImages[1] = renderUtf8Image(messages[51], 0, Graphics.TOP | Graphics.LEFT);
                glyphSprite.sheet = sprites[2];
                glyphSprite.palette = 0;
                textImages[2] = renderTextImage(new String(money + " $"), 2, Graphics.TOP | Graphics.LEFT);
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 2;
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
                        textImages[3 + item] = renderTextImage(text, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                playTrack(2, 1);
                clearFrameKeys();
                currentMode = 32;
            }
            case 32: {
                // unlocked items
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, -14, Graphics.TOP | Graphics.HCENTER);
                buttonSprite.sheet = sprites[4];
                buttonSprite.setAnimation(1 + backgroundVariant);
                buttonSprite.draw(88, 66);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 17);
                fillClippedRect(0, 156, 176, 48);
                drawDivider(0, 184);
                drawSoftKeyLabels(-1, 84);
                graphics.setColor(2894892);
                fillClippedRect(0, 115, 176, 68);
                drawDivider(0, 18);
                drawDivider(0, 113);
                drawDivider(0, 166);
                drawImageAt(textImages[0], 88, 1, Graphics.TOP | Graphics.HCENTER);
                if ((animFrame & 2) != 0) {
                    int row = 0;
                    // Lines are packed by row, so unlock counts of zero leave no gap.
                    for (int item = 0; item < 4; item++) {
                        if (textImages[3 + item] != null) {
                            drawImageAt(textImages[3 + item], 88, 121 + 18 * row + 1, Graphics.VCENTER | Graphics.HCENTER);
                            row++;
                        }
                    }
                }
                drawImageAt(textImages[1], 86, 175, Graphics.VCENTER | Graphics.RIGHT);
                drawImageAt(textImages[2], 90, 176, Graphics.VCENTER | Graphics.LEFT);
                if (keyState[7] >= 0 && keyState[8] >= 0) {
                    break;
                }
                playTrack(3, 1);
                buttonSprite.sheetData = null;
                buttonSprite.sheet = null;
                clearImageSlots(carImageIds[levelParams[0]][0]);
                clearImageSlots(53 + backgroundVariant);
                clearImageSlots(111);
                currentMode = 7;
                pushMenuState();
                menuDepth = 0;
                savedModes[menuDepth] = currentMode;
                savedSelections[menuDepth] = 0;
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
                glyphSprite.sheet = sprites[0];
                glyphSprite.palette = 0;
                graphics.setColor(16777215);
                drawTextBytes(messages[0], 0, 88, 102, Graphics.TOP | Graphics.HCENTER);
                drawProgressBar(88, 192, 0, 14);
                unloadStage(false);
                animStep = 0;
                currentMode = 34;
                break;
            case 34:
                // A redraw request during help loading restarts loading from the beginning.
                if (fullRedraw) {
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 204);
                    resetLoader();
                    animStep = 0;
                    unloadHelp();
                    currentMode = 33;
                    break;
                }
                loadHelpStep(animStep++);
                drawProgressBar(88, 192, animStep, 14);
                // All 14 help steps are done; the first page is 0 with its demo sprite set up for
                // later pages.
                if (animStep == 14) {
                    clearFrameKeys();
                    currentMode = 36;
                    selectedIndex = 0;
                    transitionTimer = 2;
                    helpSprite.sheet = sprites[13];
                    helpSprite.setAnimation(32);
                    helpOverlay.hidden = true;
                }
                break;
            case 35:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                graphics.setColor(16777215);
                drawTextBytes(messages[0], 0, 88, 102, Graphics.TOP | Graphics.HCENTER);
                unloadHelp();
                animStep = 0;
                currentMode = 3;
                break;
            case 36: {
                // help pages
                setClipRect(0, 0, 176, 204);
                // Text is drawn only on the frame after a page change (transitionTimer 1) or on a
                // redraw; the demo area is painted every frame.
                if (transitionTimer == 1 || fullRedraw) {
                    drawImageAt(frameImages[1][0], 88, 5, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 5);
                    fillClippedRect(0, 181, 176, 24);
                    drawDivider(0, 184);
                    graphics.setColor(16777215);
                    drawSoftKeyLabels(83, -1);
                    // Pages 3 to 11 have a demo area from row 109 to 156, with the text above it.
                    // The other pages show the text lower down.
                    if (selectedIndex > 2 && selectedIndex < 12) {
                        drawDivider(0, 107);
                        drawDivider(0, 157);
                    }
                    glyphSprite.sheet = sprites[1];
                    glyphSprite.palette = 0;
                    graphics.setColor(16777215);
                    byte[] pageText = wrapText(messages[25 + selectedIndex], 142);
                    if (selectedIndex > 2 && selectedIndex < 12) {
                        // Four black copies offset by 1 px and a white one on top give the text an
                        // outline.
                        graphics.setColor(0);
                        drawTextBytes(pageText, 1, 87, 68, Graphics.VCENTER | Graphics.HCENTER);
                        drawTextBytes(pageText, 1, 88, 67, Graphics.VCENTER | Graphics.HCENTER);
                        drawTextBytes(pageText, 1, 88, 69, Graphics.VCENTER | Graphics.HCENTER);
                        drawTextBytes(pageText, 1, 89, 68, Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(16777215);
                        drawTextBytes(pageText, 1, 88, 68, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.setColor(0);
                        drawTextBytes(pageText, 1, 87, 113, Graphics.VCENTER | Graphics.HCENTER);
                        drawTextBytes(pageText, 1, 89, 113, Graphics.VCENTER | Graphics.HCENTER);
                        drawTextBytes(pageText, 1, 88, 112, Graphics.VCENTER | Graphics.HCENTER);
                        drawTextBytes(pageText, 1, 88, 114, Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(16777215);
                        drawTextBytes(pageText, 1, 88, 113, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                graphics.setColor(16777215);
                drawSoftKeyLabels(83, -1);
                setClipRect(0, 109, 176, 47);
                graphics.setColor(6579300);
                if (selectedIndex > 2 && selectedIndex < 12) {
                    fillClippedRect(0, 109, 176, 47);
                }
                if (selectedIndex > 2 && selectedIndex < 12) {
                    if (selectedIndex != 7 && selectedIndex != 8) {
                        if (!helpSprite.hidden) {
                            helpSprite.draw(88, 133);
                        }
                        if (!helpOverlay.hidden) {
                            helpOverlay.draw(88, 133);
                        }
                    } else {
                        if (!helpSprite.hidden) {
                            helpSprite.draw(106, 133);
                        }
                        if (!helpOverlay.hidden) {
                            helpOverlay.draw(106, 133);
                        }
                    }
                }
                if (transitionTimer == 1 || fullRedraw) {
                    setClipRect(0, 0, 176, 204);
                    buttonSprite.sheet = sprites[3];
                    int arrowY = 70;
                    if (selectedIndex <= 2 || selectedIndex >= 12) {
                        arrowY += 30;
                    }
                    if (selectedIndex != 0) {
                        buttonSprite.setAnimation(0);
                        buttonSprite.draw(15, arrowY);
                    }
                    if (selectedIndex != 12) {
                        buttonSprite.setAnimation(1);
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
                transitionTimer = 2;
                if (keyState[3] < 0) {
                    // Pages stop at 0 and 12 instead of wrapping.
                    selectedIndex = selectedIndex == 0 ? 0 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 12 ? 12 : selectedIndex + 1;
                }
                switch (selectedIndex) {
                    case 3:
                        helpSprite.sheet = sprites[13];
                        helpSprite.setAnimation(32);
                        helpOverlay.hidden = true;
                        break;
                    case 4:
                        helpSprite.sheet = sprites[13];
                        helpSprite.setAnimation(33);
                        helpOverlay.sheet = sprites[12];
                        helpOverlay.setAnimation(6);
                        break;
                    case 5:
                        helpSprite.sheet = sprites[13];
                        helpSprite.setAnimation(34);
                        helpOverlay.sheet = sprites[11];
                        helpOverlay.setAnimation(24);
                        break;
                    case 6:
                        helpSprite.sheet = sprites[13];
                        helpSprite.setAnimation(35);
                        helpOverlay.sheet = sprites[11];
                        helpOverlay.setAnimation(23);
                        break;
                    case 7:
                        helpSprite.sheet = sprites[22];
                        helpSprite.setAnimation(5);
                        helpOverlay.hidden = true;
                        break;
                    case 8:
                        helpSprite.sheet = sprites[23];
                        helpSprite.setAnimation(39);
                        helpOverlay.sheet = sprites[23];
                        helpOverlay.setAnimation(40);
                        break;
                    case 9:
                        helpSprite.sheet = sprites[23];
                        helpSprite.setAnimation(41);
                        helpOverlay.hidden = true;
                        break;
                    case 10:
                        helpSprite.sheet = sprites[23];
                        helpSprite.setAnimation(42);
                        helpOverlay.sheet = sprites[23];
                        helpOverlay.setAnimation(43);
                        break;
                    case 11:
                        helpSprite.sheet = sprites[11];
                        helpSprite.setAnimation(25);
                        helpOverlay.hidden = true;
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
                int slotCount;
                // One slot per text line fits in the 130 px window, plus one for the line entering
                // at the bottom.
                textImages = new Image[slotCount = 130 / cellMetrics[1][1] + 1];
                lineY = new int[slotCount];
                animStep = 0;
                glyphSprite.sheet = sprites[1];
                glyphSprite.palette = 0;
                graphics.setColor(0);
                String[] paragraphs = new String[99];
                for (int index = 0; index < 99; index++) {
                    try {
                        // Paragraph 1 gets the MIDlet-Version property of the application
                        // appended.
                        if (index == 1) {
                            paragraphs[index] = new String(messages[index], "UTF-8") + " "
                                    + cMIDlet.instance.getAppProperty("MIDlet-Version");
                        } else if (messages[index][0] != 10) {
                            paragraphs[index] = new String(wrapText(messages[index], 166), "UTF-8");
                        } else {
                            paragraphs[index] = null;
                        }
                    } catch (Exception error) {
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
                            infoLines[lineIndex++] = paragraphs[index].substring(start);
                        }
                    }
                }
                for (int index = 0; index < paragraphs.length; index++) {
                    paragraphs[index] = null;
                }
                System.gc();
                for (int slot = 0; slot < textImages.length; slot++) {
                    if (slot == 0) {
                        // The first line starts at 174, the bottom of the 44 to 174 window, so the
                        // credits rise in from below.
                        lineY[slot] = 174;
                    } else if (textImages[slot - 1] != null) {
                        lineY[slot] = lineY[slot - 1] + textImages[slot - 1].getHeight() + 1;
                    } else {
                        lineY[slot] = lineY[slot - 1] + cellMetrics[1][1] + 1;
                    }
                    if (infoLines[animStep] != null) {
                        textImages[slot] = renderTextImage(infoLines[animStep], 1, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        textImages[slot] = null;
                    }
                    animStep++;
                }
                clearFrameKeys();
                currentMode = 38;
            }
            case 38:
                // scrolling credits
                setClipRect(0, 0, 176, 204);
                drawImageAt(frameImages[1][0], 88, 5, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 5);
                fillClippedRect(0, 181, 176, 24);
                drawDivider(0, 184);
                drawSoftKeyLabels(100, -1);
                glyphSprite.sheet = sprites[1];
                glyphSprite.palette = 0;
                graphics.setColor(0);
                setClipRect(0, 44, 176, 130);
                for (int slot = 0; slot < textImages.length; slot++) {
                    if (textImages[slot] != null) {
                        drawImageAt(textImages[slot], 88, lineY[slot], Graphics.TOP | Graphics.HCENTER);
                    }
                    lineY[slot]--;
                    int bottom;
                    if (textImages[slot] != null) {
                        bottom = lineY[slot] + textImages[slot].getHeight() + 1;
                    } else {
                        bottom = lineY[slot] + cellMetrics[1][1] + 1;
                    }
                    // Slots are refilled in order, so the slot before this one holds the lowest
                    // line, and the reused slot goes just below it.
                    if (bottom < 44) {
                        // line scrolled out: reuse its slot below the last line
                        int previous = slot == 0 ? textImages.length - 1 : slot - 1;
                        if (textImages[previous] != null) {
                            lineY[slot] = lineY[previous] + textImages[previous].getHeight() + 1;
                        } else {
                            lineY[slot] = lineY[previous] + cellMetrics[1][1] + 1;
                        }
                        if (infoLines[animStep] != null) {
                            textImages[slot] = renderTextImage(infoLines[animStep], 1, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            textImages[slot] = null;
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
                drawImageAt(frameImages[1][0], 88, 5, Graphics.TOP | Graphics.HCENTER);
                drawDivider(0, 184);
                drawSoftKeyLabels(83, 87);
                drawTextBytes(messages[92], 0, 88, 51, Graphics.TOP | Graphics.HCENTER);
                drawRowHighlight(37, 92, 18, true);
                for (int row = 0; row < 2; row++) {
                    if (row == selectedIndex) {
                        glyphSprite.sheet = sprites[0];
                        glyphSprite.palette = 2;
                        graphics.setColor(16711680);
                    } else {
                        glyphSprite.sheet = sprites[0];
                        glyphSprite.palette = 0;
                        graphics.setColor(16777215);
                    }
                    drawTextBytes(messages[85 + row], 0, 78, 92 + 18 * row, Graphics.VCENTER | Graphics.LEFT);
                }
                int selection;
                if ((selection = handleNavigation(2, 3)) > 0) {
                    if (selectedIndex == 1) {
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
                // A redraw request repaints the loading screen from loadingCaption and loadingHint, the
                // texts kept on the first pass.
                if (fullRedraw) {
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
                            graphics.setColor(blendColors(204940, 0, row * 255 / 124));
                            graphics.drawLine(0, y, 176, y);
                        }
                        graphics.drawImage(image, 88, 40, 0);
                        Image line = Image.createImage("/line.png");
                        graphics.drawImage(line, 0, 38, 0);
                        graphics.drawImage(line, 0, 165, 0);
                        graphics.setColor(16777215);
                        drawTextBytes(loadingCaption, 1, 88, 147, Graphics.TOP | Graphics.HCENTER);
                        drawTextBytes(loadingHint, 1, 57, 87, Graphics.VCENTER | Graphics.HCENTER);
                    } catch (Exception error) {
                    }
                    fullRedraw = false;
                } else {
                    int variant = randomRange(0, 1);
                    buildImageInPlace(53 + variant, 0, 1);
                    setClipRect(0, 0, 176, 204);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 176, 39);
                    fillClippedRect(0, 167, 176, 37);
                    for (int row = 0; row < 124; row++) {
                        int y = row + 40;
                        graphics.setColor(blendColors(204940, 0, row * 255 / 124));
                        graphics.drawLine(0, y, 176, y);
                    }
                    drawDivider(0, 38);
                    drawDivider(0, 165);
                    buttonSprite.sheet = sprites[4];
                    buttonSprite.setAnimation(variant);
                    buttonSprite.draw(176, 102);
                    graphics.setColor(11184810);
                    // The picked texts are kept so a later redraw shows the same ones.
                    loadingCaption = messages[46 + variant + 2];
                    drawTextBytes(messages[46 + variant + 2], 1, 88, 146, Graphics.TOP | Graphics.HCENTER);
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
                    loadingHint = wrapText(messages[textIndex], 104);
                    graphics.setColor(16777215);
                    drawTextBytes(loadingHint, 1, 57, 81, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawProgressBar(88, 135, 0, 24);
                playTrack(0, 1);
                unloadStage(true);
                animStep = 0;
                currentMode = 42;
                break;
            case 42:
                if (fullRedraw) {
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
                            graphics.setColor(blendColors(204940, 0, row * 255 / 124));
                            graphics.drawLine(0, y, 176, y);
                        }
                        graphics.drawImage(image, 88, 40, 0);
                        Image line = Image.createImage("/line.png");
                        graphics.drawImage(line, 0, 38, 0);
                        graphics.drawImage(line, 0, 165, 0);
                        graphics.setColor(16777215);
                        drawTextBytes(loadingCaption, 1, 88, 147, Graphics.TOP | Graphics.HCENTER);
                        drawTextBytes(loadingHint, 1, 57, 87, Graphics.VCENTER | Graphics.HCENTER);
                    } catch (Exception error) {
                    }
                    fullRedraw = false;
                } else if (!runLoadStep(animStep++)) {
                    currentMode = 45;
                    glyphSprite.sheet = sprites[0];
                    glyphSprite.palette = 0;
                    for (int index = 0; index < scores.length; index++) {
                        scores[index] = 0;
                    }
                    clearFrameKeys();
                }
                drawProgressBar(88, 135, animStep, 24);
                break;
            case 43:
                setClipRect(0, 0, 176, 204);
                graphics.setColor(0);
                fillClippedRect(0, 0, 176, 204);
                graphics.setColor(11184895);
                drawTextBytes(messages[0], 0, 88, 102, Graphics.TOP | Graphics.HCENTER);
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
                loadingCaption = null;
                loadingHint = null;
                int menuOpen = currentMode != 46 && currentMode != 47 ? 0 : 1;
                int raceType = levelParams[2];
                // The race is over only when it has finished (stage past stageCount, or
                // canAdvance for race type 3) and the player has come to a stop.
                if (menuOpen == 0 && (raceType == 3 && canAdvance() || raceType != 3 && stage > stageCount)
                        && player.speed == 0) {
                    // Payout waits for both result jingles to end and for 5000 ms of idle time.
                    // idleTime only grows while the finish condition holds.
                    if (!isTrackPlaying(4) && !isTrackPlaying(5) && idleTime > 5000L) {
                        // race over: pay out the prize
                        if (raceType == 1) {
                            if (playerRank + 1 == 1) {
                                raceWon = true;
                                winnings = rewardLevels[levelParams[3]];
                                money += winnings;
                                // scores[23] holds the total paid, scores[20] the prize part and
                                // scores[22] the rank; the result screens read exactly these
                                // slots.
                                scores[23] = winnings;
                            } else {
                                raceWon = false;
                            }
                        } else if (raceType == 2) {
                            // Race type 2 pays by racePoints thresholds: 10 or more gives 10000 and
                            // rank 0, 8 or more gives 5000 and rank 1, 6 or more gives 2500 and
                            // rank 2. Below 6 nothing is paid and no result screen follows.
                            if (racePoints >= 10) {
                                winnings += 10000;
                                money += winnings;
                                raceWon = true;
                                scores[20] = 10000;
                                scores[23] = winnings;
                                scores[22] = 0;
                            } else if (racePoints >= 8) {
                                winnings += 5000;
                                money += winnings;
                                raceWon = true;
                                scores[20] = 5000;
                                scores[23] = winnings;
                                scores[22] = 1;
                            } else if (racePoints >= 6) {
                                winnings += 2500;
                                money += winnings;
                                raceWon = true;
                                scores[20] = 2500;
                                scores[23] = winnings;
                                scores[22] = 2;
                            } else {
                                raceWon = false;
                            }
                        } else if (raceType == 0) {
                            // Race type 0 pays bonusTable[playerRank] for the top three on top of
                            // winnings. Example: second place with winnings 3200 adds 3200 +
                            // 2500 = 5700 to money.
                            if (playerRank + 1 <= 3) {
                                winnings += bonusTable[playerRank];
                                money += winnings;
                                scores[22] = playerRank;
                                scores[23] = winnings;
                                scores[20] = bonusTable[playerRank];
                                raceWon = true;
                            } else {
                                raceWon = false;
                            }
                        } else if (raceType == 3) {
                            // Race type 3 is won when Car.carParams[0][4] has dropped to zero or
                            // below, worth a flat 5000 on top of winnings.
                            if (Car.carParams[0][4] <= 0) {
                                winnings += 5000;
                                money += winnings;
                                scores[22] = 0;
                                scores[23] = winnings;
                                scores[20] = 5000;
                                raceWon = true;
                            } else {
                                raceWon = false;
                            }
                        } else {
                            raceWon = false;
                        }
                        // Mode 43 reloads the menus. raceWon decides there whether a result
                        // screen is shown or the menu opens directly.
                        currentMode = 43;
                        break;
                    }
                    idleTime += frameDelta;
                }
                // Handling for the paused (off-road) state. It also runs on a redraw frame while a
                // menu is open, so the overlay is drawn again.
                if ((menuOpen == 0 || fullRedraw) && paused) {
                    // The warning track starts only once other tracks are silent and only within
                    // the first 2000 ms of the pause.
                    if (warningShown && !anyTrackPlaying() && crashTime <= 2000) {
                        playTrack(18, 1);
                    }
                    if (endState != 2) {
                        spendNitro();
                        applyOffset(0, -36);
                    }
                    crashTime += frameDelta;
                    // The pause lasts at least 3500 ms. It ends when track 18 has finished, or at
                    // the latest after 5000 ms.
                    if (crashTime >= 3500 && (!isTrackPlaying(18) || crashTime >= 5000)) {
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
                        backgroundCar.active = false;
                        bonusCar.active = false;
                        paused = false;
                        // Half of winnings is lost, and that half is logged as the penalty in
                        // scores[21]. Example: 8000 becomes 4000, and 4000 is added to scores[21].
                        winnings /= 2;
                        scores[21] += winnings;
                        // Forces a full redraw on the frame that follows the pause.
                        fullRedraw = true;
                        for (int index = 0; index < 2; index++) {
                            // Only rivals of kinds other than 3 and 4 that are within 10000
                            // of the player are pulled back to the player's position. This stops
                            // them being left behind by the reset.
                            if (rivals[index].active && rivals[index].life() > 0
                                    && rivals[index].kind != 4 && rivals[index].kind != 3
                                    && Math.abs(Car.gapBetween(player, rivals[index])) < 10000) {
                                rivals[index].snapTo(player.segment, player.offset, 10000);
                                rivals[index].cooldown = 0;
                                if (rivals[index].kind == 2) {
                                    rivals[index].kind = 0;
                                }
                            }
                        }
                        if (raceType == 1 && stage < 2) {
                            rivalLead += 30;
                            triggerEvent(26);
                        }
                    } else {
                        // While paused the frame time is zeroed, so everything below that uses
                        // frameDelta or step stands still.
                        frameDelta = 0;
                    }
                }
                int step = frameDelta;
                // slowMotionTimer drives slow motion and counts down only while no menu is open.
                if (slowMotionTimer > 0 && menuOpen == 0) {
                    slowMotionTimer -= step;
                    if (slowMotionTimer <= 0) {
                        // When slow motion ends, a full redraw is requested. If nitroAnimTimer is
                        // positive the bonus bars gain 30 each, capped at 119.
                        fullRedraw = true;
                        slowMotion = false;
                        if (nitroAnimTimer > 0) {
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
                            buttonSprite.setAnimation(5 + nitroCount);
                            buttonSprite.draw(88, 102);
                            // The alert frame is shown only when ammo actually rises to nitroCount.
                            if (ammo < nitroCount) {
                                alertSprite.setAnimation(3);
                            }
                            ammo = nitroCount;
                        }
                    } else {
                        // slow motion: scale the frame time down
                        int scale = 8192;
                        if (slowMotionTimer >= 1300) {
                            // Slow motion. Scale is a 10-bit divisor, so step becomes step * 1024
                            // / scale. At slowMotionTimer 1800 the scale is 2048 and time runs at half
                            // speed. It climbs to 8192 (one eighth speed) by 1300 and holds there
                            // down to 500. From 500 it eases back to 2048 at 0. Example:
                            // slowMotionTimer 1550 gives 2048 + (250 << 10) / 500 * 6 = 2048 + 512 * 6
                            // = 5120.
                            scale = 2048 + (1800 - slowMotionTimer << 10) / 500 * 6;
                        }
                        if (slowMotionTimer <= 500) {
                            scale = 2048 + (slowMotionTimer << 10) / 500 * 6;
                        }
                        // The 1024 floor keeps the divisor positive if slowMotionTimer starts above
                        // 1800, and at worst leaves step at full speed.
                        if (scale < 1024) {
                            scale = 1024;
                        }
                        // Only step is scaled; frameDelta stays real time, so the HUD timers and
                        // the camera transition below keep normal speed during slow motion.
                        step = (step << 10) / scale;
                        slowMotion = true;
                    }
                }
                if (menuOpen == 0 && !paused && snapshotTimer > 0) {
                    snapshotTimer -= step;
                }
                if (menuOpen == 0 && !paused && bumpTimer > 0) {
                    bumpTimer -= step;
                }
                Graphics screenGraphics = graphics;
                int savedZoom = cameraDistanceFixed;
                if (menuOpen != 0) {
                    frameDelta = 0;
                    step = 0;
                } else {
                    // During the countdown the race clock and the simulation stand still. Step is
                    // restored to frameDelta further down so the countdown itself (countdownTime) keeps
                    // counting real time.
                    if (currentMode == 45) {
                        step = 0;
                    }
                    raceClock += step;
                    if (comboHoldTimer > -3000) {
                        comboHoldTimer -= step;
                        if (comboHoldTimer < 0 && comboType != 18) {
                            comboType = 18;
                        }
                    }
                    if (comboTimer > 0) {
                        comboTimer -= step;
                    }
                    // A zero step still calls advanceState once, so paused or countdown frames
                    // still refresh state that depends on it. The player's state is set again by
                    // a step that changes its speed.
                    player.state = 0;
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
                        for (int index = 0; index < trafficCars.length; index++) {
                            trafficCars[index].update();
                        }
                    }
                    // This frame is drawn into the offscreen snapshotImage instead of the screen. The
                    // translate maps the image onto a window centred on x 88 whose bottom edge
                    // sits 30 px above row 180.
                    if (takeSnapshot) {
                        // render this frame into the snapshot image
                        graphics.setColor(16777215);
                        fillClippedRect(0, 36, 176, 144);
                        graphics = snapshotImage.getGraphics();
                        graphics.translate(-(88 - snapshotImage.getWidth() / 2), -(180 - snapshotImage.getHeight() - 30));
                        // Zoom 46080 is 180 in 8.8 fixed point; cameraDistance keeps the integer part
                        // in step with it.
                        cameraDistanceFixed = 46080;
                        cameraDistance = cameraDistanceFixed >> 8;
                    }
                    // The snapshot taken last frame is turned grey before it is shown in the combo
                    // panel.
                    if (graySnapshotPending) {
                        grayscaleImage(snapshotImage);
                        graySnapshotPending = false;
                    }
                    // Restores real frame time for the countdown counter after the simulation was
                    // frozen above.
                    if (currentMode == 45) {
                        step = frameDelta;
                    }
                    buildRoadSpans();
                    clearSliceCars();
                    updateTimers(frameDelta);
                }
                if (menuOpen == 0 || fullRedraw) {
                    resetClip();
                    intersectClip(0, clipTop, 176, clipBottom - clipTop);
                    graphics.setColor(colorB);
                    int skyBottom;
                    // The sky ends at backgroundY + backgroundHeight, clamped to no lower than roadTop
                    // and no higher than row 36, the top of the race view.
                    if ((skyBottom = backgroundY + backgroundHeight) > roadTop) {
                        skyBottom = roadTop;
                    }
                    if (skyBottom < 36) {
                        skyBottom = 36;
                    }
                    if (180 - skyBottom > 0) {
                        // fade bands between sky and ground colour
                        for (int band = 0; band < 4; band++) {
                            graphics.setColor(blendColors(colorB, colorC, (band + 1) * 256 / 4));
                            fillClippedRect(0, skyBottom, 176, 3 << band);
                            skyBottom += 3 << band;
                        }
                    }
                    fillClippedRect(0, skyBottom, 176, 180 - skyBottom);
                    graphics.setColor(skyColor);
                    resetClip();
                    intersectClip(0, 36, 176, 144);
                    if (backgroundY > clipTop) {
                        fillClippedRect(0, clipTop, 176, backgroundY - clipTop + 5);
                    }
                    drawRoad();
                    resetClip();
                    int gapLeftEnd = 176;
                    int gapRightStart = 0;
                    int visibleBottom = roadTop;
                    int fullBottom = roadTop;
                    if (roadTop > backgroundY + backgroundHeight) {
                        fullBottom = visibleBottom = backgroundY + backgroundHeight;
                    }
                    int left = 0;
                    int right = 176;
                    int top = backgroundY;
                    // draw the background only where the road slices leave it visible
                    for (int slice = 0; slice < sliceCount; slice++) {
                        if ((cellMode[slice] & 3) != 0) {
                            if ((cellMode[slice] & 3) == 2) {
                                if (boxRight[slice] < right) {
                                    right = boxRight[slice];
                                }
                                if (boxLeft[slice] > left) {
                                    left = boxLeft[slice];
                                }
                                if (boxBottom[slice] > top) {
                                    top = boxBottom[slice];
                                }
                            } else if ((cellMode[slice] & 3) == 1) {
                                int sliceLeft = boxLeft[slice];
                                int sliceRight = boxRight[slice];
                                int sliceTop = boxTop[slice];
                                int sliceBottom = boxBottom[slice];
                                int spreadX = (sliceRight - sliceLeft) * widenPerMille / 1000;
                                int spreadY = (sliceTop - sliceBottom) * heightNum / heightDen;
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
                                    drawTiledImage(background, backgroundScroll, top - backgroundY, left, top, gapLeftEnd - left,
                                            fullBottom - top);
                                }
                                if (right > gapRightStart) {
                                    drawTiledImage(background, backgroundScroll, top - backgroundY, gapRightStart, top,
                                            right - gapRightStart, fullBottom - top);
                                }
                                if (top < visibleBottom) {
                                    drawTiledImage(background, backgroundScroll, top - backgroundY, left, top, right - left,
                                            visibleBottom - top);
                                }
                                if (boxRight[slice] < right) {
                                    right = boxRight[slice];
                                }
                                if (boxLeft[slice] > left) {
                                    left = boxLeft[slice];
                                }
                                if (boxBottom[slice] > top) {
                                    top = boxBottom[slice];
                                }
                                gapLeftEnd = 176;
                                gapRightStart = 0;
                                visibleBottom = roadTop;
                                if (roadTop > backgroundY + backgroundHeight) {
                                    visibleBottom = backgroundY + backgroundHeight;
                                }
                            }
                        }
                    }
                    // Whatever window is still open after the last slice is filled with the
                    // background here.
                    if (top < visibleBottom) {
                        drawTiledImage(background, backgroundScroll, top - backgroundY, left, top, right - left, visibleBottom - top);
                    }
                    // collect the visible actors per road slice
                    if (!paused) {
                        for (int index = 0; index < trafficCars.length; index++) {
                            if (trafficCars[index].active) {
                                int row;
                                // A segment behind firstSegment wraps around the track length.
                                // Actors outside the drawn slices, or in a slice whose list is
                                // already full, are skipped.
                                if ((row = trafficCars[index].segment - firstSegment) < 0) {
                                    row = trafficCars[index].segment + trackLength - firstSegment;
                                }
                                short count;
                                if (row >= 0 && row < sliceCount && (count = sliceCarCount[row]) < sliceCars[row].length) {
                                    // The entry packs the sprite index into the low 12 bits and
                                    // the actor's array index above them. The sprite index must
                                    // stay below 4096, and the array index must stay small enough
                                    // to fit a short.
                                    sliceCars[row][count] = (short) (trafficCars[index].spriteIndex + (index << 12));
                                    sliceCarOffsets[row][count] = trafficCars[index].offset;
                                    sliceCarCount[row]++;
                                }
                            }
                        }
                    }
                    // The bonus, chase and background actors are drawn only until the race is
                    // finished.
                    if (stage <= stageCount && bonusCar.active) {
                        int row;
                        if ((row = bonusCar.segment - firstSegment) < 0) {
                            row = bonusCar.segment + trackLength - firstSegment;
                        }
                        short count;
                        if (row >= 0 && row < sliceCount && (count = sliceCarCount[row]) < sliceCars[row].length) {
                            sliceCars[row][count] = (short) bonusCar.spriteIndex;
                            sliceCarOffsets[row][count] = bonusCar.offset;
                            sliceCarCount[row]++;
                        }
                    }
                    for (int index = 0; index < enemies.length; index++) {
                        if (enemies[index].active) {
                            int row;
                            if ((row = enemies[index].segment - firstSegment) < 0) {
                                row = enemies[index].segment + trackLength - firstSegment;
                            }
                            short count;
                            if (row >= 0 && row < sliceCount && (count = sliceCarCount[row]) < sliceCars[row].length) {
                                sliceCars[row][count] = (short) (enemies[index].spriteIndex + (index << 12));
                                sliceCarOffsets[row][count] = enemies[index].offset;
                                sliceCarCount[row]++;
                            }
                        }
                    }
                    for (int index = 0; index < rivals.length; index++) {
                        if (rivals[index].active) {
                            int row;
                            if ((row = rivals[index].segment - firstSegment) < 0) {
                                row = rivals[index].segment + trackLength - firstSegment;
                            }
                            short count;
                            if (row >= 0 && row < sliceCount && (count = sliceCarCount[row]) < sliceCars[row].length) {
                                sliceCars[row][count] = (short) (rivals[index].spriteIndex + (index << 12));
                                sliceCarOffsets[row][count] = rivals[index].offset;
                                sliceCarCount[row]++;
                            }
                        }
                    }
                    if (stage <= stageCount && chaseCar.active) {
                        int row;
                        if ((row = chaseCar.segment - firstSegment) < 0) {
                            row = chaseCar.segment + trackLength - firstSegment;
                        }
                        short count;
                        if (row >= 0 && row < sliceCount && (count = sliceCarCount[row]) < sliceCars[row].length) {
                            sliceCars[row][count] = (short) chaseCar.spriteIndex;
                            sliceCarOffsets[row][count] = chaseCar.offset;
                            sliceCarCount[row]++;
                        }
                    }
                    if (stage <= stageCount && backgroundCar.active) {
                        int row;
                        if ((row = backgroundCar.segment - firstSegment) < 0) {
                            row = backgroundCar.segment + trackLength - firstSegment;
                        }
                        short count;
                        if (row >= 0 && row < sliceCount && (count = sliceCarCount[row]) < sliceCars[row].length) {
                            sliceCars[row][count] = (short) backgroundCar.spriteIndex;
                            // The background actor always sorts with offset 0.
                            sliceCarOffsets[row][count] = 0;
                            sliceCarCount[row]++;
                        }
                    }
                    int playerRow;
                    if ((playerRow = player.segment - firstSegment) < 0) {
                        playerRow = player.segment + trackLength - firstSegment;
                    }
                    short playerCount;
                    if (playerRow >= 0 && playerRow < sliceCount
                            && (playerCount = sliceCarCount[playerRow]) < sliceCars[playerRow].length) {
                        // Entry 0 stands for the player. It is added last, so the player can land
                        // after other actors with the same offset.
                        sliceCars[playerRow][playerCount] = 0;
                        sliceCarOffsets[playerRow][playerCount] = player.offset;
                        sliceCarCount[playerRow] = (short) (playerCount + 1);
                    }
                    // sort each slice so farther actors are drawn first
                    for (int row = 0; row < sliceCount; row++) {
                        // The exchange sort orders entries by descending offset, and the swaps
                        // leave no set order among equal offsets.
                        if (sliceCarCount[row] > 1) {
                            for (int first = 0; first < sliceCarCount[row] - 1; first++) {
                                for (int second = first + 1; second < sliceCarCount[row]; second++) {
                                    if (sliceCarOffsets[row][first] < sliceCarOffsets[row][second]) {
                                        short sprite = sliceCars[row][first];
                                        sliceCars[row][first] = sliceCars[row][second];
                                        sliceCars[row][second] = sprite;
                                        int offset = sliceCarOffsets[row][first];
                                        sliceCarOffsets[row][first] = sliceCarOffsets[row][second];
                                        sliceCarOffsets[row][second] = offset;
                                    }
                                }
                            }
                        }
                    }
                    drawWorld();
                    // Speed lines are drawn only above player.limits[1].
                    if (!paused && player.speed > player.limits[1]) {
                        // speed lines
                        resetClip();
                        intersectClip(1, 37, 174, 142);
                        for (int line = 0; line < 12; line++) {
                            // dx and dy are 8.8 fixed-point direction values, so >> 8 turns a
                            // radius into pixels. Each line runs from radius 20 out to radius (60
                            // - speedLineDrop + jitter) / 10.
                            int dx = -sinLookup(speedLines[line][0]);
                            int dy = fixedCos(speedLines[line][0]);
                            int length = (60 - speedLineDrop + speedLines[line][1]) / 10;
                            // Angles from 78 to 177 point up and use upperLineColor; all other angles
                            // use lowerLineColor.
                            if (speedLines[line][0] >= 78 && speedLines[line][0] <= 177) {
                                graphics.setColor(upperLineColor);
                            } else {
                                graphics.setColor(lowerLineColor);
                            }
                            graphics.drawLine(88 + (dx * 20 >> 8), 112 + speedLineDrop + (dy * 20 >> 8),
                                    88 + speedLineShift + (dx * length >> 8), 112 + speedLineDrop + (dy * length >> 8));
                        }
                        drawHudBars();
                    }
                    // Ends the offscreen render. graphics, zoom and cameraDistance must be restored
                    // here, before the combo panel and HUD, or those would draw into the snapshot.
                    if (takeSnapshot) {
                        // The grey conversion is deferred to the next frame, after the snapshot
                        // has been drawn in full.
                        graySnapshotPending = true;
                        graphics.translate(88 - snapshotImage.getWidth() / 2, 180 - snapshotImage.getHeight() - 30);
                        graphics.setColor(16777215);
                        drawDigits(displaySpeed(player.speed), 0, 0, 0, Graphics.TOP | Graphics.LEFT, 4);
                        graphics = screenGraphics;
                        cameraDistanceFixed = savedZoom;
                        cameraDistance = cameraDistanceFixed >> 8;
                    }
                    if (snapshotTimer > 0 && !takeSnapshot && !paused) {
                        resetClip();
                        int slideX = 0;
                        int slideY = 0;
                        // snapshotTimer counts down. Above 3000 the panel drops in from above, and
                        // below 1000 it slides out to the right. Example: 3500 draws it 50 px
                        // higher, and 400 draws it 60 px to the right.
                        if (snapshotTimer < 1000) {
                            slideX = (1000 - snapshotTimer) / 10;
                        } else if (snapshotTimer > 3000) {
                            slideY = (snapshotTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillClippedRect(98 + slideX, 38 - slideY, snapshotImage.getWidth() + 4, snapshotImage.getHeight() + 4);
                        drawImageAt(snapshotImage, 100 + slideX, 40 - slideY, Graphics.TOP | Graphics.LEFT);
                        fillClippedRect(98 + slideX, 38 - slideY + snapshotImage.getHeight() + 4, 74, 12);
                        drawDigits(bonusAmount, 0, 98 + (4 + snapshotImage.getWidth() >> 1) + slideX,
                                38 + snapshotImage.getHeight() + 2 + 12 - slideY, Graphics.BOTTOM | Graphics.HCENTER, 2);
                    }
                    // Every capture lasts a single frame; setting takeSnapshot again is needed to
                    // take another.
                    takeSnapshot = false;
                    // Camera easing runs outside the countdown, once the briefing has been
                    // acknowledged or on a normal frame. Otherwise the title and briefing or
                    // countdown are drawn.
                    if (currentMode != 45 && (briefingDone || !fullRedraw)) {
                        // camera transition after a nitro
                        if (nitroAnimTimer >= 0) {
                            // Zero moves straight to -1, which turns the transition off without
                            // touching the camera.
                            if (nitroAnimTimer == 0) {
                                nitroAnimTimer--;
                            } else if (nitroAnimTimer > 3500) {
                                int span;
                                // Each frame covers frameDelta / span of the remaining distance,
                                // so the move ends exactly as the span runs out. The floor of
                                // frameDelta stops overshoot and division by zero. Example: zoom
                                // 76800, target 60000, span 500 and frame 50 gives a drop of 1680.
                                if ((span = nitroAnimTimer - 3500) < frameDelta) {
                                    span = frameDelta;
                                }
                                cameraDistanceFixed -= frameDelta * (cameraDistanceFixed - detailScales[player.cameraPreset]) / span;
                                cameraHeightFixed -= frameDelta * (cameraHeightFixed - detailHeights[player.cameraPreset]) / span;
                                speedLineDropFixed -= frameDelta * (speedLineDropFixed - detailOffsets[player.cameraPreset])
                                        / span;
                            } else if (nitroAnimTimer < 1500) {
                                int span;
                                if ((span = nitroAnimTimer) < frameDelta) {
                                    span = frameDelta;
                                }
                                cameraDistanceFixed += frameDelta * (detailScales[0] - cameraDistanceFixed) / span;
                                cameraHeightFixed += frameDelta * (detailHeights[0] - cameraHeightFixed) / span;
                                speedLineDropFixed += frameDelta * (detailOffsets[0] - speedLineDropFixed) / span;
                            } else {
                                cameraDistanceFixed = detailScales[player.cameraPreset];
                                cameraHeightFixed = detailHeights[player.cameraPreset];
                                speedLineDropFixed = detailOffsets[player.cameraPreset];
                            }
                            nitroAnimTimer -= frameDelta;
                            // When the transition ends the defaults return. 76800 is 300 << 8,
                            // matching cameraDistance 300.
                            if (nitroAnimTimer < 0) {
                                cameraDistance = 300;
                                cameraDistanceFixed = 76800;
                                cameraHeight = 128;
                                speedLineDrop = 0;
                                player.cameraPreset = 0;
                            } else {
                                // The camera values are 8.8 fixed point, and the integer parts
                                // feed the renderer.
                                cameraDistance = cameraDistanceFixed >> 8;
                                cameraHeight = cameraHeightFixed >> 8;
                                speedLineDrop = speedLineDropFixed >> 8;
                            }
                        }
                    } else {
                        // Quick races use title index 4; all others use their race type.
                        int titleIndex;
                        if (quickRace) {
                            titleIndex = 4;
                        } else {
                            titleIndex = raceType;
                        }
                        resetClip();
                        try {
                            String title = new String(messages[56 + titleIndex], "UTF-8");
                            graphics.setColor(255);
                            drawText(" -- " + title + " -- ", 0, 87, 47, Graphics.VCENTER | Graphics.HCENTER);
                            drawText(" -- " + title + " -- ", 0, 88, 46, Graphics.VCENTER | Graphics.HCENTER);
                            drawText(" -- " + title + " -- ", 0, 89, 47, Graphics.VCENTER | Graphics.HCENTER);
                            drawText(" -- " + title + " -- ", 0, 88, 48, Graphics.VCENTER | Graphics.HCENTER);
                            graphics.setColor(16777215);
                            drawText(" -- " + title + " -- ", 0, 88, 47, Graphics.VCENTER | Graphics.HCENTER);
                        } catch (Exception error) {
                        }
                        if (!briefingDone) {
                            // race briefing, waiting for a key
                            nitroAnimTimer = -1;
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
                                    drawText(text, 0, 19, tipY + 10 - 5, Graphics.BOTTOM | Graphics.LEFT);
                                    drawText(text, 0, 20, tipY - 1 + 10 - 5, Graphics.BOTTOM | Graphics.LEFT);
                                    drawText(text, 0, 21, tipY + 10 - 5, Graphics.BOTTOM | Graphics.LEFT);
                                    drawText(text, 0, 20, tipY + 1 + 10 - 5, Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.setColor(16777215);
                                    drawText(text, 0, 20, tipY + 10 - 5, Graphics.BOTTOM | Graphics.LEFT);
                                } catch (Exception error) {
                                }
                                tipY += 18;
                            }
                            if (animFrame % 4 < 2 && !fullRedraw || fullRedraw && blinkVisible) {
                                graphics.setColor(16777215);
                                drawTextBytes(messages[68], 0, 88, 172, Graphics.BOTTOM | Graphics.HCENTER);
                                blinkVisible = true;
                            } else {
                                blinkVisible = false;
                            }
                            // The briefing is acknowledged only on a fresh key press, with key 10
                            // not held, and never from the pause menu.
                            if (keyState[10] == 0 && anyKeyPressed() && currentMode != 46) {
                                briefingDone = true;
                            }
                        } else {
                            // start countdown
                            int countdownFrame = -1;
                            // During the first 1000 ms of the countdown the zoom eases in
                            // quadratically. eased = (1 - countdownTime/1000)^2 in 10-bit fixed point, so
                            // cameraDistance runs from 1100 down to 300. Example: countdownTime 500 gives
                            // inverse 512, eased 256, cameraDistance 500 and cameraDistanceFixed 128000.
                            if (countdownTime < 1000) {
                                cameraDistance = 300;
                                int inverse;
                                int eased = (inverse = 1024 - (countdownTime << 10) / 1000) * inverse >> 10;
                                cameraDistance += 800 * eased >> 10;
                                cameraDistanceFixed = cameraDistance << 8;
                            } else if (countdownTime >= 1200) {
                                if (countdownTime < 2300) {
                                    playTrack(6, 1);
                                    countdownFrame = 11;
                                } else if (countdownTime < 3400) {
                                    countdownFrame = 12;
                                } else if (countdownTime < 4500) {
                                    countdownFrame = 13;
                                } else if (countdownTime < 5600) {
                                    countdownFrame = 14;
                                } else {
                                    stopTrack(18);
                                    if (currentMode != 46) {
                                        currentMode = 44;
                                    }
                                    briefingSeen = true;
                                }
                            }
                            if (countdownFrame != -1) {
                                resetClip();
                                countdownSprite.setAnimation(countdownFrame);
                                countdownSprite.draw(88, 112);
                            }
                            // Below 1200 ms no prize text is shown. The two lines blink every two
                            // frames.
                            if (countdownTime >= 1200) {
                                if (raceType == 3) {
                                    if (animFrame % 4 < 2) {
                                        resetClip();
                                        graphics.setColor(16777215);
                                        drawText(" $$ " + formatNumber(10000) + " $$ ", 0, 88, 145, Graphics.VCENTER | Graphics.HCENTER);
                                    }
                                } else if (raceType == 1 && animFrame % 4 < 2) {
                                    resetClip();
                                    try {
                                        // carTypeMap is read at odd indices only, one per car.
                                        // Example: car 2 reads carTypeMap[5] = 4, which gives
                                        // messages[65].
                                        drawText(new String(messages[52], "UTF-8") + "\n"
                                                + new String(messages[61 + carTypeMap[levelParams[0] * 2 + 1]], "UTF-8"),
                                                0, 88, 140, Graphics.VCENTER | Graphics.HCENTER);
                                    } catch (Exception error) {
                                    }
                                }
                            }
                            // countdownTime counts milliseconds since the countdown began; during mode 45
                            // step equals frameDelta here.
                            countdownTime += step;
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
                                    // The text names half of winnings, matching what the resume
                                    // above takes away. Race type 1 shows no amount.
                                    String prefix = new String(messages[46], "UTF-8") + winnings / 2 + " ";
                                    String suffix = new String(messages[47], "UTF-8");
                                    penaltyText = prefix + suffix;
                                }
                                if (endState != 2) {
                                    setClipRect(0, 0, 176, 204);
                                    graphics.setColor(0);
                                    fillClippedRect(0, 0, 176, 55);
                                    fillClippedRect(0, 144, 176, 204);
                                    graphics.setColor(16777215);
                                    drawTextBytes(messages[45], 0, 88, 28, Graphics.VCENTER | Graphics.HCENTER);
                                    drawText(penaltyText, 0, 88, 176, Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                    setClipRect(0, 0, 176, 204);
                                    graphics.setColor(0);
                                    fillClippedRect(0, 0, 176, 42);
                                    fillClippedRect(0, 172, 176, 32);
                                    graphics.setColor(16777215);
                                    drawTextBytes(messages[45], 0, 88, 22, Graphics.VCENTER | Graphics.HCENTER);
                                    drawText(penaltyText, 0, 88, 188, Graphics.VCENTER | Graphics.HCENTER);
                                }
                            } catch (Exception error) {
                            }
                        }
                        buttonSprite.sheet = sprites[23];
                        buttonSprite.setAnimation(38);
                        buttonSprite.draw(88, 102);
                    }
                    if (slowMotion) {
                        setClipRect(0, 0, 176, 204);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 176, 38);
                        fillClippedRect(0, 164, 176, 204);
                        graphics.setColor(16777215);
                        drawTextBytes(messages[comboType], 0, 88, 24, Graphics.VCENTER | Graphics.HCENTER);
                        drawText("\u6c2e\u6c14 + 2", 0, 88, 180, Graphics.VCENTER | Graphics.HCENTER);
                        if (frameTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(160, 45, 10, 10, 0, 360);
                        }
                        buttonSprite.sheet = sprites[23];
                        buttonSprite.setAnimation(38);
                        buttonSprite.draw(88, 102);
                        buttonSprite.setAnimation(44);
                        buttonSprite.draw(88, 102);
                        // The bar fill grows with the time spent in slow motion: (1800 -
                        // slowMotionTimer) * range / 1800 px beyond displayFrom.
                        int barRange = displayTo - displayFrom;
                        int filled;
                        if ((filled = (1800 - slowMotionTimer) * barRange / 1800) > 0) {
                            setClipRect(13, 164, displayFrom + filled, 40);
                            buttonSprite.setAnimation(45);
                            buttonSprite.draw(88, 102);
                        }
                    }
                    // Same finish test as the payout above. This banner starts the moment the race
                    // ends, while the payout waits for the stop.
                    if (stage > stageCount || raceType == 3 && canAdvance()) {
                        // finish banner
                        int won = 0;
                        if (raceType == 1) {
                            won = playerRank == 0 ? 1 : 0;
                        } else if (raceType == 2) {
                            won = racePoints >= 6 ? 1 : 0;
                        } else if (raceType == 0) {
                            won = playerRank <= 2 ? 1 : 0;
                        } else if (raceType == 3) {
                            won = Car.carParams[0][4] <= 0 ? 1 : 0;
                        }
                        // stage stops at stageCount + 3, so the result jingle plays exactly
                        // once, on the frame it reaches stageCount + 2.
                        if (stage == stageCount + 2) {
                            if (won != 0) {
                                playTrack(5, 1);
                            } else {
                                playTrack(4, 1);
                            }
                        }
                        if (stage < stageCount + 3) {
                            stage++;
                        }
                        resetClip();
                        if (won != 0) {
                            byte rank = playerRank;
                            // For race type 2 the rank shown comes from racePoints with the payout
                            // thresholds. Frame 11 + (2 - rank) puts first place on frame 13.
                            if (raceType == 2) {
                                if (racePoints >= 10) {
                                    rank = 0;
                                } else if (racePoints >= 8) {
                                    rank = 1;
                                } else if (racePoints >= 6) {
                                    rank = 2;
                                }
                            }
                            if (raceType != 3) {
                                resultSprite.setAnimation(11 + (2 - rank));
                                resultSprite.draw(88, 105);
                            }
                        }
                        graphics.setColor(0);
                        for (int stripeY = 95; stripeY < 117; stripeY += 2) {
                            fillClippedRect(0, stripeY - 4, 176, 1);
                        }
                        if (won != 0) {
                            graphics.setColor(255);
                            drawTextBytes(messages[48], 0, 87, 100, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[48], 0, 89, 100, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[48], 0, 88, 99, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[48], 0, 88, 101, Graphics.VCENTER | Graphics.HCENTER);
                            graphics.setColor(16777215);
                            drawTextBytes(messages[48], 0, 88, 100, Graphics.VCENTER | Graphics.HCENTER);
                        } else if (raceType == 1) {
                            graphics.setColor(255);
                            drawTextBytes(messages[51], 0, 87, 100, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[51], 0, 89, 100, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[51], 0, 88, 99, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[51], 0, 88, 101, Graphics.VCENTER | Graphics.HCENTER);
                            graphics.setColor(16777215);
                            drawTextBytes(messages[51], 0, 88, 100, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            graphics.setColor(255);
                            drawTextBytes(messages[49], 0, 87, 100, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[49], 0, 89, 100, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[49], 0, 88, 99, Graphics.VCENTER | Graphics.HCENTER);
                            drawTextBytes(messages[49], 0, 88, 101, Graphics.VCENTER | Graphics.HCENTER);
                            graphics.setColor(16777215);
                            drawTextBytes(messages[49], 0, 88, 100, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        if (player.speed == 0) {
                            if (raceType == 2) {
                                try {
                                    String text = racePoints + " " + new String(messages[53], "UTF-8");
                                    graphics.setColor(16776960);
                                    drawText(text, 0, 88, 52, Graphics.VCENTER | Graphics.HCENTER);
                                } catch (Exception error) {
                                }
                            } else if (raceType == 3) {
                                int textIndex = 55;
                                if (won != 0) {
                                    textIndex = 54;
                                }
                                graphics.setColor(16777215);
                                drawTextBytes(messages[textIndex], 0, 88, 52, Graphics.VCENTER | Graphics.HCENTER);
                                if (won != 0 && animFrame % 4 < 2) {
                                    graphics.setColor(16777215);
                                    drawText("$$ " + formatNumber(winnings) + " $$", 0, 88, 80, Graphics.VCENTER | Graphics.HCENTER);
                                }
                            }
                        }
                    }
                    if (!paused && !slowMotion) {
                        drawHud();
                    }
                    // The quit confirmation keeps the flag so its own branch can clear the screen
                    // once.
                    if (currentMode != 47) {
                        fullRedraw = false;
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
                        graphics.setColor(blendColors(7698565, 3356485, row * 255 / 125));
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
                    buttonSprite.setAnimation(37);
                    buttonSprite.draw(165, 163);
                    drawRowFrame(47, 20);
                    graphics.setColor(16777215);
                    drawTextBytes(messages[18], 0, 153, 159, Graphics.BOTTOM | Graphics.RIGHT);
                    for (int item = 0; item < 5; item++) {
                        String label = null;
                        try {
                            switch (item) {
                                case 1:
                                    label = new String(messages[2 + item], "UTF-8") + " "
                                            + new String(messages[7 + soundLevel], "UTF-8");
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
                        }
                        graphics.setColor(16777215);
                        drawText(label, 0, 88, 48 + 20 * item, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    int selection;
                    // A back press returns to the race state saved in previousState and asks for a
                    // full redraw. With nothing pressed, the frame ends.
                    if ((selection = handleNavigation(5, 0)) <= 0 && keyState[3] >= 0 && keyState[4] >= 0) {
                        if (selection < 0) {
                            currentMode = previousState;
                            fullRedraw = true;
                        }
                        break;
                    }
                    switch (selectedIndex) {
                        case 0:
                            if (selection > 0) {
                                currentMode = previousState;
                                fullRedraw = true;
                            }
                            break;
                        // Left, right or confirm on row 1 cycles the value through 0 to 3 and
                        // stops the music.
                        case 1:
                            if (keyState[3] < 0) {
                                soundLevel = soundLevel == 0 ? 3 : soundLevel - 1;
                            } else {
                                soundLevel = soundLevel == 3 ? 0 : soundLevel + 1;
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
                                cursor = selectedIndex;
                                selectedIndex = 0;
                                currentMode = 47;
                                fullRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (currentMode == 47) {
                    // quit or restart confirmation
                    if (fullRedraw) {
                        setClipRect(0, 0, 176, 204);
                        graphics.setColor(2361969);
                        fillClippedRect(0, 0, 176, 204);
                        fullRedraw = false;
                    }
                    resetClip();
                    for (int row = 0; row < 85; row++) {
                        int y = row + 60;
                        graphics.setColor(blendColors(7698565, 3356485, row * 255 / 85));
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
                    buttonSprite.setAnimation(37);
                    buttonSprite.draw(165, 143);
                    drawRowFrame(87, 19);
                    graphics.setColor(16777215);
                    drawTextBytes(messages[18], 0, 153, 139, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.setColor(16777215);
                    drawTextBytes(messages[13], 0, 88, 68, Graphics.VCENTER | Graphics.HCENTER);
                    for (int row = 0; row < 2; row++) {
                        drawTextBytes(messages[14 + row], 0, 88, 84 + 19 * row + 4, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    int selection;
                    if ((selection = handleNavigation(2, 0)) > 0) {
                        // Item 3 leaves the race for the main menu. Mode 43 reloads the menus, and
                        // with raceWon false and quickRace true, mode 2 goes straight to state
                        // 7. Item 4 goes to state -3, the same target as the main quit screen.
                        if (cursor == 3) {
                            if (selectedIndex == 1) {
                                previousState = currentMode;
                                currentMode = 43;
                                raceWon = false;
                                quickRace = true;
                            } else {
                                currentMode = 46;
                            }
                        } else if (selectedIndex == 1) {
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
                    drawImageAt(frameImages[0][0], 88, 102, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    currentMode = 1;
                    System.gc();
                }
                // Loading steps continue behind the logo until step 8; state 1 carries on from
                // there.
                if (animStep < 8) {
                    loadPhase(animStep++, true);
                }
                break;
            default:
                break;
        }
        // fullRedraw is a one-frame request for a full redraw. The race states clear it
        // themselves, so here it is cleared for every other state.
        if (currentMode != 44 && currentMode != 47 && currentMode != 45) {
            fullRedraw = false;
        }
    }
    public static int moveCount;
    public static int bonus;
    public static int flagMask;
    public static byte[] auxBuffer = null;
    private static boolean initializing;
    public static byte[] liveKeyState;
    public static boolean suspended;
    public static Random random;
    public static int randomValue;
    public static long loopStart;
    
    
    public final void resumeGame() {
        if (suspended) {
            suspended = false;
            // run skips the loop while suspended is set, so it has to be cleared first.
            fullRedraw = true;
            clearKeyStates();
            setFullScreenMode(true);
        }
        run();
    }
    
    public final void run() {
        setFullScreenMode(true);
        setCommandListener(null);
        loopStart = System.currentTimeMillis();

        if (!suspended) {
            repaint();
            // Schedules run again on the event thread, which keeps the game loop going until a
            // switch is pending.
            Display.getDisplay(cMIDlet.instance).callSerially(this);
            
            if (GameCanvas.currentMode >= 4 && GameCanvas.currentMode <= 39) {
                // In these modes every frame takes at least 25 milliseconds, capping the frame rate at 40 Hz.
                while (System.currentTimeMillis() - loopStart < 25) { Thread.yield(); }
            }
            if (currentMode == -3) cMIDlet.instance.destroyApp(true);  // quit the game
        }
    }
    
    public final void paint(Graphics g) {
        // Paints arriving while the constructor is still loading resources are ignored.
        if (initializing) return;
        if (suspended) return;
        graphics = g;
        tick();

        // Copy the key states and age the held keys
        for(byte key = 0; key < 15; key++) {
            keyState[key] = liveKeyState[key];
            if (liveKeyState[key] != 0) {
                if (liveKeyState[key] < 0) liveKeyState[key] = 0;
                else if (liveKeyState[key] < 126) liveKeyState[key]++;
            }
        }
    }
    
    public GameCanvas() {
        initializing = true;
        Car.carParams = null;
        keyState = new byte[15];
        liveKeyState = new byte[15];
        currentMode = -2;
        suspended = false;
        random = null;
        randomValue = 0;
        frameTime = System.currentTimeMillis();
        active = true;
        fullRedraw = false;
        briefingSeen = false;
        displayTimer = 0;
        slowMotion = false;
        glyphSprite = new Actor();
        buttonSprite = new Actor();
        directionArrow = new Actor();
        countdownSprite = new Actor();
        barSprite = new Actor();
        alertSprite = new Actor();
        resultSprite = new Actor();
        raceWon = false;
        briefingSeen = false;
        levelParams = new int[12];
        savedModes = new int[8];
        savedSelections = new int[8];
        infoLines = new String[4];
        vibrate = true;
        useMetric = true;
        soundLevel = 1;
        scores = new int[28];
        ownedParts = new int[6];
        selectedParts = new int[6];
        newPartsMask = new int[6];
        money = 10000000;
        unlockedCars = 6;
        unlockedDrivers = 6;
        unlockedModes = 4;
        moveCount = 0;
        bonus = 0;
        flagMask = 0;
        nitroAnimTimer = 0;
        blinkVisible = false;
        for (int cell = 0; cell < 6; cell++) {
            ownedParts[cell] = -1;
            newPartsMask[cell] = 0;
            for (int bit = 0; bit < 32; bit += 4) {
                // Sets bits 0, 4, 8 ... 28, so each mask starts as 0x11111111.
                selectedParts[cell] |= 1 << bit;
            }
        }
        frameTicks = 0;
        loadProgress();
        initResources();
        new SoundPlayer();
        initializing = false;
        random = new Random(System.currentTimeMillis());
        setFullScreenMode(true);
    }
    
    public static final void pauseGame() {
        if (currentMode == 44 || currentMode == 45) {
            // Modes 44 and 45 are remembered in previousState before switching to 46.
            previousState = currentMode;
            currentMode = 46;
            selectedIndex = 0;
        }
        suspended = true;
        clearKeyStates();
        stopMusic();
    }
    
    private static void advanceTrack() {
        // Walks the scan position around the circular track until it passes sliceSegment[0];
        // comparing against half the track length decides which side of the wrap point counts as
        // behind, and equal positions keep the loop going.
        while ((sliceSegment[0]) >= scanSegment && (sliceSegment[0]) - scanSegment < trackLength / 2
                || scanSegment - (sliceSegment[0]) > trackLength / 2) {
            // The stage only advances when the scan wraps back to cell 0.
            if (scanSegment == 0 && stage <= stageCount) {
                stage++;
                bannerTimer = 3000;
            }
            short cell;
            // A high nibble of 0x6000 marks a spawn cell, whose low 11 bits index frameIndexes and
            // cellEntities; on the final stage no spawns happen within 50 cells of the track end.
            if (((cell = cellTypes[scanSegment]) & 0xf000) == 24576
                    && (stage != stageCount || scanSegment + 50 < trackLength)) {
                int spawnPos = scanSegment;  // position of track piece on the game path
                int entry = cell & 0x7ff;
                short frame = frameIndexes[entry];
                int enemyType = cellEntities[entry] & 0xff;
                // Kinds 1 and 4 are skipped unless the draw from randomRange(0, 5) is below stage,
                // so at stage 1 most are dropped and from stage 5 up none are; the final stage
                // never drops them.
                if ((enemyTable[enemyType][2] == 4 || enemyTable[enemyType][2] == 1) && stage != stageCount && randomRange(0, 5) >= stage) {
                    // The continue skips the increment at the bottom of the loop, so the position
                    // must advance and wrap here or the same cell would be examined forever.
                    scanSegment++;
                    if (scanSegment == trackLength) {
                        scanSegment = 0;
                    }
                    continue;
                }
                int slot = 0;
                // Put the new car into the first free slot
                while (slot < trafficCars.length) {
                    if (!trafficCars[slot].inUse) {
                        trafficCars[slot].inUse = true;
                        trafficCars[slot].state = 0;
                        trafficCars[slot].speed = 0;
                        // Spawns 20 cells ahead, wrapped once: with trackLength 300 and spawnPos
                        // 290 the car starts at 10. If every slot is in use the car is not
                        // spawned.
                        trafficCars[slot].segment = spawnPos + 20;
                        if (trafficCars[slot].segment >= trackLength) {
                            trafficCars[slot].segment -= trackLength;
                        }
                        trafficCars[slot].offset = 0;
                        trafficCars[slot].frameIndex = frame;
                        trafficCars[slot].bindImageSet(5 + enemyType);
                        trafficCars[slot].kind = enemyTable[enemyType][2];
                        trafficCars[slot].spawnIndex = spawnPos;
                        break;
                    }
                    slot++;
                }
            } else if ((cell & 0xf000) == 28672 && stage == 2 && levelParams[2] != 3 && levelParams[2] != 1) {
                triggerEvent(8);
            }
            scanSegment++;
            if (scanSegment == trackLength) {
                scanSegment = 0;
            }
        }
        int checkPos = sliceSegment[10];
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
    
    private static void initSpeedLines() {
        for (int idx = 0; idx < 12; idx++) {
            speedLines[idx][0] = randomRange(0, 256);
            speedLines[idx][1] = randomRange(0, 50);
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
        drawClippedRegion(image, srcX, srcY, firstWidth, drawHeight, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
        if (firstWidth != regionWidth) {
            drawClippedRegion(image, 0, srcY, secondWidth, drawHeight, Sprite.TRANS_NONE, destX + firstWidth, destY, Graphics.TOP | Graphics.LEFT);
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
    
    private static int displaySpeed(int speed) {
        if (speed == 0) {
            return 0;
        }
        int result;
        if (GameCanvas.useMetric) {
            // The half step added before dividing rounds the scaled value: 1280 gives 18 here and
            // 11 in the other branch.
            result = (speed * 36 + 18) / 2560;
        } else {
            result = (speed * 22 + 11) / 2560;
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
        // Advancing is allowed once stage exceeds stageCount, or earlier only when
        // Car.carParams[0][4] is not positive and comboType is 18.
        if (stage <= stageCount && (Car.carParams[0][4] > 0 || comboType != 18)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the race header of car type from CAR.pak: its body slot and bank into pair, its
     * driving figures into stats and, when tuned, the parts chosen in levelParams on top of them.
     */
    private static void loadCar(int type, Car car, int[] pair, boolean tuned) {
        openResource("/CAR.pak");
        seekEntry(type);
        pair[0] = readUnsignedByte();
        pair[1] = readUnsignedByte();
        car.stats = new short[10];
        for (int stat = 0; stat < 10; stat++) {
            car.stats[stat] = readShort();
        }
        int lines = readUnsignedByte();
        skipBytes(7);
        int speedPct = 0;
        int accelPct = 0;
        for (int row = 1; row < 33; row++) {
            readUnsignedShort();
            readUnsignedShort();
            int effect = readUnsignedShort();
            // Row j * 4 + 1 + k is variant k of part category j, as in updateStatText.
            if (tuned && row > 4 && (row - 1) % 4 == levelParams[4 + (row - 1) / 4] && effect != 0) {
                int kind = (effect & 57344) >> 13;
                int amount = effect & 8191;
                if (kind == 0) {
                    accelPct -= amount / 2;
                } else if (kind == 1) {
                    speedPct += amount;
                } else if (kind == 2) {
                    accelPct += amount / 2;
                } else {
                    accelPct -= amount / 2;
                }
            }
        }
        car.paintCount = readUnsignedByte();
        closeStream();
        car.stats[0] += car.stats[0] * speedPct / 100;
        car.stats[1] = (short) (car.stats[1] * 100 / (100 + accelPct));
        car.limits[0] = car.stats[0];
        car.limits[1] = car.stats[0] * lines / 100;
    }

    /** The view and the race counters at the start of a race. */
    private static void resetStage() {
        sliceCount = 20;
        focalLength = 128;
        clipTop = 36;
        clipBottom = 180;
        roadTop = 180;
        sliceClipBottom = new int[20];
        stepTime = 0;
        winnings = 0;
        raceClock = 0;
        crashTime = 0;
        endState = 0;
        shakeCount = 0;
        warningShown = false;
        bumpTimer = 0;
        snapshotTimer = 0;
        slowMotionTimer = 0;
        boostTimer = 0;
        bannerTimer = 0;
        prevDistance = 0;
        chaseTimer = 0;
        spawnTimer = 0;
    }

    /**
     * One step of dt milliseconds: the player from the held keys, the other cars, collisions,
     * the timed events, the shake, the rank and the off-road crash.
     */
    private static void advanceState(int dt) {
        updateShake(dt);
        if (currentMode != 44 || paused) {
            return;
        }
        int top = player.limits[0];
        if (boostTimer > 0) {
            boostTimer -= dt;
            top = top * 5 / 4;
            triggerEvent(2);
        }
        if (bannerTimer > 0) {
            bannerTimer -= dt;
        }
        boolean finished = stage > stageCount || levelParams[2] == 3 && canAdvance();
        boolean offRoad = Math.abs(player.posX) > halfRoadWidth;
        if (offRoad) {
            top /= 3;
            triggerEvent(4);
        }
        if (!finished && keyState[7] < 0 && nitroCount > 0 && boostTimer <= 0) {
            spendNitro();
            boostTimer = 3000;
            player.cameraPreset = 1;
            triggerEvent(6);
        }
        if (player.speed > top / 2) {
            triggerEvent(1);
        }
        if (player.posX < 0 && leftLaneCount > 0) {
            triggerEvent(5);
        }
        player.turn = keyState[3] > 0 ? 1 : keyState[4] > 0 ? 2 : 0;
        // The cars move in steps of 10 ms, whatever the frame rate.
        int ahead = playerRank;
        int speed = player.speed;
        for (stepTime += dt; stepTime >= 10; stepTime -= 10) {
            ahead = moveCars(10, top, finished);
        }
        // The HUD redraws the speed on a frame whose player state says that it changed.
        if (player.speed != speed) {
            player.state = 1;
        }
        // Once the player has finished, the place stays the one at the line.
        if (!finished) {
            playerRank = (byte) ahead;
        }
        // The combo's text stays up a while after its last event, then the strip clears.
        if (comboTimer > 0) {
            comboHoldTimer = 1500;
        }
        winnings = scores[16] + scores[17] + scores[18] + scores[19] - scores[21];
        for (int item = 0; item < 8; item++) {
            winnings += scores[item * 2 + 1];
        }
        if (levelParams[2] != 3) {
            hudWinnings = winnings;
        }
        if (Math.abs(player.posX) > halfRoadWidth + shoulderWidth * 2 && player.speed >= top) {
            // Off the road at the speed it can make there: the crash that the race screen shows
            // until the car is put back, so that no car drives on beside the road.
            paused = true;
            player.speed = 0;
            crashTime = 0;
            endState = 0;
            shakeCount = -36;
            warningShown = false;
            startShake(500, 2, 2);
        }
    }

    /** One step of dt ms for the player from the held keys and every other car; returns the rivals ahead. */
    private static int moveCars(int dt, int top, boolean finished) {
        if (!finished && keyState[1] > 0 && player.speed < top) {
            player.speed = Math.min(top, player.speed + player.stats[1] * dt / 1000);
        } else if (finished || keyState[2] > 0 || player.speed > top) {
            player.speed = Math.max(0, player.speed - player.stats[2] * dt / 1000);
        } else {
            player.speed = Math.max(0, player.speed - player.stats[2] * dt / 4000);
        }
        int steer = player.stats[3] * dt / 1000 * Math.min(player.speed, 2560) / 2560;
        player.posX += player.turn == 1 ? -steer : player.turn == 2 ? steer : 0;
        // Curves push the car outwards the faster it goes, and turn the background.
        player.posX -= curvature[player.segment] * player.speed / 2560 * dt / 1000;
        backgroundScroll = (backgroundScroll + background.getWidth() * 64 + curvature[player.segment] * player.speed / 2560000) % background.getWidth();
        player.travel(dt);
        int ahead = 0;
        Car[][] groups = {rivals, enemies, trafficCars, {chaseCar, bonusCar}};
        // The background car takes no part in the race: it stands where placeBackgroundCar put it, and
        // leaves the road once it is far behind.
        if (backgroundCar.active && Car.gapBetween(player, backgroundCar) < -2000) {
            backgroundCar.active = false;
        }
        for (int group = 0; group < groups.length; group++) {
            for (int index = 0; index < groups[group].length; index++) {
                Car car = groups[group][index];
                if (!car.active) {
                    continue;
                }
                int before = Car.gapBetween(player, car);
                car.drive(dt);
                int gap = Car.gapBetween(player, car);
                if (group == 0 && before > 0 && gap <= 0) {
                    triggerEvent(3);
                }
                if (group == 0 && car.travelled() > player.travelled()) {
                    ahead++;
                }
                // Once the player has finished, no collision changes the outcome.
                if (!finished && car.cooldown <= 0 && car.state == 0 && Math.abs(gap) < (car.stats[6] + player.stats[6]) / 2 && Math.abs(car.posX - player.posX) < car.stats[5] + player.stats[5]) {
                    collide(car, gap);
                }
            }
        }
        return ahead;
    }

    /**
     * A collision of the player with car, gap units ahead: a rival loses hits and is wrecked with
     * none left, any other car is knocked off the road; then the event, and the bump.
     */
    private static void collide(Car car, int gap) {
        impactSpeed = Math.abs(player.speed - car.speed) / 16;
        if (car == bonusCar) {
            car.active = false;
            nitroCount = Math.min(8, nitroCount + 2);
            reportEvent(player, car);
            startDisplay();
            return;
        }
        car.cooldown = 1000;
        if (car.spriteIndex == 1) {
            Car.carParams[car.slot][4] -= 10 + impactSpeed / 16;
            Car.carParams[car.slot][6] = (Car.carParams[car.slot][6] + 1) % 3;
            if (Car.carParams[car.slot][4] <= 0) {
                car.state = 1;
            }
        } else {
            car.state = 1;
            car.posX += car.posX < player.posX ? -halfRoadWidth : halfRoadWidth;
        }
        reportEvent(player, car);
        if (car.state != 0) {
            car.speed = 0;
            player.speed = player.speed * 3 / 4;
        } else if (gap >= 0) {
            player.speed = Math.min(player.speed, car.speed * 3 / 4);
        } else {
            car.speed = Math.min(car.speed, player.speed * 3 / 4);
        }
        bumpTimer = 500;
        startShake(300, 1, 1);
    }

    /** Lays out the road slices ahead of the camera, which stands cameraDistance units behind the player. */
    private static void buildRoadSpans() {
        int camera = player.segment * 1000 + player.offset - cameraDistance;
        if (camera < 0) {
            camera += trackLength * 1000;
        }
        firstSegment = camera / 1000;
        int into = camera % 1000;
        int x = 0;
        int dx = 0;
        int height = 0;
        int playerHeight = 0;
        int playerDepth = cameraDistance + into;
        int top = clipBottom;
        for (int slice = 0; slice < sliceCount; slice++) {
            int segment = (firstSegment + slice) % trackLength;
            sliceSegment[slice] = segment;
            dx += curvature[segment];
            x += dx;
            height += elevation[segment] * 8;
            if (playerDepth >= slice * 1000 && playerDepth < slice * 1000 + 1000) {
                playerHeight = height - elevation[segment] * 8 * (slice * 1000 + 1000 - playerDepth) / 1000;
            }
            sliceX[slice] = x - player.posX;
            sliceY[slice] = height;
            sliceZ[slice] = slice * 1000 + 1000 - into;
            cellMode[slice] = 0;
        }
        for (int slice = 0; slice < sliceCount; slice++) {
            sliceY[slice] -= playerHeight + cameraHeight;
            sliceClipBottom[slice] = top;
            int y = centerY - sliceY[slice] * focalLength / sliceZ[slice];
            if (y < top) {
                top = y;
            }
        }
        roadTop = Math.max(top, clipTop);
    }

    /** Empties each slice's list of cars, which the race screen then fills for drawWorld. */
    private static void clearSliceCars() {
        for (int slice = 0; slice < sliceCount; slice++) {
            sliceCarCount[slice] = 0;
        }
    }

    /**
     * Paints the road from the nearest slice to the farthest with roadStrips, two
     * rows at a time, leaving out the rows that a nearer hill already covers.
     */
    private static void drawRoad() {
        int top = clipBottom;
        int nearDepth = 100;
        int nearX = 88 + sliceX[0] * focalLength / nearDepth;
        int nearY = centerY - sliceY[0] * focalLength / nearDepth;
        int nearWidth = halfRoadWidth * focalLength / nearDepth;
        for (int slice = 0; slice < sliceCount; slice++) {
            int depth = sliceZ[slice];
            int farX = 88 + sliceX[slice] * focalLength / depth;
            int farY = centerY - sliceY[slice] * focalLength / depth;
            int farWidth = halfRoadWidth * focalLength / depth;
            Image[] strips = roadStrips[sliceSegment[slice] & 1];
            for (int y = Math.min(nearY, top) - 2; y >= farY && y >= clipTop; y -= 2) {
                int span = nearY - farY;
                int along = span == 0 ? 0 : (nearY - y) * 256 / span;
                int width = 2 * (nearWidth + (farWidth - nearWidth) * along / 256);
                int centre = nearX + (farX - nearX) * along / 256;
                int strip = Math.max(0, Math.min(37, (width - 40) / 12));
                Image image = strips[strip];
                int shown = Math.min(width, image.getWidth());
                if (shown > 0) {
                    graphics.drawRegion(image, (image.getWidth() - shown) / 2, 0, shown, 2, Sprite.TRANS_NONE, centre - shown / 2, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (farY < top) {
                top = farY;
            }
            nearX = farX;
            nearY = farY;
            nearWidth = farWidth;
        }
    }

    /** The race time that moveCars has yet to step through. */
    private static int stepTime;

    /** Guards SoundPlayer's request and playback state between the game and sound threads. */
    public static final Object soundLock = new Object();

    private static void playTrack(int id, int priority) {
        SoundPlayer.requestTrack(id, priority);
    }

    private static void stopMusic() {
        SoundPlayer.stopPlayback();
    }

    private static void stopTrack(int id) {
        if (SoundPlayer.currentTrack == id) {
            SoundPlayer.stopPlayback();
        }
    }

    private static boolean anyTrackPlaying() {
        return SoundPlayer.isCurrentTrackPlaying();
    }

    private static boolean isTrackPlaying(int id) {
        return SoundPlayer.isTrackPlaying(id);
    }

    private static int currentTrack() {
        return SoundPlayer.currentTrack;
    }

    /**
     * Maps a phone key to its keyState index: 1 up, 2 down, 3 left, 4 right, 5 '*', 6 '#', 7 fire,
     * 8 right soft key, 9 left soft key, 10 to 14 the other keys.
     */
    private int keyIndex(int keyCode) {
        if (keyCode == -6) {
            return 9;
        }
        if (keyCode == -7) {
            return 8;
        }
        if (keyCode == KEY_STAR) {
            return 5;
        }
        if (keyCode == KEY_POUND) {
            return 6;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
            default:
                return 10 + (keyCode & 0x7FFFFFFF) % 5;
        }
    }

    protected final void keyPressed(int keyCode) {
        liveKeyState[keyIndex(keyCode)] = 1;
    }

    /** A negative entry is read as "released this frame"; paint clears it after one frame. */
    protected final void keyReleased(int keyCode) {
        liveKeyState[keyIndex(keyCode)] = -1;
    }

    private static void clearKeyStates() {
        clearFrameKeys();
        for (int key = 0; key < 15; ++key) {
            liveKeyState[key] = 0;
        }
    }

    /**
     * The colour an image stores for color, which is what the pixels read back are compared with.
     * Graphics.getDisplayColor gives it on the phone, but not for an image's Graphics in
     * MicroEmulator, so it is read back from a one-pixel image.
     */
    private static int displayColor(int color) {
        Image probe = Image.createImage(1, 1);
        Graphics g = probe.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 1, 1);
        int[] pixel = new int[1];
        probe.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 16777215;
    }

    private static void fillClippedRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Draws nothing for a null image, which is what an empty text renders to. */
    private static void drawImageAt(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    private static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    /** Cuts the region down to the image, so that a strip running past its edge draws what there is. */
    private static void drawClippedRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        width = Math.min(width, image.getWidth() - srcX);
        height = Math.min(height, image.getHeight() - srcY);
        if (srcX >= 0 && srcY >= 0 && width > 0 && height > 0) {
            drawImageRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    /**
     * Draws the copy from loadImageSet whose width is nearest the wanted one, with the sprite's own
     * point at x, y. Copy k of n is (n - k) / n of the full width, centred on the full image.
     */
    static void drawBestFitImage(Image[] copies, int size, int x, int y, int offsetX, int offsetY, int mirrored, int width, int height, int fullWidth) {
        int best = 0;
        for (int k = 1; k < copies.length; k++) {
            if (copies[k] != null && Math.abs(copies[k].getWidth() - width) < Math.abs(copies[best].getWidth() - width)) {
                best = k;
            }
        }
        Image image = copies[best];
        if (image == null) {
            return;
        }
        int left = x - (mirrored != 0 ? width - offsetX : offsetX) - (image.getWidth() - width) / 2;
        int top = y - offsetY - (image.getHeight() - height) / 2;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirrored != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Glyph tables of the bitmap fonts in banks 0 to 2: byte c is step c - 33 of animation 0, and
     * the metrics are letter spacing, line height and space width, measured on the glyph '0'.
     */
    private static void loadFont() {
        glyphIndex = new short[3][128];
        cellMetrics = new short[3][3];
        Actor glyph = new Actor();
        for (int font = 0; font < 3; font++) {
            glyph.sheet = new SpriteBank(font);
            glyph.setAnimation(0);
            for (int c = 0; c < 128; c++) {
                glyph.setFrame(c - 33);
                glyphIndex[font][c] = (short) (c > 32 && glyph.width > 0 ? c - 33 : -1);
            }
            glyph.setFrame('0' - 33);
            cellMetrics[font][0] = 1;
            cellMetrics[font][1] = (short) (glyph.height + 2);
            cellMetrics[font][2] = (short) glyph.width;
            glyph.sheet.release();
        }
        closeStream();
    }

    /** One of the 14 steps that load what unloadHelp frees, for the help pages. */
    private static void loadHelpStep(int step) {
        switch (step) {
            case 0:
                helpSprite = new Actor();
                helpOverlay = new Actor();
                break;
            case 1:
                loadPakBlock("/SPRITE.pak", 1);
                loadPakBlock("/SPRITE.pak", 2);
                break;
            case 2:
                loadPakBlock("/SPRITE.pak", 40);
                break;
            case 3:
                loadPakBlock("/SPRITE.pak", 41);
                loadPakBlock("/SPRITE.pak", 43);
                break;
            case 4:
                loadPakBlock("/SPRITE.pak", 85);
                loadPakBlock("/SPRITE.pak", 86);
                loadPakBlock("/SPRITE.pak", 87);
                break;
            case 5:
                loadPakBlock("/SPRITE.pak", 100);
                loadPakBlock("/SPRITE.pak", 101);
                break;
            case 6:
                sprites[11] = new SpriteBank(11);
                sprites[12] = new SpriteBank(12);
                break;
            case 7:
                sprites[13] = new SpriteBank(13);
                break;
            case 8:
                sprites[22] = new SpriteBank(22);
                sprites[23] = new SpriteBank(23);
                closeStream();
                break;
            case 9:
                buildImageInPlace(1, 1, 1);
                buildImageInPlace(2, 0, 1);
                break;
            case 10:
                for (int frame = 0; frame < 3; frame++) {
                    buildImageInPlace(40, frame, 3);
                    buildImageInPlace(41, frame, 3);
                    buildImageInPlace(43, frame, 3);
                }
                break;
            case 11:
                buildImageInPlace(85, 0, 1);
                buildImageInPlace(86, 0, 1);
                buildImageInPlace(87, 0, 1);
                break;
            case 12:
                buildImageInPlace(100, 0, 1);
                buildImageInPlace(101, 0, 1);
                break;
            case 13:
                resetLoader();
                break;
            default:
                break;
        }
    }

    /** Drops an open pak stream and every raw block, as after a finished or interrupted load. */
    private static void resetLoader() {
        closeStream();
        for (int slot = 0; slot < frameData.length; slot++) {
            frameData[slot] = null;
        }
        System.gc();
    }

    /** Progress lives in the record store "progress": money, unlocks and the owned parts. */
    private static void saveProgress() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(money);
            out.writeInt(unlockedCars);
            out.writeInt(unlockedDrivers);
            out.writeInt(unlockedModes);
            for (int car = 0; car < 6; car++) {
                out.writeInt(ownedParts[car]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Reads back what saveProgress stored; with no record the starting values stay. */
    private static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                money = in.readInt();
                unlockedCars = in.readInt();
                unlockedDrivers = in.readInt();
                unlockedModes = in.readInt();
                for (int car = 0; car < 6; car++) {
                    ownedParts[car] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
